/*
 * Shows the stored user profile as read-only text fields and an avatar, with an action bar that
 * toggles the side menu and opens UserFragment. onCreateView binds the views and draws the avatar
 * from preferences. It then sets up the action bar from the CurrentUser singleton, loads the User
 * from the local UserDB and copies its fields into the views. The options menu swaps the content
 * area for the about screen or one of two preference screens.
 */
package org.torrolia.pamplona;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.markupartist.android.widget.ActionBar.Action;

import org.torrolia.pamplona.domain.CurrentUser;
import org.torrolia.pamplona.domain.User;
import org.torrolia.pamplona.utils.UserDB;

public class ShowUserFragment extends Fragment {
	/**
	 * Loaded from UserDB in onCreateView; populateData reads it, so it must be set before that
	 * call.
	 */
	User user;
	CurrentUser currentUser;
	private ActionBar actionBar;
	private RelativeLayout rootLayout;
	private FragmentActivity activity;
	/**
	 * Opens the AppPrefs file, where the avatar is kept as a Base64 string under the avatar key.
	 */
	private SharedPreferences mAppSettings;
	private TextView name, surname, gender, birth, country, region, city;
	private ImageView avatar;
	private Resources resources;

	public static final String APP_PREFERENCES = "AppPrefs";
	public static final String PACKAGE = "org.torrolia.pamplona";
	public static final String APP_PREFERENCES_USER_ID = "user_id";
	public static final String APP_PREFERENCES_UK = "uk";
	public static final String APP_PREFERENCES_AVATAR = "avatar";

	public static final String SESSION = "session";
	protected static final String USER_ID_ATTR = "&user_id=";
	protected static final String UK_ATTR = "&uk=";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.activity = super.getActivity();
		this.rootLayout = (RelativeLayout) inflater.inflate(
				R.layout.show_user, container, false);
		// populateActionBar reads resources for the guest title, so this must be fetched before
		// that call.
		resources = getResources();
		mAppSettings = getActivity().getSharedPreferences(APP_PREFERENCES,
				Context.MODE_PRIVATE);
		// Keeps the soft keyboard hidden while this screen is shown.
		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		name = (TextView) rootLayout.findViewById(R.id.user_name);
		surname = (TextView) rootLayout.findViewById(R.id.user_surname);
		gender = (TextView) rootLayout.findViewById(R.id.genders);
		birth = (TextView) rootLayout.findViewById(R.id.birth);
		country = (TextView) rootLayout.findViewById(R.id.country);
		region = (TextView) rootLayout.findViewById(R.id.region);
		city = (TextView) rootLayout.findViewById(R.id.city);
		avatar = (ImageView) rootLayout.findViewById(R.id.avatar);
		// Drawn here before the user is loaded; populateData draws it again at its end.
		showAvatar(avatar);
		actionBar = (ActionBar) rootLayout.findViewById(R.id.actionbar);
		// Runs after the text views are bound because it writes the current user's name into the
		// name view; populateData then overwrites that view with the stored user's name.
		populateActionBar();
		// Opens the local database named DBUser at schema version 1 and reads the user it returns.
		UserDB userDb = new UserDB(activity, "DBUser", null, 1);
		user = userDb.getUser();
		populateData();
		return rootLayout;
	}

	/**
	 * Three cases: a saved avatar string that is non-empty and not "null" is Base64-decoded into a
	 * bitmap; a saved empty or "null" string falls back to the profile drawable URI; with no saved
	 * key the ic_user icon is shown.
	 */
	private void showAvatar(ImageView avatar) {
		if (mAppSettings.contains(APP_PREFERENCES_AVATAR)) {
			String strAvatar = mAppSettings.getString(APP_PREFERENCES_AVATAR,
					"android.resource://" + PACKAGE + "/drawable/profile");
			if (strAvatar != null && !strAvatar.equals("null")
					&& !strAvatar.equals("")) {
				// If the decoded bytes are not an image, decodeByteArray returns null and the view
				// ends up with no image.
				byte[] b = Base64.decode(strAvatar, Base64.DEFAULT);
				avatar.setImageBitmap(BitmapFactory.decodeByteArray(b, 0,
						b.length));
			} else {
				Uri imageUri = Uri.parse("android.resource://" + PACKAGE
						+ "/drawable/profile");
				avatar.setImageURI(imageUri);
			}

		} else
			avatar.setImageResource(R.drawable.ic_user);
	}

	/**
	 * Anyone whose name is not "Guest" gets that name as the title, a guest gets the generic user
	 * string; each call adds one more EditAction to the bar.
	 */
	public void populateActionBar() {
		if (!CurrentUser.getInstance().getName().equals("Guest")) {
			actionBar.setTitle(CurrentUser.getInstance().getName());
			name.setText(CurrentUser.getInstance().getName());
		} else
			actionBar.setTitle(resources.getString(R.string.user));
		actionBar.setHomeAction(new UserAction());
		actionBar.addAction(new EditAction());
	}

	/**
	 * Requires user to be loaded first; the country, region and city views show the stored ID
	 * strings as they are.
	 */
	public void populateData() {
		name.setText(user.getName());
		surname.setText(user.getSurname());
		gender.setText(user.getGender());
		birth.setText(user.getBirth());
		country.setText(user.getCountryID());
		region.setText(user.getRegionID());
		city.setText(user.getCityID());
		showAvatar(avatar);
	}

	/**
	 * Home button: toggles the shared side menu in MenuActivity between its actions and the
	 * content.
	 */
	class UserAction implements Action {
		@Override
		public int getDrawable() {
			return R.drawable.ic_menu;
		}

		@Override
		public void performAction(View view) {
			if (MenuActivity.viewActionsContentView.isActionsShown())
				MenuActivity.viewActionsContentView.showContent();
			else
				MenuActivity.viewActionsContentView.showActions();
		}
	}

	/**
	 * Replaces the content area with UserFragment without adding to the back stack, so Back does
	 * not return to this screen.
	 */
	class EditAction implements Action {
		@Override
		public int getDrawable() {
			return R.drawable.ic_pencil;
		}

		@Override
		public void performAction(View view) {
			Fragment fragment = new UserFragment();
			FragmentTransaction fragmentTransaction = activity
					.getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.content, fragment);
			fragmentTransaction.commit();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.menu_profile, menu);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called for this fragment and menu_profile is
		// not shown.
		setHasOptionsMenu(true);
	}

	/**
	 * Each matched item replaces the content area with a new screen; true is returned for every
	 * item, matched or not, marking it handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.textAbout:
			Fragment fragment = new AboutFragment();
			FragmentTransaction fragmentTransaction = activity
					.getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.content, fragment);
			fragmentTransaction.commit();
			break;
		case R.id.textUbicationInterests:
			fragment = new LocationPrefFragment();
			fragmentTransaction = activity.getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.replace(R.id.content, fragment);
			fragmentTransaction.commit();
			break;
		case R.id.textActivitiesInterests:
			fragment = new SpecificPrefFragment();
			fragmentTransaction = activity.getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.replace(R.id.content, fragment);
			fragmentTransaction.commit();
			break;
		}
		return true;
	}
}
