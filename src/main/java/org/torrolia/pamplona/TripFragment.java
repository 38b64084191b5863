/*
 * Shows one trip as a scrolling list of day headers and events, and lets the user move to other
 * screens from there. onCreateView wires the action bar and ad layout. It then either starts
 * LoadTripEventsTask or, when the static currentTrip is already filled, calls populateEventList at
 * once. The task fetches the trip JSON, builds currentTrip and the static eventList of
 * EventSection and Event items, and on success hands them to TripAdapter through
 * populateEventList. currentTrip, eventList, currentEvent and fa are static, so they outlive this
 * fragment instance. Every navigation replaces the R.id.content container with another fragment.
 */
package org.torrolia.pamplona;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.markupartist.android.widget.ActionBar;

import de.madvertise.android.sdk.MadvertiseView;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.torrolia.pamplona.domain.Event;
import org.torrolia.pamplona.domain.Location;
import org.torrolia.pamplona.domain.Trip;
import org.torrolia.pamplona.utils.EventSection;
import org.torrolia.pamplona.utils.Sectionable;
import org.torrolia.pamplona.utils.SerializeList;
import org.torrolia.pamplona.utils.ServerErrorException;
import org.torrolia.pamplona.utils.ViewUtils;

/**
 *  This Fragment shows a Trip and allows to edit it.
 *
 */
public class TripFragment extends Fragment implements AdWhirlLayout.AdWhirlInterface{

	// The request used to reload the trip after an edition
	private static final String TRIP_SAVE_REQ = "recargar_itinerario_normal";

	// The request used to load the full trip with its images
	private static final String TRIP_REQ = "itinerario_show_completo_imagenes";
	
	//The actionBar of the activity.
	private ActionBar actionBar;

	//Authentication parameters in the http calls
	protected static final String UK_ATTR = "&uk=";
	protected static final String USER_ID_ATTR = "&user_id=";
	/**
	 * Put in front of the trip id, with getSessionString appended after it. For id 7, uk "k1" and
	 * user id "42", the query becomes "&itinerario_id=7&uk=k1&user_id=42".
	 */
	private static final String TRIP_ID = "&itinerario_id=";
	
	// JSON field names for a Trip
	private static final String JSON_TRIP_ID_FIELD = "id";
	/**
	 * Every trip field is read with getString, so a missing key throws JSONException. The id is
	 * also run through Integer.parseInt.
	 */
	private static final String JSON_TRIP_NAME_FIELD = "nombre";
	private static final String JSON_TRIP_CITY_FIELD = "ciudad_id";
	private static final String JSON_TRIP_START_DATE_FIELD = "fecha_inicio";
	private static final String JSON_TRIP_START_HOUR_FIELD = "hora_inicio";
	private static final String JSON_TRIP_END_DATE_FIELD = "fecha_fin";
	private static final String JSON_TRIP_END_HOUR_FIELD = "hora_fin";

	// JSON field names for an Event
	private static final String JSON_EVENTS_FIELD = "eventos";
	/**
	 * Each element of the "eventos" array holds evento_id, fecha, hora and distancia_minutos.
	 * Outside the save path it also holds a nested "evento" object carrying the full event data.
	 */
	private static final String JSON_EVENT_FIELD = "evento";
	private static final String JSON_EVENT_ID_FIELD = "evento_id";
	private static final String JSON_EVENT_DATE_FIELD = "fecha";
	private static final String JSON_EVENT_NAME_FIELD = "nombre";
	private static final String JSON_EVENT_PREVIEW_FIELD = "imagen_evento_base64";
	private static final String JSON_EVENT_IMAGE_FIELD = "imagen_evento";
	private static final String JSON_EVENT_IMAGE_AUTOR_FIELD = "imagen_evento_autor";
	private static final String JSON_EVENT_DESCRIPTION_FIELD = "descripcion";
	private static final String JSON_EVENT_COLOR_FIELD = "color";
	private static final String JSON_EVENT_RATING_FIELD = "valoracion";
	private static final String JSON_EVENT_LOCATION_FIELD = "ubicacion";
	/**
	 * Each *_mostrar flag is read with getBoolean from the location object. When it is false, the
	 * paired value is passed to Event as null and never read.
	 */
	private static final String JSON_EVENT_WEB_BOOL = "url_mostrar";
	private static final String JSON_EVENT_WEB_FIELD = "url";
	private static final String JSON_EVENT_FIXED_PHONE_BOOL = "telefono_fijo_mostrar";
	private static final String JSON_EVENT_FIXED_PHONE_FIELD = "telefono_fijo";
	private static final String JSON_EVENT_MOBILE_PHONE_BOOL = "telefono_movil_mostrar";
	private static final String JSON_EVENT_MOBILE_PHONE_FIELD = "telefono_movil";
	private static final String JSON_EVENT_EMAIL_BOOL = "email_mostrar";
	private static final String JSON_EVENT_EMAIL_FIELD = "email";
	private static final String JSON_EVENT_MINUTES_FIELD = "distancia_minutos";
	private static final String JSON_EVENT_DESCRIPTION_AUTHOR = "descripcion_autor";
	private static final String JSON_EVENT_HOUR_FIELD = "hora";
	private static final String JSON_EVENT_DURATION_FIELD = "duracion";
	private static final String JSON_EVENT_STATE_FIELD = "estado";
	private static final String JSON_EVENT_ACTIVITY_TYPE_FILED = "tipo_actividad";
	private static final String JSON_EVENT_CALENDAR_FIELD = "calendario";
	/**
	 * Object nested inside the location; latitude, longitude and calendario are all read from it.
	 */
	private static final String JSON_EVENT_ADDRESS_FIELD = "Direccion";
	private static final String JSON_EVENT_LATITUDE_FIELD = "map_latitud";
	private static final String JSON_EVENT_LONGITUDE_FIELD = "map_longitud";

