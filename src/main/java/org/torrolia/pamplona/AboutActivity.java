/*
 * Activity that shows the about layout in a window with no title bar; its back image and the
 * menu's go-back item both finish it. fill is also used by AboutFragment, which inflates the same
 * layout and fills it the same way.
 */
package org.torrolia.pamplona;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.torrolia.pamplona.utils.ActualYear;

/**
 * About screen for the activities outside the side menu; AboutFragment shows the same layout
 * inside it.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		// The decor view contains the inflated layout, so fill finds its text views under it.
		fill(getWindow().getDecorView());
		findViewById(R.id.imageBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_about, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.textGoBack) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Writes the app name, the installed version and the copyright line into an inflated
	 * R.layout.about.
	 */
	static void fill(View root) {
		Context context = root.getContext();
		String version;
		// The installed version comes from the package manager by this app's own package name.
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			// If the lookup fails, the version label is followed by a single space and nothing
			// else.
			version = "";
		}
		((TextView) root.findViewById(R.id.pamplona)).setText(R.string.app_name);
		((TextView) root.findViewById(R.id.version_a)).setText(context.getString(R.string.version) + " " + version);
		((TextView) root.findViewById(R.id.copyright)).setText("Torrolia \u00a9 " + ActualYear.getYear());
	}
}
