/*
 * Shows the user's specific activity interests as a numbered tree of titles and sliders, and sends
 * each slider change to the server. onCreateView builds the session query string from preferences
 * and starts LoadSpecificActivityTask. That task takes the list held by CurrentUser or fetches and
 * parses it from the server, then builds the views on the UI thread. Items with children get a
 * collapsible child block toggled by tapping their title row. Failures end in a server error alert
 * or a switch to MainFragment.
 */
package org.torrolia.pamplona;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;
import com.markupartist.android.widget.ActionBar.Action;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.torrolia.pamplona.domain.CurrentUser;
import org.torrolia.pamplona.domain.UserSpecificPreference;
import org.torrolia.pamplona.utils.ServerErrorException;
import org.torrolia.pamplona.utils.ViewUtils;

public class SpecificPrefFragment extends Fragment {

	/**
	 * Text color per nesting depth, indexed by level; entries exist for depths 0 to 3, and deeper
	 * levels take the last.
	 */
	private final String[] colors = { "#7A9E38", "#AA423C", "#5B2C71",
			"#496712" };
	/**
	 * Request name for loading the interests; joined with the session string it also forms the
	 * sessionCache key that each edit removes.
	 */
	private static final String SPECIFIC_INTERESTS_REQ = "usuario_intereses_especificos_ubicacion_actividad";
	/**
	 * Request name for saving the value of a single interest.
	 */
	private static final String EDIT_SPECIFIC_INTERESTS_ACT_REQ = "editar_especificos_actividades";

	private RelativeLayout rootLayout;
	private ActionBar actionBar;
	private FragmentActivity activity;
	private SharedPreferences mAppSettings;
	private Resources resources;
	/**
	 * Created in onPreExecute and dismissed by the task's result or error handling; it is null
	 * until the task starts.
	 */
	ProgressDialog pleaseWaitDialog;
	/**
	 * Query suffix built once in onCreateView and appended to the load request and to every edit
	 * request.
	 */
	private String session;

	public static final String SESSION = "session";

	protected static final String USER_ID_ATTR = "&user_id=";
	protected static final String UK_ATTR = "&uk=";
	public static final String APP_PREFERENCES = "AppPrefs";
	public static final String APP_PREFERENCES_USER_ID = "user_id";
	public static final String APP_PREFERENCES_UK = "uk";
	public static final String APP_PREFERENCES_AVATAR = "avatar";
	public static final String CURRENT_USER = "user";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.activity = super.getActivity();
		this.rootLayout = (RelativeLayout) inflater.inflate(
				R.layout.specific_pref, container, false);
		resources = getResources();
		mAppSettings = getActivity().getSharedPreferences(APP_PREFERENCES,
				Context.MODE_PRIVATE);
		// Must be set before the task starts, because doInBackground and the slider listeners read
		// it.
		session = getSessionString();
		actionBar = (ActionBar) rootLayout.findViewById(R.id.actionbar);
		actionBar.setTitle(resources
				.getString(R.string.specific_activities_preferences));
		actionBar.setHomeAction(new BackAction());
		actionBar.addAction(new OptionsMenuAction());

