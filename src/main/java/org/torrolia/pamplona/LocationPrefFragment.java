/*
 * Shows the current user's location-specific interests as a nested, collapsible list of labelled
 * sliders, and sends each slider change to the backend. onCreateView reads the session keys from
 * shared preferences and, when a current user exists, starts LoadSpecificUbicationTask. That task
 * uses the user's cached list or, if it is empty, fetches the JSON tree and parses it into that
 * list. onPostExecute then builds the views with mostrarLista, while failures cancel the task and
 * lead either to an alert or back to MainFragment. Each slider edit runs its request on its own
 * thread and drops the cached server answer for this session.
 */
package org.torrolia.pamplona;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.torrolia.pamplona.domain.CurrentUser;
import org.torrolia.pamplona.domain.UserSpecificPreference;
import org.torrolia.pamplona.utils.ServerErrorException;
import org.torrolia.pamplona.utils.ViewUtils;

public class LocationPrefFragment extends Fragment {

	/**
	 * Backend request to obtain Preferences structure
	 */
	private static final String SPECIFIC_INTERESTS_REQ = "usuario_intereses_especificos_ubicacion_actividad";

	/**
	 * Backend request to edit preferences
	 */
	private static final String EDIT_SPECIFIC_INTERESTS_UBI_REQ = "editar_especificos_ubicaciones";
	
	/**
	 * Shared variables to access uk and user_id of the current user
	 */
	public static final String SESSION = "session";
	public static final String CURRENT_USER = "user";	
	public static final String APP_PREFERENCES = "AppPrefs";
	public static final String APP_PREFERENCES_AVATAR = "avatar";
	public static final String APP_PREFERENCES_UK = "uk";	
	public static final String APP_PREFERENCES_USER_ID = "user_id";	
	
	/**
	 * Session String
	 */
	protected static final String UK_ATTR = "&uk=";
	protected static final String USER_ID_ATTR = "&user_id=";

	/**
	 * ActionBar object to customize header
	 */
	private ActionBar actionBar;

	/**
	 * Main layout
	 */
	private RelativeLayout rootLayout;

	/**
	 * Other important data and objects
	 */
	private FragmentActivity activity;
	/**
	 * Set in onCreateView before getSessionString runs, because that method reads the uk and
	 * user_id keys from it.
	 */
	private SharedPreferences mAppSettings;
	private Resources resources;
	private String sessionString;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		activity =  super.getActivity();

		rootLayout = (RelativeLayout) inflater.inflate(R.layout.location_pref, container, false);
		resources = getResources();
		mAppSettings = getActivity().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		// Must come after the mAppSettings assignment above; the resulting string is appended to
		// every request this fragment sends.
		sessionString = getSessionString();

		// Set customized actionBar
		actionBar = (ActionBar) rootLayout.findViewById(R.id.actionbar);
		actionBar.setTitle(resources.getString(R.string.specific_ubications_preferences));
		actionBar.setHomeAction(new BackAction());
		actionBar.addAction(new OptionsMenuAction());

		// With no current user the task is not started and the layout shows no list; any exception
		// while checking or starting it sends the user back to MainFragment instead.
		try {
			if (CurrentUser.getInstance() != null) {
				new LoadSpecificUbicationTask().execute();
			}
		} catch (Exception e) {
			Fragment f = new MainFragment();
			activity.getSupportFragmentManager().beginTransaction()
					.replace(R.id.content, f).commit();
		}