	// JSON field names for a Location
	private static final String JSON_EVENT_LOCATION_NAME_FIELD = "nombre";
	/**
	 * Same key as the event description, but read from the location object instead of the event
	 * object.
	 */
	private static final String JSON_EVENT_LOCATION_DESCRIPTION_FIELD = JSON_EVENT_DESCRIPTION_FIELD;
	private static final String JSON_EVENT_LOCATION_PREVIEW_FIELD = "foto_ubicacion_base64";
	private static final String JSON_EVENT_LOCATION_IMAGE_FIELD = "foto_ubicacion";
	private static final String JSON_EVENT_LOCATION_IMAGE_AUTHOR_FIELD = "foto_ubicacion_autor";

	//URLs of the app
	public static final String API_PATH = "/index.php/api.json";
	public static final String MAP_PATH = "/index.php/api/mapa";

	//The global path of the images
	public static final String EVENT_IMAGES_PATH = "/uploads/eventos/images/";
	public static final String LOCATION_IMAGES_PATH = "/uploads/ubicaciones/images/";
	public static final String TRIP_IMAGES_PATH = "/uploads/itinerarios/images/";

	//The currentTrip being shown on the activity
	public static Trip currentTrip = null;

	//The ArrayList of elements of the trip being shown
	static ArrayList<Sectionable> eventList = null;

	//The event selected in the list
	public static Event currentEvent = null;

	public static HashMap<String, String> sessionCache = new HashMap<String, String>();

	/**
	 * Preference keys read by getSessionString from the private AppPrefs file.
	 */
	public static final String APP_PREFERENCES_UK = "uk"; // Nombre del valor (uk)
	public static final String APP_PREFERENCES_USER_ID = "user_id"; // Nombre del valor (user_id)
	public static final String APP_PREFERENCES_AVATAR = "avatar"; // Nombre del valor (avatar)
	public static final String APP_PREFERENCES = "AppPrefs"; // Nombre de la preferencias
	//The activity holding this fragment
	public static FragmentActivity fa;

	private Context context;
	private AdWhirlLayout adWhirlLayout;
	/**
	 * Created in onPreExecute and dismissed in onPostExecute, onCancelled or the
	 * ServerErrorException handler.
	 */
	private ProgressDialog pleaseWaitDialog;
	/** App Preferences. */
	private SharedPreferences mAppSettings;
	/**
	 * Root view returned by onCreateView. The adapter and the item listener both look the ListView
	 * up inside it.
	 */
	private RelativeLayout ll;
	private LayoutInflater inflater;
	private Resources resources;
	/**
	 * Taken from the "save" argument. When true, the reload uses TRIP_SAVE_REQ and reuses the
	 * Event objects in EditTripFragment.cityEvents instead of parsing full event data.
	 */
	private boolean save = false;

