/*
 * Fragment for the user's trip list, and home of the static getJson request helper every screen
 * calls. onCreateView starts Cache.load, then either runs LoadTripsTask or shows the static
 * tripList, which outlives the fragment. The task stores its result in tripList and calls
 * showList, which switches to CreateTripFragment when the list is empty. Options-menu items and
 * the action bar's popup both go through onOptionsItemSelected. getJson builds the API URL from
 * the scheme and host strings, the culture and a session suffix, and serves answers from the
 * session map or the file cache when asked.
 */
package org.torrolia.pamplona;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.torrolia.pamplona.domain.Trip;
import org.torrolia.pamplona.utils.Cache;
import org.torrolia.pamplona.utils.FileUtils;
import org.torrolia.pamplona.utils.ServerErrorException;
import org.torrolia.pamplona.utils.ViewUtils;

/**
 * The start screen: the user's trips. It also holds the request helper every screen uses.
 */
public class MainFragment extends Fragment {
	/**
	 * Request name that getJson appends to the API path.
	 */
	private static final String TRIPS_REQ = "usuario_itinerarios";
	/**
	 * Session suffixes start with & so that getJson can append them after the key and culture
	 * query parameters.
	 */
	protected static final String UK_ATTR = "&uk=";
	protected static final String USER_ID_ATTR = "&user_id=";

	/**
	 * The user's trips as last loaded; null until the first load and after logout.
	 */
	public static ArrayList<Trip> tripList;
	/**
	 * Language sent with every request; when null the current locale's is sent.
	 */
	public static String culture;

	private FragmentActivity fa;
	private View root;
	private ProgressDialog pleaseWaitDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// fa is kept because the task, the adapter and the listeners use it after this call
		// returns.
		fa = getActivity();
		root = inflater.inflate(R.layout.my_trips, container, false);

		ActionBar actionBar = (ActionBar) root.findViewById(R.id.actionbar);
		actionBar.setHomeAction(new MenuAction());
		actionBar.setTitle(getResources().getString(R.string.my_trips_title));
		actionBar.addAction(new OptionsMenuAction());

		// Starts the city and type loads. They run on the same serial executor as the trip task
		// below and before it, so the city names are there when the rows ask for them.
		try {
			Cache.load(fa);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Bundle args = getArguments();
		// A refresh argument forces a reload even when tripList is already filled.
		boolean refresh = args != null && args.getBoolean("refresh");
		// Offline with a kept list shows that list; offline with nothing kept only shows a toast,
		// and the list view stays empty.
		if ((tripList == null || refresh) && isNetworkAvailable(fa))
			new LoadTripsTask().execute();
		else if (tripList != null)
			showList();
		else
			Toast.makeText(fa, R.string.no_connection, Toast.LENGTH_SHORT).show();
		return root;
	}

