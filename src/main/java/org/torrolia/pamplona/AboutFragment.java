/*
 * Fragment form of the about screen, placed in the host activity's content container. It inflates
 * the same layout as AboutActivity and fills it through AboutActivity.fill. The back image and the
 * menu's go-back item both put a new MainFragment in its place instead of popping a back stack.
 */
package org.torrolia.pamplona;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * The about screen inside the side menu; going back shows the trip list.
 */
public class AboutFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment's onCreateOptionsMenu is never called.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.about, container, false);
		AboutActivity.fill(root);
		root.findViewById(R.id.imageBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		return root;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_about, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.textGoBack) {
			goBack();
			return true;
		}
		// Returning false leaves every other item to the host activity.
		return false;
	}

	private void goBack() {
		// A fresh MainFragment takes the content slot and reuses the static tripList if one is
		// kept.
		getActivity().getSupportFragmentManager().beginTransaction()
				.replace(R.id.content, new MainFragment()).commit();
	}
}