		// Any exception while checking CurrentUser or starting the task sends the user to
		// MainFragment instead.
		try {
			if (CurrentUser.getInstance() != null)
				new LoadSpecificActivityTask().execute();
		} catch (Exception e) {
			Fragment fragment = new MainFragment();
			FragmentTransaction fragmentTransaction = activity
					.getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.content, fragment);
			fragmentTransaction.commit();
		}
		return rootLayout;
	}

	class BackAction implements Action {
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

	@SuppressLint("NewApi")
	class OptionsMenuAction implements Action {
		@Override
		public int getDrawable() {
			return R.drawable.pattern;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void performAction(View view) {
			// PopupMenu exists only from Honeycomb (API 11); older devices, and any failure while
			// building the popup, fall back to the activity's options menu.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				try {
					PopupMenu popupMenu = new PopupMenu(activity, view);
					popupMenu.inflate(R.menu.menu_about_back);
					popupMenu
							.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
								public boolean onMenuItemClick(MenuItem item) {
									// Popup picks go through the same handler as the options menu,
									// so both behave alike.
									return onOptionsItemSelected(item);
								}
							});
					popupMenu.show();
				} catch (Exception e) {
					activity.openOptionsMenu();
				}
			} else
				activity.openOptionsMenu();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.menu_about_back, menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

	}

	/**
	 * About and Back each replace the content area; false is returned for every item, leaving the
	 * event unconsumed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Fragment fragment;
		FragmentTransaction fragmentTransaction;

		switch (item.getItemId()) {
		case R.id.textAbout:
			fragment = new AboutFragment();
			fragmentTransaction = activity.getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.replace(R.id.content, fragment);
			fragmentTransaction.commit();
			break;
		case R.id.textBack:
			fragment = new MainFragment();
			fragmentTransaction = activity.getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.replace(R.id.content, fragment);
			fragmentTransaction.commit();
			break;
		}
		return false;
	}

	/**
	 * Example: with uk "ab" and user_id "7" stored the result is "&uk=ab&user_id=7"; a missing key
	 * contributes "Not set" in its place.
	 */
	String getSessionString() {
		String uk = mAppSettings.getString(APP_PREFERENCES_UK, "Not set");
		String user_id = mAppSettings.getString(APP_PREFERENCES_USER_ID,
				"Not set");
		return UK_ATTR + uk + USER_ID_ATTR + user_id;
	}

	private class LoadSpecificActivityTask extends
			AsyncTask<Void, Void, ArrayList<UserSpecificPreference>> {
		/**
		 * Set when the server reports an error; onCancelled shows that error in an alert.
		 */
		private ServerErrorException exception = null;
		/**
		 * Set when the reply is missing or cannot be parsed; it leads to MainFragment and a
		 * no-connection toast.
		 */
		private boolean error = false;

		/**
		 * Shows the recorded server error if there is one; a missing answer goes through
		 * onPostExecute's cancelled branch. Back on the wait dialog (neither set) has already left
		 * this screen.
		 */
		@Override
		protected void onCancelled() {
			if (exception != null)
				ViewUtils.showAlert(exception.getError(), activity, false);
			else if (error)
				onPostExecute(null);
			super.onCancelled();
		}

		/**
		 * Runs directly only when the task was not cancelled; after cancel AsyncTask calls
		 * onCancelled instead, which passes null here in the error case so the cancelled branch
		 * below does the navigation.
		 */
		@Override
		protected void onPostExecute(
				final ArrayList<UserSpecificPreference> listaPref) {
			if (!isCancelled()) {
				if (listaPref != null) {
					LinearLayout mainLayout = (LinearLayout) rootLayout
							.findViewById(R.id.gen_pref_lay);
					mostrarLista(listaPref, mainLayout, activity, 0, "");
				}

			} else {
				if (exception != null) {
					ViewUtils.showAlert(exception.getError(), activity, true);
				} else if (error) {
					Fragment fragment = new MainFragment();
					FragmentTransaction fragmentTransaction = activity
							.getSupportFragmentManager().beginTransaction();
					fragmentTransaction.replace(R.id.content, fragment);
					fragmentTransaction.commit();
					Toast.makeText(
							activity,
							activity.getResources().getString(
									R.string.no_connection_title),
							Toast.LENGTH_SHORT).show();
				}
			}

			// Runs on both branches; onCancelled reaches this method only in the error case.
			pleaseWaitDialog.dismiss();
		}

		/**
		 * Adds a title row and a slider for each preference to mainLayout, recursing into child
		 * lists. level is the depth (0 at top) and prefix the number prefix of the parent, e.g.
		 * "2." for children of the second top item.
		 */
		private LinearLayout mostrarLista(
				ArrayList<UserSpecificPreference> listaPref,
				LinearLayout mainLayout, Context c, final int level,
				final String prefix) {
			// Each item adds, in order, a title row and a slider to mainLayout, then, if it has
			// children, a hidden child block after the slider.
			for (int i = 0; i < listaPref.size(); i++) {
				// Final copy of i for the click listener, which redraws the same number later.
				final int k = i;
				final UserSpecificPreference p = listaPref.get(i);
				final TextView text1 = new TextView(c);
				final ImageView arrow = new ImageView(c);
				arrow.setImageResource(R.drawable.noun_project_6631);
				text1.setTextColor(Color.parseColor(colors[Math.min(level, colors.length - 1)]));
				text1.setTypeface(null, Typeface.BOLD);
				// Only depths 0 to 4 get a label: the third top item reads "3. Name", and the
				// second child under it reads "3.2 Name" from prefix "3."; a title at depth 5 or
				// more keeps no text.
				switch (level) {
				case 0:
					text1.setText((i + 1) + ". " + p.getName());
					break;
				case 1:
					text1.setText(prefix + (i + 1) + " " + p.getName());
					break;
				case 2:
					text1.setText(prefix + (i + 1) + " " + p.getName());
					break;
				case 3:
					text1.setText(prefix + (i + 1) + " " + p.getName());
					break;
				case 4:
					text1.setText(prefix + (i + 1) + " " + p.getName());
					break;
				}

				LayoutParams paramsTxt = new LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// Indent grows 16 px per depth on both sides: depth 0 gives 10 px, depth 2 gives
				// 10 + 32 = 42 px.
				paramsTxt.setMargins(10 + 16 * level, 10, 10 + 16 * level, 0);
				final SeekBar seekbar = new SeekBar(c);
				final LinearLayout layoutTextoBoton = new LinearLayout(c);
				layoutTextoBoton.setOrientation(LinearLayout.HORIZONTAL);
				final LinearLayout layoutImagen = new LinearLayout(c);
				layoutTextoBoton.addView(text1);
				// One params object is reused for the title row, the arrow holder and the slider,
				// so all three share the same indent.
				mainLayout.addView(layoutTextoBoton, paramsTxt);
				layoutTextoBoton.addView(layoutImagen, paramsTxt);

				// Slider range 0 to 400 maps to stored hundredfold values 100 to 500: progress is
				// value100times minus 100, so a stored 250 shows as 150.
				seekbar.setMax(400);
				seekbar.setProgress(p.getValue100times() - 100);
				seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {
						if(MainFragment.isNetworkAvailable(activity)){
							// Example: releasing at progress 300 stores 400 and redraws the slider
							// at 300.
							p.setValue100times(seekBar.getProgress() + 100);
							seekBar.setProgress(p.getValue100times() - 100);
							// The request is made on a separate thread, so this listener returns
							// at once.
							Thread editThread = new Thread(
									new Runnable() {

										@Override
										public void run() {
											try {
												// Reads the slider again on the worker thread, so
												// the request carries its latest position.
												p.setValue100times(seekBar.getProgress()+100);
												seekBar.setProgress(p.getValue100times() - 100);
												// call editar_especificos_actividades
												MainFragment
														.getJson(activity,
																EDIT_SPECIFIC_INTERESTS_ACT_REQ,
																"&interes_id="
																		+ p.getId()
																		+ "&valor_interes="
																		+ p.getValue()
																		+ session,
																false, false);
												// The session's cached interests are stale now.
												MenuActivity.sessionCache.remove(SPECIFIC_INTERESTS_REQ + session);
											} catch (ServerErrorException e) {
												// A server error on save is only logged; the slider
												// keeps its new position and no message is shown.
												e.printStackTrace();
											}

										} 
									});
							editThread.start();}
						
						else 
							Toast.makeText(activity,R.string.no_connection,
									Toast.LENGTH_SHORT).show();
						
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

					}

				});

				mainLayout.addView(seekbar, paramsTxt);

				// A null child list marks a leaf, as recorrerEstructura produces for objects
				// without "childs"; only items with children get an arrow, a tap handler and a
				// child block.
				if (p.getChilds() != null) {
					layoutImagen.addView(arrow);
					layoutImagen.setHorizontalGravity(Gravity.RIGHT);
					switch (level) {
					case 0:
						text1.setText((i + 1) + ". " + p.getName() + "   ");
						break;
					case 1:
						text1.setText(prefix + (i + 1) + " " + p.getName()
								+ "   ");
						break;
					case 2:
						text1.setText(prefix + (i + 1) + " " + p.getName()
								+ "   ");
						break;
					case 3:
						text1.setText(prefix + (i + 1) + " " + p.getName()
								+ "   ");
						break;
					case 4:
						text1.setText(prefix + (i + 1) + " " + p.getName()
								+ "   ");
						break;
					}
					final LinearLayout childLayout = new LinearLayout(
							mainLayout.getContext());
					childLayout.setOrientation(LinearLayout.VERTICAL);

					// Child blocks start collapsed, matching the arrow image set when the arrow
					// was created.
					childLayout.setVisibility(View.GONE);
					layoutTextoBoton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Each tap flips the block: a visible one is hidden, a hidden one
							// shown, and the arrow image is swapped to match; the label text is
							// the same either way.
							if (childLayout.isShown()) {
								arrow
										.setImageResource(R.drawable.noun_project_6631);
								arrow.setScaleType(ScaleType.FIT_END);
								childLayout.setVisibility(View.GONE);
								switch (level) {
								case 0:
									text1.setText((k + 1) + ". "
											+ p.getName() + "   ");
									break;
								case 1:
									text1.setText(prefix + (k + 1) + " "
											+ p.getName() + "   ");
									break;
								case 2:
									text1.setText(prefix + (k + 1) + " "
											+ p.getName() + "   ");
									break;
								case 3:
									text1.setText(prefix + (k + 1) + " "
											+ p.getName() + "   ");
									break;
								case 4:
									text1.setText(prefix + (k + 1) + " "
											+ p.getName() + "   ");
									break;
								}
							} else {
								arrow
										.setImageResource(R.drawable.noun_project_6633);
								arrow.setScaleType(ScaleType.FIT_END);
								childLayout.setVisibility(View.VISIBLE);
								switch (level) {
								case 0:
									text1.setText((k + 1) + ". "
											+ p.getName() + "   ");
									break;
								case 1:
									text1.setText(prefix + (k + 1) + " "
											+ p.getName() + "   ");
									break;
								case 2:
									text1.setText(prefix + (k + 1) + " "
											+ p.getName() + "   ");
									break;
								case 3:
									text1.setText(prefix + (k + 1) + " "
											+ p.getName() + "   ");
									break;
								case 4:
									text1.setText(prefix + (k + 1) + " "
											+ p.getName() + "   ");
									break;
								}
							}
						}
					});

					// The child block is filled recursively at depth + 1 and added to mainLayout
					// after this item's slider. The new prefix is the parent's prefix plus this
					// number and a dot, so children of item 3.2 get "3.2.". Only depths 0 to 4
					// recurse.
					switch (level) {
					case 0:
						mainLayout
								.addView(mostrarLista(p.getChilds(), childLayout,
										mainLayout.getContext(), level + 1,
										(i + 1) + "."));
						break;
					case 1:
						mainLayout.addView(mostrarLista(p.getChilds(),
								childLayout, mainLayout.getContext(),
								level + 1, prefix + (i + 1) + "."));
						break;
					case 2:
						mainLayout.addView(mostrarLista(p.getChilds(),
								childLayout, mainLayout.getContext(),
								level + 1, prefix + (i + 1) + "."));
						break;
					case 3:
						mainLayout.addView(mostrarLista(p.getChilds(),
								childLayout, mainLayout.getContext(),
								level + 1, prefix + (i + 1) + "."));
						break;
					case 4:
						mainLayout.addView(mostrarLista(p.getChilds(),
								childLayout, mainLayout.getContext(),
								level + 1, prefix + (i + 1) + "."));
						break;
					}
				}
			}
			return mainLayout;
		}

		@Override
		protected void onPreExecute() {
			// Indeterminate and cancelable: Back cancels it, while a touch outside does not, as
			// set next.
			pleaseWaitDialog = ProgressDialog.show(activity,
					getResources().getString(R.string.wait),
					getResources().getString(R.string.wait_extended), true,
					true);
			pleaseWaitDialog.setCanceledOnTouchOutside(false);
			pleaseWaitDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// cancel(true) may interrupt the worker thread; the content then switches to
					// MainFragment and the side menu opens.
					LoadSpecificActivityTask.this.cancel(true);
					Fragment fragment = new MainFragment();
					FragmentTransaction fragmentTransaction = activity
							.getSupportFragmentManager().beginTransaction();
					fragmentTransaction.replace(R.id.content, fragment);
					fragmentTransaction.commit();
					MenuActivity.viewActionsContentView.showActions();
				}
			});
		}

		@Override
		protected ArrayList<UserSpecificPreference> doInBackground(
				Void... params) {

			try {
				// A non-empty list held by CurrentUser is used as it is, so the server is asked
				// only when that list is empty.
				ArrayList<UserSpecificPreference> prefList = CurrentUser.getInstance()
						.getSpecificActivityPreferences();
				if (!prefList.isEmpty())
					return prefList;
				else {

					String jsonActividades = MainFragment
							.getJson(activity, SPECIFIC_INTERESTS_REQ, session, false,
									true);
					if (jsonActividades != null) {
						JSONObject jActividades = new JSONObject(
								jsonActividades);
						JSONArray jArray = jActividades
								.getJSONArray("actividades");

						// Parsed items are appended to the list CurrentUser returned, and that
						// list is the result.
						ArrayList<UserSpecificPreference> lista = recorrerEstructura(jArray);
						for (UserSpecificPreference pref : lista)
							prefList.add(pref);
						return prefList;
					} else {
						// A null reply sets error and cancels; the returned list is then not
						// shown, since the task is cancelled.
						error = true;
						this.cancel(true);
						return prefList;
					}
				}

			} catch (ServerErrorException e) {
				e.printStackTrace();
				// The dialog is dismissed here, so onCancelled only has to show the alert.
				pleaseWaitDialog.dismiss();
				this.exception = e;
				cancel(true);
			} catch (JSONException e) {
				e.printStackTrace();
				// A reply that is not the expected JSON shape is handled as a missing one.
				error = true;
				cancel(true);
			}
			// Reached only after a caught exception, when the task is already cancelled, so this
			// null goes to the cancel path only.
			return null;
		}

		/**
		 * Each object must carry "id", "nombre" and "val"; id is parsed as an int and val as a
		 * double. A "childs" array is parsed the same way into the children before the parent is
		 * built, giving a tree of any depth; getString throws JSONException when a key is missing.
		 */
		public ArrayList<UserSpecificPreference> recorrerEstructura(
				JSONArray jArray) throws JSONException {
			ArrayList<UserSpecificPreference> lista = new ArrayList<UserSpecificPreference>();
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject actual = jArray.getJSONObject(i);
				String id = actual.getString("id"), name = actual
						.getString("nombre"), value = actual.getString("val");
				if (actual.has("childs")) {
					lista.add(new UserSpecificPreference(Integer.parseInt(id),
							name, Double.parseDouble(value),
							recorrerEstructura(actual.getJSONArray("childs"))));
				} else {
					lista.add(new UserSpecificPreference(Integer.parseInt(id),
							name, Double.parseDouble(value), null));
				}
			}
			return lista;
		}
	}
}