	/**
	 * Expects arguments holding an int "tripId" and an optional boolean "save".
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Kept in the static fa, which later navigation and the background task use to reach the
		// fragment manager.
		fa = super.getActivity();
		
		ll = (RelativeLayout) inflater.inflate(R.layout.trip, container, false);
		context = getActivity();
		this.inflater = LayoutInflater.from(context);
		resources = getResources();
		// Must be set before getSessionString is called further down in this method.
		mAppSettings = fa.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		
		//Actionbar configuration
		actionBar = (ActionBar) ll.findViewById(R.id.actionbar);
		actionBar.setHomeAction(new MenuAction());

		// Adds Edit Trip button
		actionBar.addAction(new EditAction());
		actionBar.addAction(new OptionsMenuAction());

		// When no trip is held yet, onPostExecute sets the title once the download finishes.
		if(currentTrip!=null)actionBar.setTitle(currentTrip.getName());

		//AdWhirl configuration
		AdWhirlManager.setConfigExpireTimeout(1000*60*5L);

		adWhirlLayout = (AdWhirlLayout) ll.findViewById(R.id.multi_publi);
		adWhirlLayout.setAdWhirlInterface(this);

		// If the trip information hasn't been fetched from the web, then fetch it in a background task
		try {
			// Any exception in this block, such as missing arguments, is caught by the empty catch
			// below, and the layout is returned without a list.
			Bundle args = getArguments();
			int id = args.getInt("tripId");
			save = args.getBoolean("save", false);
			// A trip already held in currentTrip is shown without refetching, so another screen
			// must clear it to force a reload.
			if(currentTrip==null){
				if(save){

					if(MainFragment.isNetworkAvailable(context))
					{
						// Cleared before reloading after an edit, so the edit screen does not keep
						// a list from before the save.
						EditTripFragment.shownEventList = null;
						// Only params[0] and params[1] are read by doInBackground; the trailing
						// false is ignored.
						new LoadTripEventsTask().execute(TRIP_SAVE_REQ, TRIP_ID+id+getSessionString(), false);
					}else{
						
						Toast.makeText(context, R.string.no_connection, Toast.LENGTH_SHORT).show();
						
					}
				}
				else{
					if(MainFragment.isNetworkAvailable(context)){
						
						new LoadTripEventsTask().execute(TRIP_REQ, TRIP_ID+id+getSessionString(), false);
						
					}else{
						
						Toast.makeText(context, R.string.no_connection, Toast.LENGTH_SHORT).show();
						
					}

				}
			} else
				populateEventList();
		} catch (Exception e) {

		}
		return ll;
		
	}
	
	@Override 
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu, menu); 
	}
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call, onCreateOptionsMenu would not be invoked for this fragment.
		this.setHasOptionsMenu(true);
	}
	
	/**
	 * Also reached from the popup menu in OptionsMenuAction. Every case returns true, so any item,
	 * known or not, counts as handled.
	 */
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { 
		// Handle item selection 
		switch (item.getItemId()) { 
		
		case R.id.textMenuNew:
			Fragment f = new CreateTripFragment();
			fa.getSupportFragmentManager().beginTransaction().replace(R.id.content, f).commit();
			
			return true; 
			
		case R.id.textMenuProfile:
			// The profile screen opens only with a network connection; otherwise an alert is shown
			// and the screen stays.
			if(MainFragment.isNetworkAvailable(context)){
				Fragment fr = new UserFragment();
				fa.getSupportFragmentManager().beginTransaction().replace(R.id.content, fr).commit();
			}
			else{
				ViewUtils.showAlert(resources.getString(R.string.no_connection),context, false);
			}
			return true;
			
		case R.id.textAbout:
			Fragment fr = new AboutFragment();
			fa.getSupportFragmentManager().beginTransaction().replace(R.id.content, fr).commit();
			
			return true; 
			
		default: 
			return true; 
		} 
	}