		return rootLayout;
	}

	// Menu creation
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_about_back, menu);
	}

	// Enable the options menu
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu is not called, and the about and back
		// items never reach the activity menu.
		setHasOptionsMenu(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.textAbout: {
				Fragment f = new AboutFragment();
				activity.getSupportFragmentManager().beginTransaction()
						.replace(R.id.content, f).commit();
				break;
			}
			case R.id.textBack: {
				Fragment mf = new MainFragment();
				activity.getSupportFragmentManager().beginTransaction()
						.replace(R.id.content, mf).commit();
				break;
			}
		}

		// Returns false even after handling an item; the popup in OptionsMenuAction passes this
		// value back as its own result.
		return false;
	}

	// Action for menu bar
	class BackAction implements ActionBar.Action {
		@Override
		public int getDrawable() {
			return R.drawable.ic_menu;
		}

		@Override
		public void performAction(View view) {
            // Toggles the shared MenuActivity side panel: hides it when it is showing, otherwise
            // opens it.
            if (MenuActivity.viewActionsContentView.isActionsShown()) {
                MenuActivity.viewActionsContentView.showContent();
            } else {
                MenuActivity.viewActionsContentView.showActions();
            }
		}
	}

	/**
	 * Created in onPreExecute and dismissed in onPostExecute or, after a server error, in
	 * doInBackground.
	 */
	ProgressDialog pleaseWaitDialog;

	/**
	 * One text colour per nesting level 0 to 3; mostrarLista gives deeper levels the last one.
	 */
	private String[] colors = {"#7A9E38", "#AA423C", "#5B2C71", "#496712"};

	// LoadSpecificUbicationTask
	private class LoadSpecificUbicationTask extends
			AsyncTask<Void, Void, ArrayList<UserSpecificPreference>> {

		/**
		 * Set by doInBackground just before it cancels itself, so the callbacks can tell a server
		 * error (exception) from a missing or malformed answer (error).
		 */
		private ServerErrorException exception = null;
		private boolean error = false;

		// Task was cancelled
		@Override
		protected void onCancelled() {

			// The exception field is set only by a server error in doInBackground and error only by
			// a missing answer; with neither, the user cancelled with back and has left this screen.
			if (exception != null) { // server error
				// The dialog was already dismissed in doInBackground on this path, so only the
				// alert remains to be shown.
				ViewUtils.showAlert(exception.getError(), activity, false);

			} else if (error) { // no network: handled as in onPostExecute's cancelled branch
				// isCancelled() is now true, so onPostExecute takes its cancelled branch: it
				// returns to MainFragment with a toast and dismisses the dialog.
				onPostExecute(null);
			}
			super.onCancelled();
		}

		// Data is loaded, build the preference list
		@Override
		protected void onPostExecute(ArrayList<UserSpecificPreference> prefList) {

			// Also called directly from onCancelled after a cancellation, which is why this method
			// handles both outcomes.
			if (!isCancelled()) { // Successfully loaded

				if (prefList != null) {
					LinearLayout layout = (LinearLayout) rootLayout.findViewById(R.id.spec_ubi_lay);
					mostrarLista(prefList, layout, activity, 0, "");
				}

				// Cancelled
			} else {
				if (exception != null) { // Cancelled due to server error
					ViewUtils.showAlert(exception.getError(), activity, true);

				} else if (error) { // Cancelled due to no connection
					Fragment f = new MainFragment();
					activity.getSupportFragmentManager().beginTransaction()
							.replace(R.id.content, f).commit();
					Toast.makeText(activity, activity.getResources().getString(R.string.no_connection_title), Toast.LENGTH_SHORT).show();
				}
			}
			// Runs on both branches, so the dialog closes whether the list was built or the user
			// was sent away.
			pleaseWaitDialog.dismiss();
		}

		/**
		 * Recursively appends one label row and one slider per preference to layout, then returns
		 * layout. level drives colour, indent and label style; father is the parent's number
		 * prefix. For example, at level 0 the second item reads "2. Name", its third child
		 * receives father "2." and reads "2.3 Name", and that child's first child reads "2.3.1
		 * Name". Children go into a hidden vertical block that is added right after their parent's
		 * slider.
		 */
		private LinearLayout mostrarLista(final ArrayList<UserSpecificPreference> prefList, LinearLayout layout, Context context, final int level, String father) {
			for (int i = 0; i < prefList.size(); i++) {
				// Final copies so the anonymous listeners below can capture the index and prefix.
				final int indexCopy = i;
				final UserSpecificPreference pref = prefList.get(i);
				final TextView tv = new TextView(context);
				final String fatherCopy = father;
				final ImageView iv = new ImageView(context);
				iv.setImageResource(R.drawable.noun_project_6631);
				tv.setTextColor(Color.parseColor(colors[Math.min(level, colors.length - 1)]));
				tv.setTypeface(null, Typeface.BOLD);
				switch (level) {
					case 0:
						tv.setText((i + 1) + ". " + pref.getName());
						break;
					default:
						tv.setText(father + (i + 1) + " " + pref.getName());
						break;
				}
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// The indent grows by 16 pixels per level: level 0 gets left 10 and right 5, level
				// 2 gets left 42 and right 37.
				lp.setMargins(level * 16 + 10, 10, level * 16 + 5, 0);
				SeekBar sb = new SeekBar(context);
				LinearLayout layoutTextoBoton = new LinearLayout(context);
				layoutTextoBoton.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout layoutImagen = new LinearLayout(context);
				layoutTextoBoton.addView(tv);
				layout.addView(layoutTextoBoton, lp);
				layoutTextoBoton.addView(layoutImagen, lp);
				sb.setMax(400);
				// The bar spans 0 to 400 and is offset by 100, so value100times from 100 to 500
				// covers the whole bar; a value100times of 250 puts the thumb at 150.
				sb.setProgress(pref.getValue100times() - 100);
				sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// The change is committed only on release, not while dragging; without a
						// network the preference keeps its old value and only a toast appears.
						if (MainFragment.isNetworkAvailable(activity)) {
							// Stores the release position as value100times (progress 150 becomes
							// 250), then sets the bar again from the stored value.
							pref.setValue100times(seekBar.getProgress() + 100);
							seekBar.setProgress(pref.getValue100times() - 100);
							// Runs the request off the UI thread; its answer is not read, and a
							// server error is only logged.
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										// Sends the preference id, pref.getValue() read after the
										// update above, and the session keys.
										MainFragment.getJson(activity, EDIT_SPECIFIC_INTERESTS_UBI_REQ,
												"&interes_id=" + pref.getId()
														+ "&valor_interes=" + pref.getValue()
														+ sessionString
												, false, false);
										// The session's cached interests are stale now.
										MenuActivity.sessionCache.remove(SPECIFIC_INTERESTS_REQ + sessionString);
									} catch (ServerErrorException e) {
										e.printStackTrace();
									}
								}
							}).start();
						} else {
							Toast.makeText(activity, R.string.no_connection, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

				});
				layout.addView(sb, lp);

				// Only preferences with a child list get the expand icon, a click handler and a
				// nested block; recorrerEstructura leaves childs null for leaves.
				if (pref.getChilds() != null) {
					layoutImagen.addView(iv);
					layoutImagen.setHorizontalGravity(Gravity.RIGHT);
					switch (level) {
						case 0:
							// Sets the label again with trailing spaces that keep the text apart
							// from the icon placed to its right.
							tv.setText((indexCopy + 1) + ". " + pref.getName() + "   ");
							break;
						default:
							tv.setText(fatherCopy + (indexCopy + 1) + " " + pref.getName() + "   ");
							break;
					}

					final LinearLayout childLayout = new LinearLayout(layout.getContext());
					childLayout.setOrientation(LinearLayout.VERTICAL);
					// Children start collapsed; clicking the row toggles this block.
					childLayout.setVisibility(View.GONE);

					layoutTextoBoton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// isShown also checks ancestors, so this block counts as hidden while
							// any enclosing block is collapsed; both branches write the same
							// label, so only the icon and the block change.
							if (childLayout.isShown()) {
								iv.setImageResource(R.drawable.noun_project_6631);
								childLayout.setVisibility(View.GONE);
								switch (level) {
									case 0:
										tv.setText((indexCopy + 1) + ". " + pref.getName() + "   ");
										break;
									default:
										tv.setText(fatherCopy + (indexCopy + 1) + " " + pref.getName() + "   ");
										break;
								}
							} else {
								iv.setImageResource(R.drawable.noun_project_6633);
								childLayout.setVisibility(View.VISIBLE);
								switch (level) {
									case 0:
										tv.setText((indexCopy + 1) + ". " + pref.getName() + "   ");
										break;
									default:
										tv.setText(fatherCopy + (indexCopy + 1) + " " + pref.getName() + "   ");
										break;
								}
							}
						}

					});
					switch (level) {
						case 0:
							// The recursive call fills childLayout and returns it, and it is added
							// to this layout just after the current slider.
							layout.addView(mostrarLista(pref.getChilds(), childLayout, layout.getContext(), level + 1, (i + 1) + "."));
							break;
						default:
							layout.addView(mostrarLista(pref.getChilds(), childLayout, layout.getContext(), level + 1, fatherCopy + (i + 1) + "."));
							break;
					}
				}
			}
			return layout;
		}

		// Step 1: Load "Please wait" dialog
		@Override
		protected void onPreExecute() {

			// Indeterminate and cancellable with the back key; the next line stops a touch outside
			// from cancelling it.
			pleaseWaitDialog = ProgressDialog.show(activity, getResources().getString(R.string.wait), getResources().getString(R.string.wait_extended), true, true);
			pleaseWaitDialog.setCanceledOnTouchOutside(false);
			pleaseWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// A back-key cancel reaches onCancelled with neither error nor exception set,
					// so all navigation for it happens here: back to MainFragment with the side
					// panel opened.
					LoadSpecificUbicationTask.this.cancel(true);
					Fragment f = new MainFragment();
					activity.getSupportFragmentManager().beginTransaction()
							.replace(R.id.content, f).commit();
					MenuActivity.viewActionsContentView.showActions();
				}
			});
		}

		// Step 2: Activate asynchronous operation
		@Override
		protected ArrayList<UserSpecificPreference> doInBackground(Void... params) {

			try {
				// The list belongs to CurrentUser and is filled in place, so later loads reuse it
				// without a request; a non-empty list is returned unchanged.
				ArrayList<UserSpecificPreference> prefList = CurrentUser.getInstance()
						.getSpecificUbicationPreferences();
				if (prefList.isEmpty()) {
					// A null answer is treated as no connection: error is set and the task cancels
					// itself, so AsyncTask calls onCancelled instead of onPostExecute with the
					// list returned below.
					String result = MainFragment.getJson(activity, SPECIFIC_INTERESTS_REQ, sessionString, false, true);
					if (result != null) {
						JSONObject object = new JSONObject(result);
						// The tree is expected under the top-level key "ubicaciones"; a missing
						// key throws JSONException and is handled like a missing answer.
						JSONArray jArray = object.getJSONArray("ubicaciones");
						ArrayList<UserSpecificPreference> lista = recorrerEstructura(jArray);
						for(UserSpecificPreference usp: lista) {
							prefList.add(usp);
						}
						return prefList;
					} else {
						error = true;
						this.cancel(true);
					}
				}
				return prefList;
			} catch (ServerErrorException communicationException) {
				communicationException.printStackTrace();
				// Dismissed here because onCancelled's server-error branch only shows the alert.
				pleaseWaitDialog.dismiss();
				exception = communicationException;
				this.cancel(true);

			} catch (JSONException jsonException) {
				jsonException.printStackTrace();
				// Malformed JSON is handled as a missing answer.
				error = true;
				this.cancel(true);
			}
			return null;
		}

		/**
		 * Builds one UserSpecificPreference per array element, recursing into a "childs" array
		 * when present and passing null otherwise. id and val are read as strings and then parsed,
		 * so {"id":"7","nombre":"X","val":"2.5"} gives id 7 and value 2.5.
		 */
		public ArrayList<UserSpecificPreference> recorrerEstructura(JSONArray jArray) throws JSONException {

			ArrayList<UserSpecificPreference> lista = new ArrayList<UserSpecificPreference>();
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jsonObject = jArray.getJSONObject(i);
				int id = Integer.parseInt(jsonObject.getString("id"));
				String nombre = jsonObject.getString("nombre");
				Double valor = Double.parseDouble(jsonObject.getString("val"));
				if (jsonObject.has("childs")) {
					lista.add(new UserSpecificPreference(id, nombre, valor, recorrerEstructura(jsonObject.getJSONArray("childs"))));
				} else {
					lista.add(new UserSpecificPreference(id, nombre, valor, null));
				}
			}
			return lista;
		}
	}

	// OptionsMenuAction
	@SuppressLint("NewApi")
	class OptionsMenuAction implements ActionBar.Action {
		@Override
		public int getDrawable() {
			return R.drawable.pattern;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void performAction(View v) {

			// PopupMenu needs API 11. Newer devices get a popup anchored to the action view; older
			// devices, or a popup that throws, fall back to the activity's options menu.
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
				try {
					PopupMenu popupMenu = new PopupMenu(activity, v);
					popupMenu.inflate(R.menu.menu_about_back);
					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Popup clicks go through the same handler as the activity menu.
							return onOptionsItemSelected(item);
						}
					});
					popupMenu.show();
				} catch (Exception e) {
					activity.openOptionsMenu();
				}
			} else {
				activity.openOptionsMenu();
			}
		}
	}

	/**
	 * Get current session data from Shared Preferences
	 * @return The appropriate String to perform a backend Async request
	 */
	String getSessionString() {
		// Restore preferences
		String uk = mAppSettings.getString(APP_PREFERENCES_UK, "Not set");
		// Missing keys fall back to "Not set", so the string always has the form
		// "&uk=<uk>&user_id=<id>".
		String userId = mAppSettings.getString(APP_PREFERENCES_USER_ID, "Not set");
		return UK_ATTR + uk + USER_ID_ATTR + userId;
	}
}