	/**
	 * With no trips the user is sent to create one; otherwise a row opens its trip.
	 */
	private void showList() {
		// The check runs on every show, so an account with no trips lands on the create screen
		// instead of an empty list.
		if (tripList.isEmpty()) {
			fa.getSupportFragmentManager().beginTransaction()
					.replace(R.id.content, new CreateTripFragment()).commit();
			return;
		}
		ListView list = (ListView) root.findViewById(R.id.my_trips_list);
		list.setAdapter(new TripAdapter());
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// TripFragment and EditTripFragment keep the last trip they showed; clearing it
				// makes them load the chosen one.
				TripFragment.currentTrip = null;
				EditTripFragment.shownEventList = null;
				Fragment f = new TripFragment();
				Bundle bundle = new Bundle();
				// The id is read from the adapter's item at the clicked position, so it matches
				// the row that was tapped.
				bundle.putInt("tripId", ((Trip) parent.getItemAtPosition(position)).getId());
				f.setArguments(bundle);
				fa.getSupportFragmentManager().beginTransaction().replace(R.id.content, f).commit();
			}
		});
	}

	private class TripAdapter extends ArrayAdapter<Trip> {

		TripAdapter() {
			super(fa, R.layout.my_trips_item, tripList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// A recycled row from the list is reused, and a new row is inflated only when none is
			// handed back.
			if (row == null)
				row = LayoutInflater.from(fa).inflate(R.layout.my_trips_item, parent, false);
			Trip trip = getItem(position);
			((TextView) row.findViewById(R.id.item_tv)).setText(trip.getName());
			((TextView) row.findViewById(R.id.item_city)).setText(trip.getCity(fa));
			((TextView) row.findViewById(R.id.item_date)).setText(trip.getStartDate() + " - " + trip.getEndDate());
			return row;
		}
	}

	/**
	 * Loads the trip list: a JSON array of {"id", "nombre", "ciudad_id", "fecha_inicio",
	 * "hora_inicio", "fecha_fin", "hora_fin"} (dates yyyy-MM-dd, hours HH:mm).
	 */
	private class LoadTripsTask extends AsyncTask<Void, Void, ArrayList<Trip>> {
		/**
		 * Set only when the server answered with an error object, so onPostExecute shows that
		 * message instead of the generic toast.
		 */
		private ServerErrorException exception = null;
		private String sessionString;

		@Override
		protected void onPreExecute() {
			SharedPreferences prefs = fa.getSharedPreferences(MenuActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
			// With no stored session the literal text Not set is sent for both values, giving
			// &uk=Not set&user_id=Not set.
			sessionString = UK_ATTR + prefs.getString(MenuActivity.APP_PREFERENCES_UK, "Not set")
					+ USER_ID_ATTR + prefs.getString(MenuActivity.APP_PREFERENCES_USER_ID, "Not set");
			// Back cancels the load and leaves the list as it was.
			pleaseWaitDialog = ProgressDialog.show(fa, fa.getString(R.string.wait),
					fa.getString(R.string.wait_extended), true, true);
			// A touch outside the dialog does not cancel it; only back does.
			pleaseWaitDialog.setCanceledOnTouchOutside(false);
			pleaseWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so
					// the dialog is dismissed there and tripList is left alone.
					LoadTripsTask.this.cancel(true);
				}
			});
		}

		@Override
		protected ArrayList<Trip> doInBackground(Void... params) {
			try {
				// Neither cache is used, so every load asks the server, and getJson returns null
				// when there is no network.
				String result = getJson(fa, TRIPS_REQ, sessionString, false, false);
				if (result == null)
					return null;
				JSONArray array = new JSONArray(result);
				ArrayList<Trip> trips = new ArrayList<Trip>();
				for (int i = 0; i < array.length(); i++) {
					// A non-numeric id makes parseInt throw; the generic catch below then ends the
					// task with null.
					JSONObject o = array.getJSONObject(i);
					// The list carries no image, so the trip gets none.
					trips.add(new Trip(Integer.parseInt(o.getString("id")), o.getString("nombre"), null,
							o.getString("ciudad_id"), o.getString("fecha_inicio"), o.getString("hora_inicio"),
							o.getString("fecha_fin"), o.getString("hora_fin")));
				}
				return trips;
			} catch (ServerErrorException e) {
				exception = e;
			} catch (Exception e) {
				// Any other failure also returns null without setting exception, which
				// onPostExecute shows as the no-connection toast.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			pleaseWaitDialog.dismiss();
		}

		@Override
		protected void onPostExecute(ArrayList<Trip> trips) {
			pleaseWaitDialog.dismiss();
			if (trips != null) {
				// tripList is replaced only by a complete result; on failure the previous list
				// stays.
				tripList = trips;
				showList();
			} else if (exception != null) {
				// false: the alert only closes and the screen stays.
				ViewUtils.showAlert(exception.getError(), fa, false);
			} else {
				Toast.makeText(fa, R.string.no_connection_title, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item, known or not, returns true, so the host activity never handles these items.
		switch (item.getItemId()) {
		case R.id.textMenuNew:
			fa.getSupportFragmentManager().beginTransaction().replace(R.id.content, new CreateTripFragment()).commit();
			break;
		case R.id.textMenuProfile:
			// Only the profile screen checks the network first; the create and about screens open
			// offline too.
			if (isNetworkAvailable(fa))
				fa.getSupportFragmentManager().beginTransaction().replace(R.id.content, new UserFragment()).commit();
			else
				ViewUtils.showAlert(getResources().getString(R.string.no_connection), fa, false);
			break;
		case R.id.textAbout:
			fa.getSupportFragmentManager().beginTransaction().replace(R.id.content, new AboutFragment()).commit();
			break;
		}
		return true;
	}

	class MenuAction implements ActionBar.Action {

		@Override
		public int getDrawable() {
			return R.drawable.ic_menu;
		}

		@Override
		public void performAction(View view) {
			// The home button toggles MenuActivity's static side-menu view between showing its
			// actions and showing the content.
			if (MenuActivity.viewActionsContentView.isActionsShown())
				MenuActivity.viewActionsContentView.showContent();
			else
				MenuActivity.viewActionsContentView.showActions();
		}
	}

	class OptionsMenuAction implements ActionBar.Action {

		@Override
		public int getDrawable() {
			return R.drawable.pattern;
		}

		@Override
		public void performAction(View v) {
			// Popup items go through onOptionsItemSelected, like the options menu's.
			try {
				PopupMenu popupMenu = new PopupMenu(fa, v);
				popupMenu.inflate(R.menu.menu);
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						return onOptionsItemSelected(item);
					}
				});
				popupMenu.show();
			} catch (Exception e) {
				// If the popup cannot be built or shown, the activity's own options menu opens,
				// and its items still reach onOptionsItemSelected.
				fa.openOptionsMenu();
			}
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager
				= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which the tests force
		// through offline().
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// A connection that is still being set up counts as available.
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	/**
	 * Sends the API request req with the query suffix params (empty or starting with "&") and
	 * returns the answer body; call it off the UI thread. Returns null with no network, when the
	 * server cannot be reached, or on a failed answer that is not an error object. The server
	 * reports an error as {"error": message, "finish": boolean} with a non-200 status, thrown here
	 * as ServerErrorException.
	 * keepFile: successful answers are also kept on file, and served from there with no network.
	 * useSession: answers are reused from MenuActivity.sessionCache, emptied at logout.
	 * Both caches use req + params as key.
	 */
	public static String getJson(Context ctx, String req, String params, boolean keepFile,
			boolean useSession) throws ServerErrorException {
		// The key joins request and params with no separator, so the same request under another
		// session or another suffix gets its own entry; obtener_paises_ususario with params ""
		// keys as obtener_paises_ususario.
		String key = req + params;
		// A session hit is returned before the network check, so it also works offline.
		if (useSession && MenuActivity.sessionCache.containsKey(key))
			return MenuActivity.sessionCache.get(key);
		if (!isNetworkAvailable(ctx)) {
			// Offline, only the file cache is tried, and only for keepFile calls; a stored object
			// that is not a String counts as a miss.
			Object cached = keepFile ? FileUtils.getCachedObject(ctx, key) : null;
			return cached instanceof String ? (String) cached : null;
		}
		String body;
		int status;
		try {
			// culture takes precedence over the device language, so culture es sends culture=es on
			// a phone set to English.
			String lang = culture != null ? culture : ctx.getResources().getConfiguration().locale.getLanguage();
			// The URI constructor quotes characters that are illegal in a query, such as spaces.
			String url = new URI(ctx.getString(R.string.scheme), ctx.getString(R.string.host),
					"/index.php/api.json/" + req, "key=YOUR_API_KEY&culture=" + lang + params, null)
					.toASCIIString();
			// A new client per call; any exception while building the URL, connecting or reading
			// the body returns null, the same as no network.
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
			status = response.getStatusLine().getStatusCode();
			body = EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// A non-200 JSON object without an error field also ends in null.
		if (status != HttpStatus.SC_OK) {
			try {
				JSONObject error = new JSONObject(body);
				if (error.has("error"))
					throw new ServerErrorException(error.getString("error"), error.optBoolean("finish"));
			} catch (JSONException e) {
				// Not an error object: treated like no answer.
			}
			return null;
		}
		// Only 200 answers reach the caches, so an error is never replayed from them.
		if (useSession)
			MenuActivity.sessionCache.put(key, body);
		if (keepFile)
			FileUtils.cacheObject(ctx, body, key);
		return body;
	}
}
