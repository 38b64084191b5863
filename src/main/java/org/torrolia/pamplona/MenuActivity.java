package org.torrolia.pamplona;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;

import org.torrolia.pamplona.domain.CurrentUser;
import org.torrolia.pamplona.help.HelpInitialActivity;
import org.torrolia.pamplona.utils.Cache;
import org.torrolia.pamplona.utils.FileUtils;
import org.torrolia.pamplona.utils.MenuAdapter;
import org.torrolia.pamplona.utils.ServerErrorException;
import org.torrolia.pamplona.utils.ViewUtils;

import shared.ui.actionscontentview.ActionsContentView;

/**
 * Menu class with the fragment to be shown when clicking the menu
 */
public class MenuActivity extends FragmentActivity {
	private Context context;
	private ProgressDialog pleaseWaitDialog;
	private Resources resources;
	private SharedPreferences mAppSettings;
	public static final String APP_PREFERENCES = "AppPrefs";
	public static final String APP_PREFERENCES_UK = "uk";
	public static final String APP_PREFERENCES_USER_ID = "user_id";
	public static final String APP_PREFERENCES_AVATAR = "avatar";
	AlertDialog confirmDialog;
	static ActionsContentView viewActionsContentView;
	public static HashMap<String, String> sessionCache = new HashMap<String, String>();

	protected static final String UK_ATTR = "&uk=";
	protected static final String USER_ID_ATTR = "&user_id=";
	private static final String LOGOUT_REQ = "logout";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		mAppSettings = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
		// USER_CULTURE selects the locale: 0 uses the device default, 1 forces Spanish, 2 forces
		// English. Any other value leaves the configuration untouched. MainFragment.culture, the
		// language sent to the server, follows the locale.
		int lang = mAppSettings.getInt("USER_CULTURE", 0);
		context = this;
		resources = getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		Configuration conf = resources.getConfiguration();
		switch (lang) {
		case 0:
			conf.locale = Locale.getDefault();
			resources.updateConfiguration(conf, dm);
			break;

		case 1:
			conf.locale = new Locale("es");
			resources.updateConfiguration(conf, dm);
			break;
		case 2:
			conf.locale = new Locale("en");
			resources.updateConfiguration(conf, dm);
			break;
		}
		MainFragment.culture = conf.locale.getLanguage();
		// layout connection to ActionsContentView
		viewActionsContentView = (ActionsContentView) findViewById(R.id.actionsContentView);
		final ListView viewActionsList = (ListView) findViewById(R.id.actions);