	/**
	 * Creates a ListView of the trip events. Each event opens an EventFragment,
	 * each day section opens a map with the events of that day.
	 */
	private void populateEventList() {

		// Requires eventList to be filled, because TripAdapter reads it directly. A new adapter
		// and listener are attached on every call.
		final ListView listView = (ListView) ll.findViewById(R.id.trip_events);

		TripAdapter adapter = new TripAdapter();
		listView.setAdapter(adapter);

		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The header is built into row 0's own view, so click positions index eventList
				// directly.
				Sectionable elem =  eventList.get(position);

				if(position>=0){

					// A section click collects the events that follow it up to the next section.
					// For [S1, E1, E2, S2, E3], clicking position 0 maps E1 and E2.
					if(elem.isSection()){

						// Collects the events that follow the section until the next one
						List<Event> theEventList = new ArrayList<Event>();
						int i = position+1;
						while(i<eventList.size() && eventList.get(i) instanceof Event){
							theEventList.add((Event)eventList.get(i));
							i++;
						}
						
						Intent intent = new Intent(context, MyMapActivity.class);
						// The events are wrapped in SerializeList so they can travel as an intent
						// extra, together with the session query string.
						intent.putExtra("list", new SerializeList(theEventList));
						intent.putExtra("session", getSessionString() );
						startActivity(intent);

					}else{

						// Stored statically before EventFragment replaces the content.
						currentEvent = (Event) elem;

						Fragment f = new EventFragment();
						fa.getSupportFragmentManager().beginTransaction().replace(R.id.content, f).commit();

					}
				}
			}
		};
		listView.setOnItemClickListener(listener);

	}

	/**
	 * Invoked when AdWhirl can't load any ad
	 */
	public void adWhirlGeneric() {

	}

	/**
	 * Builds the authentication part of request queries from saved preferences, using the literal
	 * "Not set" for a missing value. uk "k1" and user id "42" give "&uk=k1&user_id=42".
	 */
	String getSessionString(){
		String uk = mAppSettings.getString(APP_PREFERENCES_UK, "Not set");
		String user_id = mAppSettings.getString(APP_PREFERENCES_USER_ID, "Not set");
		return UK_ATTR+uk+USER_ID_ATTR+user_id;
	}

	/**
	 * AsyncTask to download the trip in the background and notifies the view when the process is finished
	 */
	class LoadTripEventsTask extends AsyncTask<Object, Void, Boolean> {

		/**
		 * Tag used for this task's debug log lines.
		 */
		private static final String DEBUG_TAG = "TripActivity$LoadTripEventsTask";
		private boolean refreshing = false;
		/**
		 * Set when the server reports an error. cancelled() shows its message and clears
		 * currentTrip when isFinish() is true.
		 */
		private ServerErrorException exception = null;
		/**
		 * Set on a null response or unparseable JSON. cancelled() then returns to MainFragment
		 * with a toast.
		 */
		private boolean error = false;

		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog is dismissed first, whichever branch follows.
			pleaseWaitDialog.dismiss();
			if(!isCancelled()){
				Log.d(DEBUG_TAG, "Download task complete.");
				// Reads the trip name from currentTrip, which doInBackground filled.
				actionBar.setTitle(currentTrip.getName());

				populateEventList();
			}
			else{
				Log.d(DEBUG_TAG, "onPostExecute, but cancelled.");
				cancelled();
			}
		}

		/**
		 * Checks the server error before the generic error. A cancel from the dialog's back key
		 * sets neither flag, so nothing happens here, because the dialog listener has already
		 * navigated away.
		 */
		private void cancelled(){
			if(exception!=null){
				ViewUtils.showAlert(exception.getError(), context, false);
				if(exception.isFinish()) currentTrip = null;
			}else if(error){
				Fragment f = new MainFragment();
				fa.getSupportFragmentManager().beginTransaction().replace(R.id.content, f).commit();
				Toast.makeText(fa, getResources().getString(R.string.no_connection_title), Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Cancelled by the user or by the doInBackground method
		 */
		@Override
		protected void onCancelled () {
			// Error handling runs before the dialog is dismissed.
			cancelled();
			pleaseWaitDialog.dismiss();
			super.onCancelled();
		}

		/**
		 * Displays a simple dialog to notify the user the trip is being downloaded
		 */
		@Override
		protected void onPreExecute() {
			// Indeterminate and cancelable, so the back key fires the cancel listener below.
			pleaseWaitDialog = ProgressDialog.show(
					context, 
					resources.getString(R.string.wait), 
					resources.getString(R.string.wait_extended),
					true, true );

			// Keeps a touch outside the dialog from cancelling the download.
			pleaseWaitDialog.setCanceledOnTouchOutside(false);
			//Task cancellation when the user press back on the pleaseWaitDialog. 
			//The main fragment is shown instead.
			pleaseWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog) {
					Log.d(DEBUG_TAG, "onCancel -- dialog");
					// Cancels with interruption, then leaves the trip screen at once rather than
					// waiting for the task.
					LoadTripEventsTask.this.cancel(true);
					Fragment f = new MainFragment();
					fa.getSupportFragmentManager().beginTransaction().replace(R.id.content, f).commit();
				}
			});
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			try {
				String request = (String) params[0];
				// A null response is handled as a connection error in the else branch below.
				String jsonResponse = MainFragment.getJson(fa, request, (String) params[1], false, false);
				if (jsonResponse != null) {
					// We parse the trip details
					JSONObject jsonTrip = new JSONObject(jsonResponse);
					if (jsonResponse != null) {
						// Replaces currentTrip before the events are checked, so a trip without
						// events is briefly stored until cancelled() clears it.
						currentTrip = new Trip(
								Integer.parseInt(jsonTrip.getString(JSON_TRIP_ID_FIELD)),
								jsonTrip.getString(JSON_TRIP_NAME_FIELD), "ff", jsonTrip
								.getString(JSON_TRIP_CITY_FIELD), jsonTrip
								.getString(JSON_TRIP_START_DATE_FIELD), jsonTrip
								.getString(JSON_TRIP_START_HOUR_FIELD), jsonTrip
								.getString(JSON_TRIP_END_DATE_FIELD), jsonTrip
								.getString(JSON_TRIP_END_HOUR_FIELD));
					}

					// Thrown with the finish flag true, so cancelled() shows the message and
					// resets currentTrip to null.
					if (!jsonTrip.has(JSON_EVENTS_FIELD)) {
						throw new ServerErrorException(
								resources.getString(R.string.trip_wo_events),
								true);
					}
					// We parse each trip event and store them inside an ArrayList
					JSONArray jsonArray = jsonTrip.getJSONArray(JSON_EVENTS_FIELD);
					eventList = new ArrayList<Sectionable>();
					// Tracks the date of the previous event so that a section is inserted each
					// time the date changes.
					String previousDate = "";
					// Position of the event within its day, shown as the "n." prefix on each row.
					int dayPos = 1;
					for (int i = 0; i < jsonArray.length(); i++) {

						Event event = null;
						JSONObject jsonEvent = null;
						JSONObject jsonObject = jsonArray.getJSONObject(i);

						int id = Integer.parseInt(jsonObject.getString(JSON_EVENT_ID_FIELD));
						String date = jsonObject.getString(JSON_EVENT_DATE_FIELD);

						// For event dates d1, d1, d2 the list becomes [S(d1), E(1), E(2), S(d2),
						// E(1)]. Equal dates that are not adjacent start a new section each time.
						if(!previousDate.equals(date)){
							dayPos = 1;
							eventList.add(new EventSection(date));
							previousDate = date;
						}
						String minutes = jsonObject.getString(JSON_EVENT_MINUTES_FIELD);
						String startHour = jsonObject.getString(JSON_EVENT_HOUR_FIELD);

						// Edit path: takes the cached Event by id and updates only date, minutes,
						// start hour and day position. jsonEvent stays null, so the full parse
						// below is skipped.
						if(save){
							event = EditTripFragment.cityEvents.get(id);
							event.setDate(date);
							event.setMinutes(minutes);
							event.setStartHour(startHour);
							event.setDayPos(dayPos);
						}
						else{
							jsonEvent = jsonObject.getJSONObject(JSON_EVENT_FIELD);
						}

						if(jsonEvent!=null){

							JSONObject jsonLocation = jsonEvent.getJSONObject(JSON_EVENT_LOCATION_FIELD);
							JSONObject jsonAddress = jsonLocation.getJSONObject(JSON_EVENT_ADDRESS_FIELD);

							// An empty file name becomes null. Otherwise the five-argument URI
							// constructor quotes illegal characters and toASCIIString encodes
							// non-ASCII, so "café 1.jpg" ends in "caf%C3%A9%201.jpg".
							String imageUrl = jsonEvent.getString(JSON_EVENT_IMAGE_FIELD);	
							if(imageUrl.equals(""))
								imageUrl = null;
							else
								imageUrl = new URI("https",
										"www.tourplans.example", 
										EVENT_IMAGES_PATH+imageUrl, 
										null, null).toASCIIString();

							// Same rule as the event image, under the location image path.
							String locationImageUrl = jsonLocation.getString(JSON_EVENT_LOCATION_IMAGE_FIELD);	
							if(locationImageUrl.equals(""))
								locationImageUrl = null;
							else
								locationImageUrl = new URI("https",
										"www.tourplans.example", 
										LOCATION_IMAGES_PATH+locationImageUrl, 
										null, null).toASCIIString();

							// Html.fromHtml turns HTML entities in the name, image author, color
							// and activity type into plain text. The color must be a format
							// Color.parseColor accepts, because the adapter parses it.
							event = new Event(
									id,
									Html.fromHtml(jsonEvent.getString(JSON_EVENT_NAME_FIELD)).toString(),
									new Location(
											jsonAddress.getString(JSON_EVENT_LATITUDE_FIELD),
											jsonAddress.getString(JSON_EVENT_LONGITUDE_FIELD),
											jsonLocation.getString(JSON_EVENT_LOCATION_NAME_FIELD),
											jsonLocation.getString(JSON_EVENT_LOCATION_DESCRIPTION_FIELD),
											locationImageUrl, 
											jsonLocation.getString(JSON_EVENT_LOCATION_IMAGE_AUTHOR_FIELD), 
											jsonLocation.getString(JSON_EVENT_LOCATION_PREVIEW_FIELD),
											jsonLocation.getInt("id"),
											jsonLocation.getString(JSON_EVENT_DESCRIPTION_AUTHOR)
											),
											jsonEvent.getString(JSON_EVENT_PREVIEW_FIELD),
											Html.fromHtml(jsonEvent.getString(JSON_EVENT_IMAGE_AUTOR_FIELD)).toString(),
											jsonEvent.getString(JSON_EVENT_DESCRIPTION_FIELD),
											Html.fromHtml(jsonEvent.getString(JSON_EVENT_COLOR_FIELD)).toString(),
											jsonEvent.getString(JSON_EVENT_RATING_FIELD),
											imageUrl,
											jsonAddress.getString(JSON_EVENT_CALENDAR_FIELD),
											jsonLocation.getBoolean(JSON_EVENT_FIXED_PHONE_BOOL) ? jsonLocation.getString(JSON_EVENT_FIXED_PHONE_FIELD) : null,
													jsonLocation.getBoolean(JSON_EVENT_MOBILE_PHONE_BOOL) ? jsonLocation.getString(JSON_EVENT_MOBILE_PHONE_FIELD) : null,
															jsonLocation.getBoolean(JSON_EVENT_EMAIL_BOOL) ? jsonLocation.getString(JSON_EVENT_EMAIL_FIELD) : null,
																	jsonLocation.getBoolean(JSON_EVENT_WEB_BOOL) ? jsonLocation.getString(JSON_EVENT_WEB_FIELD) : null,
																			minutes,
																			date,
																			startHour,
																			jsonEvent.getString(JSON_EVENT_DURATION_FIELD),
																			Integer.parseInt(jsonEvent.getString(JSON_EVENT_STATE_FIELD)),
																			Html.fromHtml(jsonEvent.getString(JSON_EVENT_ACTIVITY_TYPE_FILED)).toString(),
																			dayPos,
																			"www.tourplans.example",
																			jsonEvent.getString(JSON_EVENT_DESCRIPTION_AUTHOR));
						}

						// Added after any section for its date, then dayPos moves on for the next
						// event of the same day.
						eventList.add(event);
						dayPos++;
					}
				} else {
					// Marks a connection failure so that cancelled() returns to MainFragment.
					error = true;
					cancel(true);
				}
			} catch (ServerErrorException e) {
				e.printStackTrace();

				// Stored so that cancelled(), run on the UI thread, can show the server's message.
				exception = e;
				pleaseWaitDialog.dismiss();
				cancel(true);
			} catch (JSONException e) {
				// Malformed JSON, or a missing key, is treated like a null response: cancelled()
				// goes back to MainFragment and shows a toast.
				e.printStackTrace();
				// Missing keys and failed getBoolean or getJSONArray calls all end up here.
				error = true;
				cancel(true);
			} catch (URISyntaxException e) {
				e.printStackTrace();
				// A URI that cannot be built stops the task with an unchecked exception rather
				// than a cancel.
				throw new RuntimeException("Unexpected failure generating the URL");
			}
			// A cancelled task sets no list, since currentTrip may still be null then.
			if (!isCancelled())
				currentTrip.setEventList(eventList);
			// onPostExecute does not read the returned value.
			return refreshing;
		}
	}

	/**
	 * Adapts the static eventList, mixing section rows and event rows. getItemId returns 0 for
	 * every row.
	 */
	public class TripAdapter extends BaseAdapter implements Filterable {
		 
		public int getCount() {
			return eventList.size();
		}
	 
		public Object getItem(int position) {
			return eventList.get(position);
		}
	 
		public long getItemId(int position) {
			return 0;
		}
	 
		/**
		 * Builds a new view for each row instead of reusing convertView, except that row 0 returns
		 * convertView once the list already has header views.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {	
			Sectionable elem =  eventList.get(position);

			View v = convertView;

			if(elem!=null){
				
				// Row 0 combines the trip header with the first section, and the cast below
				// requires element 0 to be an EventSection.
				if(position==0){
					
					final ListView listView = (ListView) ll.findViewById(R.id.trip_events);

					if(listView.getHeaderViewsCount()==0){
						
						View headerView = fa.getLayoutInflater().inflate(R.layout.trip_header, null);

						Bitmap bm = currentTrip.getImage();

						ImageView image = (ImageView) headerView.findViewById(R.id.trip_image);

						// With no trip image, the image view is hidden so the header collapses.
						if(bm==null)
							image.setVisibility(View.GONE);
						else
							image.setImageBitmap(bm);

						TextView text = (TextView) headerView.findViewById(R.id.trip_name);
						text.setText(currentTrip.getName());

						TextView startDate = (TextView)headerView.findViewById(R.id.trip_depart); 
						// Date and hour are joined with two spaces.
						startDate.setText(currentTrip.getStartDate()+"  "+currentTrip.getStartHour());
						startDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

						TextView endDate = (TextView)headerView.findViewById(R.id.trip_return); 
						endDate.setText(currentTrip.getEndDate()+"  "+currentTrip.getEndHour());
						endDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

						EventSection section = (EventSection) elem;

						View sectionView = inflater.inflate(R.layout.trip_section, null);

						TextView sectionDate = (TextView) sectionView.findViewById(R.id.trip_date_section);
						sectionDate.setText(section.getDate(context));

						//Stacks the trip header over the first section
	                    TableLayout headerTable = new TableLayout(context);
	                    
	                    TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT); 
	                		
	                		headerTable.addView(headerView,rowParams);
	                		headerTable.addView(sectionView,rowParams);
	                	v = headerTable;
						
					}
					
				}
				else if(elem.isSection()){
					
					EventSection section = (EventSection)elem;

					v = inflater.inflate(R.layout.trip_section, null);

					TextView sectionDate = (TextView) v.findViewById(R.id.trip_date_section);
					sectionDate.setText(section.getDate(context));

				}else{

					Event event = (Event)elem;

					// Every lookup below is null-checked, so a layout missing a view skips that
					// field.
					v = inflater.inflate(R.layout.trip_events_item, null);
					TextView nameText = (TextView) v.findViewById(R.id.item_tv);
					ImageView image = (ImageView) v.findViewById(R.id.item_iv);
					TextView colorStripe = (TextView) v.findViewById(R.id.color_stripe);
					TextView minuteDistance = (TextView) v.findViewById(R.id.minute_distance);
					TextView locationText = (TextView) v.findViewById(R.id.event_location);
					TextView hoursText = (TextView) v.findViewById(R.id.event_hours);
					hoursText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

					View view = v.findViewById(R.id.item_content);
					ImageView overlay = (ImageView) v.findViewById(R.id.overlay);
					if(view!=null){
						view.setBackgroundResource(R.drawable.event_press);
						overlay.setImageResource(R.drawable.overlayblanco);
					}

					if(nameText!=null) {
						// For example, "2. " followed by the event name for the second event of
						// its day.
						nameText.setText(event.getDayPos()+". "+event.getName());
					}

					if(image!=null){
						Bitmap bm = event.getPreview();

						View imageLayout = v.findViewById(R.id.event_item_image_layout);

						// Without a preview, the image block is hidden and the right margins are
						// set to zero so the text uses the full width.
						if(bm==null){
							
							imageLayout.setVisibility(View.GONE);
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)nameText.getLayoutParams();
							params.rightMargin = 0;
							params = (RelativeLayout.LayoutParams)locationText.getLayoutParams();
							params.rightMargin = 0;
							params = (RelativeLayout.LayoutParams)hoursText.getLayoutParams();
							params.rightMargin = 0;
						}
						else {
							
							// With a preview, the name, location and hours get right margins of
							// 30, 60 and 90 dp. At density 2.0 these are 60, 120 and 180 px.
							int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
									30, resources.getDisplayMetrics());
							
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)nameText.getLayoutParams();
							params.rightMargin = px;
							
							px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
									60, resources.getDisplayMetrics());
							
							params = (RelativeLayout.LayoutParams)locationText.getLayoutParams();
							params.rightMargin = px;
							
							px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
									90, resources.getDisplayMetrics());
							
							params = (RelativeLayout.LayoutParams)hoursText.getLayoutParams();
							params.rightMargin = px;
							
							
							imageLayout.setVisibility(View.VISIBLE);
							image.setImageBitmap(bm);
						}
					}
					if(colorStripe!=null){
						// Color.parseColor throws IllegalArgumentException for a string it cannot
						// parse.
						colorStripe.setBackgroundColor(Color.parseColor(event.getColor()));
					}

					if(minuteDistance!=null){
						String minutes = event.getMinutes();
						// Walking time shows only between two consecutive events of the same day.
						// It is hidden when minutes are empty, when the event is last in the list,
						// or when a section follows.
						if(minutes==null || minutes.equals("") || (eventList.size()==(position + 1)) ||event.getMinutes()==null ||
								eventList.get(position + 1).isSection()){

							minuteDistance.setVisibility(View.GONE);

						}else{

							minuteDistance.setVisibility(View.VISIBLE);
							minuteDistance.setText(resources.getString(R.string.walk_time_1)+" "+
									minutes+ " "+ resources.getString(R.string.walk_time_2));
						}
					}

					if(locationText!=null){
						locationText.setText(event.getLocation().getName());
					}

					if(hoursText!=null){
						String startHour = event.getStartHour();
						String endHour = event.getEndHour();
						// When either hour is missing, the duration is shown instead of a range
						// such as "10:00 - 11:30".
						if(startHour==null || endHour==null){
							hoursText.setText(resources.getString(R.string.duration)+" "+event.getDuration());	
						}
						else{

							hoursText.setText(startHour+" - "+endHour);

						}
					}
				}

			}
			return v;
		}
		
		@Override
		public Filter getFilter() {
			return null;
		}

		
	     }
	
	/**
	 * Uses this fragment's own manager, while the other navigation goes through fa.
	 */
	public void goBack(){
		Fragment f = new MainFragment();
		getFragmentManager().beginTransaction().replace(R.id.content, f).commit();
	}

	/**
	 * Action to go back to the main screen
	 */
	class PreviusAction implements ActionBar.Action {

		public int getDrawable() {
			return R.drawable.ic_arrow;
		}

		@Override
		public void performAction(View view) {
			// Returns to the main screen.
			goBack();
		}
	}

	/**
	 * Action to open the options menu.
	 * If Honeycomb or newer, show the menu over the ActionBar. The old one is shown otherwise.
	 *
	 */
	@SuppressLint("NewApi") class OptionsMenuAction implements ActionBar.Action {

		public int getDrawable() {
			return R.drawable.pattern;

		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void performAction(View v) {
			// The PopupMenu branch runs on API 11 and newer. Any exception while building it falls
			// back to the activity's options menu.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
				try {
					PopupMenu popupMenu  = new PopupMenu(fa, v);
					popupMenu.inflate(R.menu.menu);
					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Sends popup choices through the same handler as the classic options
							// menu.
							return TripFragment.this.onOptionsItemSelected(item);
						}
					});

					popupMenu.show();
				} catch (Exception e) {
					fa.openOptionsMenu();
				}

			}else{
				fa.openOptionsMenu();
			}
		}
	}

	/**
	 * Action to show the menu over the current activity
	 */
	class MenuAction implements ActionBar.Action {

		public int getDrawable() {

			return R.drawable.ic_menu;
		}

		@Override
		public void performAction(View view) {
			// Toggles the shared side menu: it hides the actions when they are shown and shows
			// them otherwise.
			if(MenuActivity.viewActionsContentView.isActionsShown()) {
				MenuActivity.viewActionsContentView.showContent();

			} else{

				MenuActivity.viewActionsContentView.showActions();
			}
		}
	}

	/**
	 * Action to edit the current trip
	 */
	class EditAction implements ActionBar.Action {

		public int getDrawable() {
			return R.drawable.ic_pencil;
		}

		@Override
		public void performAction(View view) {

			// No arguments are passed, so EditTripFragment must take the trip from shared state.
			Fragment f = new EditTripFragment();
			fa.getSupportFragmentManager().beginTransaction().replace(R.id.content, f).commit();

		}
	}

	/**
	 * Invoked by AdWhirl to show a Madvertise ad.
	 */
	@SuppressLint("InlinedApi")
	public void adWhirlMAdvertise() {

		// Centers a new Madvertise view inside the AdWhirl layout.
		MadvertiseView mAdView = new MadvertiseView(fa);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		adWhirlLayout.addView(mAdView, layoutParams);

		mAdView.setMadvertiseViewCallbackListener(new MadvertiseView.MadvertiseViewCallbackListener() {

			@Override
			public void onError(Exception exception) {
				// Any error moves AdWhirl to its next ad network.
				adWhirlLayout.rollover();
			}

			@Override
			public void onAdClicked() {
			}

			@Override
			public void onApplicationPause() {

			}

			@Override
			public void onApplicationResume() {


			}

			@Override
			public void onLoaded(boolean succeed, MadvertiseView adView) {
				if(succeed){

					// On success, the rollover is reset and the next rotation is scheduled. A
					// failed load rolls over like an error.
					adWhirlLayout.adWhirlManager.resetRollover();
					adWhirlLayout.rotateThreadedDelayed();
				}else{

					adWhirlLayout.rollover();
				}
			}

			@Override
			public void onIllegalHttpStatusCode(int statusCode, String message) {
				// An unexpected HTTP status also triggers a rollover.
				adWhirlLayout.rollover();
			}
		});

	}
	
}