		// init our adapter
		MenuAdapter adapter = new MenuAdapter(this);
		viewActionsList.setAdapter(adapter);
		viewActionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position,
					long id) {
				showFragment(position);

			}
		});

		// Set the width of the Item Picker (The width of the spacing view). The
		// spacing view is the content view the user sees when the activity is
		// being previewed. Be sure that a portion of it is visibale.

		float mDensity = getResources().getDisplayMetrics().density;
		int width = getResources().getDisplayMetrics().widthPixels;
		int mAdditionaSpacingWidth = (int) (mDensity * 65);
		context = this;

		resources = getResources();
		mAppSettings = this.getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
		viewActionsContentView.setSpacingWidth(width - mAdditionaSpacingWidth);
		// Logout runs only after the user confirms it in this dialog.
		confirmDialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_menu_close_clear_cancel)
				.setTitle(R.string.confirm)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								new LogoutTask().execute();
								confirmDialog.dismiss();
							}
						})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						boolean handled = false;
						// Back is acted on once, on key release, and only if the press was not
						// cancelled. The dialog is cancelled, so no logout happens.
						if ((keyCode == KeyEvent.KEYCODE_BACK)
								&& (event.getAction() == KeyEvent.ACTION_UP)
								&& !event.isCanceled()) {
							dialog.cancel();
							handled = true;
						}
						return handled;
					}

				})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								confirmDialog.dismiss();
							}
						}).create();
		// Prevent the user from swiping right/left, which would show the
		// Actions view.
		viewActionsContentView.setSwipingEnabled(false);

		// Position 3 is the main trip list, shown as the starting content.
		showFragment(3);
		// Any exception thrown while closing RegisterActivity.ra is ignored, so startup always
		// continues.
		try {
			// finish also the loggin in case it was open
			RegisterActivity.ra.finish();
		} catch (Exception e) {
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputes the same width minus 65 dp spacing after a rotation, because widthPixels
		// changes with the orientation.
		float mDensity = getResources().getDisplayMetrics().density;
		int width = getResources().getDisplayMetrics().widthPixels;
		int mAdditionaSpacingWidth = (int) (mDensity * 65);
		viewActionsContentView.setSpacingWidth(width - mAdditionaSpacingWidth);

	}

	// Method for creation of the action bar menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	// Method for back button
	public void onBackPressed() {

		// Orientation is reset to follow the sensor whenever back is pressed.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		// If the currently view showing is Actions view, just return to the
		// Content view.
		if (viewActionsContentView.isActionsShown()) {

			viewActionsContentView.showContent();

			// If a content (not action) view is currently being shown, go back
			// depending on the layout that is displayed.
		} else {
			// The current screen is identified by the root view id of the fragment placed in
			// R.id.content. This relies on the fragment view being the first child of the first
			// child.
			ViewGroup contentLayout = (ViewGroup) getWindow().getDecorView()
					.findViewById(R.id.content);
			ViewGroup fragmentHolder = (ViewGroup) contentLayout.getChildAt(0);
			View layout = fragmentHolder.getChildAt(0);
			if (layout.getId() == R.id.my_trips) {
				finish();
			}

			else if (layout.getId() == R.id.event) {
				EventFragment.onBackPressed();
			} else if (layout.getId() == R.id.RelativeLayout1
					&& MainFragment.tripList.isEmpty()) {
				finish();
			} else if (layout.getId() == R.id.location) {
				LocationFragment.onBackPressed();
			} else if (layout.getId() == R.id.edit_trip) {
				EditTripFragment.onBackPressed();
			} else {
				showFragment(3);
			}
		}
	}

	/**
	 * Display the fragment that was associated to the clicked option of the
	 * menu
	 * 
	 * @param position
	 *            position where the fragment is in the list of fragments
	 */
	private void showFragment(int position) {
		// decide depending on which option was clicked which fragment to put
		Fragment f;
		Intent i;
		// Positions match the rows of MenuAdapter. Unlisted positions return early and leave the
		// actions panel open.
		switch (position) {
		case 0:// option menu
			// Screens that load from the server are opened only with a network connection.
			// Otherwise the user gets a toast and the menu still closes.
			if (MainFragment.isNetworkAvailable(context)) {
				f = new UserFragment();
				// make the transition between fragments
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.content, f).commit();
			} else {
				Toast.makeText(context, R.string.no_connection,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case 2:// option menu
			f = new CreateTripFragment();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content, f).commit();
			break;
		case 3:// option menu
			f = new MainFragment();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content, f).commit();
			break;
		case 5:// option menu
			if (MainFragment.isNetworkAvailable(context)) {
				f = new GeneralFragment();
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.content, f).commit();
			} else {
				Toast.makeText(context, R.string.no_connection,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case 6:// option menu
			if (MainFragment.isNetworkAvailable(context)) {
				f = new SpecificPrefFragment();
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.content, f).commit();
			} else {
				Toast.makeText(context, R.string.no_connection,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case 7:// option menu
			if (MainFragment.isNetworkAvailable(context)) {
				f = new LocationPrefFragment();
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.content, f).commit();
			} else {
				Toast.makeText(context, R.string.no_connection,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case 9:// option menu
			i = new Intent(this, SanFerminActivity.class);
			startActivity(i);
			break;
		case 10:
			f = new AboutFragment();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content, f).commit();
			break;
		case 11:
			i = new Intent(this, HelpInitialActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.card_left_right_out,
					R.anim.card_right_left_out);
			// Opening help finishes this activity, so back from help does not return here.
			finish();
			break;
		case 12:
			confirmDialog.show();

			break;
		default:
			return;
		}
		// Runs for every handled position, including ones that start another activity.
		viewActionsContentView.showContent();
	}

	/**
	 * Asynctask to request logout
	 * 
	 */
	class LogoutTask extends AsyncTask<Object, Void, Void> {
		private static final String DEBUG_TAG = "MainActivity$LogoutTask";
		/**
		 * Set only by doInBackground on failure. It is read after cancellation to decide whether
		 * an error alert is shown.
		 */
		private ServerErrorException exception = null;

		@Override
		protected void onCancelled() {

			// A user cancel from the wait dialog leaves exception null, so no alert appears in
			// that case.
			if (exception != null)
				ViewUtils.showAlert(exception.getError(), context, false);
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			// Session state is wiped only when the server request finished without being
			// cancelled.
			if (!this.isCancelled()) {
				Log.d(DEBUG_TAG, "Download task complete.");

				sessionCache.clear();
				CurrentUser.deleteInstance();
				SharedPreferences.Editor editor = mAppSettings.edit();
				// Putting null removes these keys, so later reads fall back to the "Not set"
				// default.
				editor.putString(APP_PREFERENCES_UK, null);
				editor.putString(APP_PREFERENCES_USER_ID, null);
				editor.putString(APP_PREFERENCES_AVATAR, null);
				editor.commit();
				Toast.makeText(
						context,
						getResources().getString(
								R.string.disconnect), Toast.LENGTH_SHORT)
						.show();
				Intent intent = new Intent(context, RegisterActivity.class);
				startActivity(intent);
				// dismiss the please wait dialog
				pleaseWaitDialog.dismiss();
				// tripList is left null, not empty, after logout. Code reading it before a new
				// login must expect null.
				MainFragment.tripList.clear();
				MainFragment.tripList = null;
				UserFragment.currentUser = null;
				Cache.cityLoaded = false;
				Cache.typeLoaded = false;
				finish();

			} else {
				Log.d(DEBUG_TAG, "onPostExecute, but cancelled.");
				// in both cases act the same way in terms of error
				if (exception != null)
					ViewUtils.showAlert(exception.getError(), context, false);
			}
		}

		@Override
		protected void onPreExecute() {
			// The wait dialog can be cancelled with back but not by touching outside it.
			// Cancelling it cancels the task with interruption.
			pleaseWaitDialog = ProgressDialog.show(context, "", resources
					.getString(R.string.login_out), true, true);
			pleaseWaitDialog.setCanceledOnTouchOutside(false);
			pleaseWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					Log.d(DEBUG_TAG, "onCancel -- dialog");
					cancel(true);
				}
			});
		}

		@Override
		protected Void doInBackground(Object... params) {
			try {
				// first, clear all data
				FileUtils.trimCache(context);
				FileUtils.deleteFile(context, "currentUser");
				// second make the logout

				String uk = mAppSettings.getString(APP_PREFERENCES_UK,
						"Not set");
				// "Not set" is the sentinel default meaning the preference is absent.
				if (uk.equals("Not set"))
					throw new ServerErrorException("There was no UK set");
				String userId = mAppSettings.getString(APP_PREFERENCES_USER_ID,
						"Not set");
				if (userId.equals("Not set"))
					throw new ServerErrorException("There was no User ID set");
				// The query suffix has the form "&uk=<uk>&user_id=<id>".
				MainFragment.getJson(context, LOGOUT_REQ, UK_ATTR + uk
						+ USER_ID_ATTR + userId, false,
						false);
			} catch (ServerErrorException e) {
				// No connection or error
				e.printStackTrace();
				exception = e;
				pleaseWaitDialog.dismiss();
				// Cancelling routes completion to onCancelled/the cancelled branch, so the session
				// is not cleared on failure.
				cancel(true);
			}
			return null;
		}

	}

}
