/*
 * Lets the user change which city events belong to the current trip, and sets each event to going,
 * criteria or not going on the server. onCreateView either shows the rows already in the static
 * shownEventList or starts LoadTripEventsTask. That task downloads every city event, records the
 * ids of the events already in the trip in tripEvents, and then calls populateEventList to attach
 * the adapter and listeners. A long-press saves the row and its position and opens a QuickAction
 * popup. The chosen action runs changeState, which sends the request and recolours that row's
 * corner triangle. Typing in the filter box replaces shownEventList through filterEvents, and the
 * OK action returns to TripFragment with a save flag.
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
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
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
import org.torrolia.pamplona.domain.Event.State;
import org.torrolia.pamplona.domain.Location;
import org.torrolia.pamplona.domain.Trip;
import org.torrolia.pamplona.utils.Sectionable;
import org.torrolia.pamplona.utils.SerializeList;
import org.torrolia.pamplona.utils.ServerErrorException;
import org.torrolia.pamplona.utils.ViewUtils;
import org.torrolia.pamplona.widget.ActionItem;
import org.torrolia.pamplona.widget.QuickAction;
import org.torrolia.pamplona.widget.SwipeDetector;

/**
 * Lets the user mark each city event as going, left to the app's criteria, or not going for the
 * current trip. The list shown is always shownEventList; the trip, the lists and the hosting activity
 * are static and shared with other fragments.
 */
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class EditTripFragment extends Fragment implements AdWhirlLayout.AdWhirlInterface {
	/* Communication */
	public static final String API_PATH = "/index.php/api.json";
	/**
	 * Path prefixes that are joined to an image file name from the response to build an https URI,
	 * as the download task does for event and location images.
	 */
	public static final String TRIP_IMAGES_PATH = "/uploads/itinerarios/images/";
	public static final String EVENT_IMAGES_PATH = "/uploads/eventos/images/";
	public static final String LOCATION_IMAGES_PATH = "/uploads/ubicaciones/images/";
	public static final String MAP_PATH = "/index.php/api/mapa";
	/**
	 * Query fragments start with '&' so they can be joined directly. For example, trip 7 gives
	 * TRIP_ID + 7 + getSessionString() = "&itinerario_id=7&uk=<code>&user_id=<id>".
	 */
	private static final String TRIP_ID = "&itinerario_id=";
	private static final String EVENT_ID = "&evento_id=";
	protected static final String USER_ID_ATTR = "&user_id=";
	protected static final String UK_ATTR = "&uk=";
	/**
	 * In this class it is only part of the sessionCache key that changeState removes after an
	 * event's state changes.
	 */
	private static final String TRIP_REQ = "itinerario_show_completo_imagenes";
	private static final String TRIP_EDIT_REQ = "editar_itinerario_completo_imagenes";
	/**
	 * Each request matches one action in changeState: GO_ACTION, CRITERIA_ACTION and
	 * DONTGO_ACTION, in that order.
	 */
	private static final String EVENT_GOING_REQ = "evento_itinerario_in";
	private static final String EVENT_CRITERIA_REQ = "evento_itinerario_criteria";
	private static final String EVENT_NOTGOING_REQ = "evento_itinerario_not";
	/* Application data */
	public static final String APP_PREFERENCES = "AppPrefs";
	/**
	 * Read by getSessionString to build the session part of every request.
	 */
	public static final String APP_PREFERENCES_USER_ID = "user_id";
	public static final String APP_PREFERENCES_UK = "uk";
	public static final String APP_PREFERENCES_AVATAR = "avatar";
	/* Responses */
	private static final String JSON_EVENT_NAME_FIELD = "nombre";
	private static final String JSON_EVENT_COLOR_FIELD = "color";
	private static final String JSON_EVENT_RATING_FIELD = "valoracion";
	private static final String JSON_EVENT_PREVIEW_FIELD = "imagen_evento_base64";
	private static final String JSON_EVENT_IMAGE_FIELD = "imagen_evento";
	private static final String JSON_EVENT_IMAGE_AUTOR_FIELD = "imagen_evento_autor";
	private static final String JSON_EVENT_DESCRIPTION_FIELD = "descripcion";
	private static final String JSON_EVENT_DESCRIPTION_AUTHOR = "descripcion_autor";
	private static final String JSON_EVENT_CALENDAR_FIELD = "calendario";
	private static final String JSON_EVENT_LOCATION_FIELD = "ubicacion";
	private static final String JSON_EVENT_LOCATION_NAME_FIELD = "nombre";
	private static final String JSON_EVENT_LOCATION_DESCRIPTION_FIELD = "descripcion";
	private static final String JSON_EVENT_FIXED_PHONE_FIELD = "telefono_fijo";
	private static final String JSON_EVENT_MOBILE_PHONE_FIELD = "telefono_movil";
	private static final String JSON_EVENT_EMAIL_FIELD = "email";
	private static final String JSON_EVENT_WEB_FIELD = "url";
	private static final String JSON_EVENT_LONGITUDE_FIELD = "map_longitud";
	private static final String JSON_EVENT_LATITUDE_FIELD = "map_latitud";
	private static final String JSON_EVENT_LOCATION_IMAGE_FIELD = "foto_ubicacion";
	private static final String JSON_EVENT_LOCATION_IMAGE_AUTHOR_FIELD = "foto_ubicacion_autor";
	private static final String JSON_EVENT_LOCATION_PREVIEW_FIELD = "foto_ubicacion_base64";
	/**
	 * When one of these flags is false, the matching contact field is passed to Event as null and
	 * is not read.
	 */
	private static final String JSON_EVENT_FIXED_PHONE_BOOL = "telefono_fijo_mostrar";
	private static final String JSON_EVENT_MOBILE_PHONE_BOOL = "telefono_movil_mostrar";
	private static final String JSON_EVENT_EMAIL_BOOL = "email_mostrar";
	private static final String JSON_EVENT_WEB_BOOL = "url_mostrar";
	private static final String JSON_EVENT_DURATION_FIELD = "duracion";
	private static final String JSON_EVENT_STATE_FIELD = "estado";
	private static final String JSON_EVENT_ACTIVITY_TYPE_FILED = "tipo_actividad";
	private static final String JSON_EVENT_ADDRESS_FIELD = "direccion";
	/** Duration of the long-press vibration **/
	protected static final long VIBRATION_DURATION = 50L;
	/**
	 * Maps an event id to its parsed Event. It is rebuilt on every successful download.
	 */
	static SparseArray<Event> cityEvents;
	/**
	 * A set of the event ids that were in the trip before editing, stored as id to id. It is null
	 * until the first download, and getView styles rows differently in that case.
	 */
	public static SparseArray<Integer> tripEvents = null;
	/**
	 * Shared response cache keyed by request name plus parameters. changeState evicts the trip
	 * entry from it.
	 */
	public static HashMap<String, String> sessionCache = new HashMap<String, String>();
	public static Trip currentTrip = null;
	public static ArrayList<Sectionable> allEventList = null;
	/**
	 * Starts empty, so the first onCreateView downloads. A filter that matches nothing also leaves
	 * it empty, and that triggers a fresh download too.
	 */
	public static ArrayList<Sectionable> shownEventList = new ArrayList<Sectionable>();
	private SharedPreferences mAppSettings;
	private static FragmentActivity activity;
	/**
	 * Taken from TripFragment when the fragment is built. The download task reads it for the
	 * trip's current event ids and then replaces it with the full city list.
	 */
	private ArrayList<Sectionable> eventList = TripFragment.eventList;
	private ProgressDialog pleaseWaitDialog;
	private Resources resources;
	private RelativeLayout rootLayout;
	private Context context;
	private ActionBar actionBar;
	private LayoutInflater inflater;
	private View longPressedRow;
	private AdWhirlLayout adWhirlLayout;
	int id;

	/**
	 * Reuses shownEventList when it already holds rows; otherwise downloads the events. If building
	 * the list throws for any reason, the download is started again as a fallback.
	 */
	public View onCreateView(LayoutInflater inflate, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored in a static field so the static goBack can reach the activity, so goBack works
		// only after a view has been created.
		activity = super.getActivity();
		rootLayout = (RelativeLayout) inflate.inflate(R.layout.edit_trip,
				container, false);

		context = getActivity();
		inflater = LayoutInflater.from(context);
		resources = getResources();
		mAppSettings = activity.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		// Must not be null: the title, every request and the back navigation all read its id or
		// name.
		currentTrip = TripFragment.currentTrip;
		actionBar = (ActionBar) rootLayout.findViewById(R.id.actionbar);
		actionBar.setHomeAction(new BackAction());
		actionBar.addAction(new OkAction());
		actionBar.setTitle(currentTrip.getName());
		actionBar.addAction(new OptionsMenuAction());

		// Ads initialization
		AdWhirlManager.setConfigExpireTimeout(1000L * 60 * 5);
		adWhirlLayout = (AdWhirlLayout) rootLayout.findViewById(R.id.multi_publi);
		adWhirlLayout.setAdWhirlInterface(this);
		// Keeps the soft keyboard hidden on entry even though the screen has a filter text box.
		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		try {
			// Without a network connection nothing is downloaded; a toast is shown and the list
			// stays empty.
			if (shownEventList.size() == 0) {
				if (MainFragment.isNetworkAvailable(context)) {
					new LoadTripEventsTask().execute(
							TRIP_EDIT_REQ,
							TRIP_ID + currentTrip.getId() + getSessionString(),
							false);
				} else {
					Toast.makeText(context, R.string.no_connection, Toast.LENGTH_SHORT).show();
				}
			} else {
				// The filter box starts empty, so the list starts unfiltered.
				shownEventList = allEventList;
				populateEventList();
			}
		} catch (Exception e) {
			new LoadTripEventsTask().execute(
					TRIP_EDIT_REQ,
					TRIP_ID + currentTrip.getId() + getSessionString(),
					false);
		}
		// Setting the text to "" fires the filter's TextWatcher, so filterEvents("") restores
		// every event. This works only once populateEventList has attached that watcher.
		Button clear = (Button) rootLayout.findViewById(R.id.clear);
		clear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((EditText) rootLayout.findViewById(R.id.event_filter)).setText("");				
			}
		});
		return rootLayout;
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu, menu);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the framework would not call onCreateOptionsMenu for this fragment.
		this.setHasOptionsMenu(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each item replaces the content fragment. Only the profile screen checks for a network
		// connection first. Every item, including an unknown one, returns true.
		switch (item.getItemId()) {
		case R.id.textMenuNew:
			Fragment fragment = new CreateTripFragment();
			activity.getSupportFragmentManager().beginTransaction()
					.replace(R.id.content, fragment).commit();
			break;
		case R.id.textMenuProfile:
			if (MainFragment.isNetworkAvailable(context)) {
				Fragment userFragment = new UserFragment();
				activity.getSupportFragmentManager().beginTransaction()
						.replace(R.id.content, userFragment).commit();
			} else {
				ViewUtils.showAlert(resources.getString(R.string.no_connection), context, false);
			}
			break;
		case R.id.textAbout:
			Fragment aboutFragment = new AboutFragment();
			activity.getSupportFragmentManager().beginTransaction()
					.replace(R.id.content, aboutFragment).commit();
			break;

		default:
			break;
		}
		return true;
	}

	/**
	 * Ids given to the popup items and compared in changeState. The items are added in go,
	 * criteria, don't-go order, so their indices 0, 1 and 2 match the setActionDrawable indices
	 * below.
	 */
	private int GO_ACTION = 1;
	private int CRITERIA_ACTION = 2;
	private int DONTGO_ACTION = 3;
	/**
	 * Position in shownEventList of the last long-pressed event. changeState reads it on its
	 * background thread.
	 */
	private int selectedEvent;

	/**
	 * Section headers open no popup. For an event, the icon of its current state is swapped for
	 * its "sel" variant before the popup is shown next to the row.
	 */
	private void showEventQuickList(final int position, QuickAction quickTrip,
			View view, ImageView image) {
		Sectionable sectionable = shownEventList.get(position);
		if (sectionable instanceof Event) {
			Event event = (Event) sectionable;
			selectedEvent = position;
			// For example, a GOING event gets gosel at index 0 and the plain criteria and dontgo
			// icons at indices 1 and 2.
			switch (event.getState()) {
			case NOTGOING:
				quickTrip.setActionDrawable(0,
						resources.getDrawable(R.drawable.go));
				quickTrip.setActionDrawable(1,
						resources.getDrawable(R.drawable.criteria));
				quickTrip.setActionDrawable(2,
						resources.getDrawable(R.drawable.dontgosel));
				break;
			case TORROLIA_CRITERIA:
				quickTrip.setActionDrawable(0,
						resources.getDrawable(R.drawable.go));
				quickTrip.setActionDrawable(1,
						resources.getDrawable(R.drawable.criteriasel));
				quickTrip.setActionDrawable(2,
						resources.getDrawable(R.drawable.dontgo));
				break;
			case GOING:
				quickTrip.setActionDrawable(0,
						resources.getDrawable(R.drawable.gosel));
				quickTrip.setActionDrawable(1,
						resources.getDrawable(R.drawable.criteria));
				quickTrip.setActionDrawable(2,
						resources.getDrawable(R.drawable.dontgo));
				break;
			default:
				break;
			}
			quickTrip.show(view);
		}
	}

	/**
	 * Wires a new adapter and new listeners over shownEventList on every call. The adapter reads
	 * shownEventList on each access, so a filter that replaces the list is picked up.
	 */
	private void populateEventList() {
		final ListView listView = (ListView) rootLayout.findViewById(R.id.trip_events);
		// A new adapter is made on every call; it reads the static shownEventList instead of
		// keeping its own copy.
		final TripAdapter adapter = new TripAdapter();
		listView.setAdapter(adapter);
		final SwipeDetector swipeDetector = new SwipeDetector();
		listView.setOnTouchListener(swipeDetector);

		// A popup with three items, one per state, shared by every long-press on this list.
		final QuickAction quickTrip = new QuickAction(context);
		quickTrip.addActionItem(new ActionItem(GO_ACTION, getResources()
				.getString(R.string.include_popup)));
		quickTrip.addActionItem(new ActionItem(CRITERIA_ACTION,
				getResources().getString(R.string.criteria_popup)));
		quickTrip.addActionItem(new ActionItem(DONTGO_ACTION, getResources()
				.getString(R.string.not_include_popup)));
		quickTrip
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

					public void onItemClick(QuickAction source, int pos,
							int actionId) throws ServerErrorException {
						// longPressedRow is the row saved by the last long-press, so the triangle that gets
						// updated belongs to that row. longPressedRow must be set before the popup can be
						// shown.
						ImageView triangle = (ImageView) longPressedRow
								.findViewById(R.id.triangle);
						new changeState(triangle, actionId).execute();
					}
				});

		// Saves the row for the popup's click handler, vibrates for VIBRATION_DURATION ms and
		// returns true to consume the long-press.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				longPressedRow = view;

				Vibrator vibrator = (Vibrator) context
						.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(VIBRATION_DURATION);
				ImageView triangle = (ImageView) view
						.findViewById(R.id.triangle);
				showEventQuickList(position, quickTrip, view, triangle);
				return true;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position >= 0) {
					Sectionable sectionable = shownEventList.get(position);
					// Tapping a header collects the Event rows that follow it until the next
					// non-Event row or the end. For example, with a header at 3, events at 4 and 5
					// and a header at 6, the map gets events 4 and 5.
					if (sectionable.isSection()) {
						// Listado de mapas
						List<Event> list = new ArrayList<Event>();
						int i = position + 1;
						while (i < shownEventList.size()
								&& shownEventList.get(i) instanceof Event) {
							list.add((Event) shownEventList.get(i++));
						}
						Intent intent = new Intent(context, MyMapActivity.class);
						// The events are wrapped in SerializeList so they can travel in the
						// Intent, and the session string goes with them.
						intent.putExtra("list", new SerializeList(list));
						intent.putExtra("session", getSessionString());
						startActivity(intent);
					} else {
						// Vamos a información de un evento
						TripFragment.currentEvent = (Event) sectionable;
						Fragment fragment = new EventFragment();
						Bundle bundle = new Bundle();
						bundle.putString("session", getSessionString());
						bundle.putBoolean("edit", true);
						fragment.setArguments(bundle);
						activity.getSupportFragmentManager()
								.beginTransaction()
								.replace(R.id.content, fragment)
								.commit();
					}
				}
			}
		});

		EditText filter = (EditText) rootLayout.findViewById(R.id.event_filter);
		// Every change to the text filters again from the full list, so deleting characters widens
		// the result.
		filter.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				adapter.filterEvents(s.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// NOTHING TO DO
			}

			public void afterTextChanged(Editable s) {
				// NOTHING TO DO
			}
		});
	}

	String getSessionString() {
		// A missing preference falls back to "Not set". With uk "abc" and user id 5 the result is
		// "&uk=abc&user_id=5", which is always added after the other parameters.
		String code = mAppSettings.getString(APP_PREFERENCES_UK, "Not set");
		String userId = mAppSettings.getString(APP_PREFERENCES_USER_ID,
				"Not set");
		return UK_ATTR + code + USER_ID_ATTR + userId;
	}

	/**
	 * Filtering goes through filterEvents, which replaces shownEventList and notifies, instead of
	 * through a Filter object.
	 */
	public class TripAdapter extends BaseAdapter implements Filterable {
		@SuppressLint("NewApi")
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// convertView is not reused; a new row is inflated on every call.
			View v = convertView;
			Sectionable sectionable = shownEventList.get(position);
			if (sectionable != null) {
				Event event = (Event) sectionable;
				v = inflater.inflate(R.layout.trip_events_item, null);
				TextView nameText = (TextView) v.findViewById(R.id.item_tv);
				ImageView previewImage = (ImageView) v.findViewById(R.id.item_iv);
				TextView colorStripe = (TextView) v.findViewById(R.id.color_stripe);
				TextView minuteDistance = (TextView) v.findViewById(R.id.minute_distance);
				TextView locationText = (TextView) v.findViewById(R.id.event_location);
				TextView hoursText = (TextView) v.findViewById(R.id.event_hours);
				ImageView triangle = (ImageView) v.findViewById(R.id.triangle);
				// Alpha 60 out of 255 dims the colour stripe of events that were not already in
				// the trip.
				int alpha = 60;
				if (colorStripe != null) {
					colorStripe.setBackgroundColor(Color.parseColor(event.getColor()));
				}
				View itemContent = v.findViewById(R.id.item_content);
				ImageView overlay = (ImageView) v.findViewById(R.id.overlay);
				if (itemContent != null) {
					// Events already in the trip (present in tripEvents) get the white overlay and
					// press background. All other events, and every event while tripEvents is
					// null, get the dimmed style. The triangle is visible in every case.
					if (tripEvents != null) {
						if (tripEvents.get(event.getId()) != null) {
							overlay.setImageResource(R.drawable.overlayblanco);
							itemContent
									.setBackgroundResource(R.drawable.event_press);
							triangle.setVisibility(View.VISIBLE);
						} else {
							itemContent
									.setBackgroundResource(R.drawable.itemselectedbg3);
							overlay.setImageResource(R.drawable.overlayselected3);
							colorStripe.getBackground().setAlpha(alpha);
							triangle.setVisibility(View.VISIBLE);
						}
					} else {
						itemContent
								.setBackgroundResource(R.drawable.itemselectedbg3);
						overlay.setImageResource(R.drawable.overlayselected3);
						colorStripe.getBackground().setAlpha(alpha);
						triangle.setVisibility(View.VISIBLE);
					}
					// Corner colour follows the state: red for NOTGOING, blue for
					// TORROLIA_CRITERIA and green for GOING. changeState uses the same mapping
					// when it recolours a row.
					switch (event.getState()) {
					case NOTGOING:
						triangle.setBackgroundResource(R.drawable.esquina_rojo);
						break;
					case TORROLIA_CRITERIA:
						triangle.setBackgroundResource(R.drawable.esquina_azul);
						break;
					case GOING:
						triangle.setBackgroundResource(R.drawable.esquina_verde);
						break;
					default:
						break;
					}
				}
				if (nameText != null) {
					// Each row title starts with the event's position number, for example "3. "
					// followed by the name.
					nameText.setText(event.getDayPos() + ". " + event.getName());
				}

				if (previewImage != null) {
					Bitmap bm = event.getPreview();
					View imageLayout = v
							.findViewById(R.id.event_item_image_layout);
					// Without a preview the image is hidden and the three text margins are set to
					// 0 so the text uses the full width. With a preview the name, location and
					// hours get right margins of 30, 60 and 90 dp, so they stagger around the
					// image.
					if (bm == null) {
						imageLayout.setVisibility(View.GONE);
						((RelativeLayout.LayoutParams) nameText.getLayoutParams()).rightMargin = 0;
						((RelativeLayout.LayoutParams) locationText.getLayoutParams()).rightMargin = 0;
						((RelativeLayout.LayoutParams) hoursText.getLayoutParams()).rightMargin = 0;
					} else {
						// Converts dp to pixels for this screen. At density 2.0, 30 dp becomes 60
						// px, which is truncated to int.
						float px = TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 30f,
								resources.getDisplayMetrics());
						((RelativeLayout.LayoutParams) nameText.getLayoutParams()).rightMargin = (int) px;
						px = TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 60f,
								resources.getDisplayMetrics());
						((RelativeLayout.LayoutParams) locationText.getLayoutParams()).rightMargin = (int) px;
						px = TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 90f,
								resources.getDisplayMetrics());
						((RelativeLayout.LayoutParams) hoursText.getLayoutParams()).rightMargin = (int) px;
						imageLayout.setVisibility(View.VISIBLE);
						previewImage.setImageBitmap(bm);
					}
				}
				if (minuteDistance != null) {
					String minutes = event.getMinutes();
					// Walking time shows only when minutes is not empty and the next row exists
					// and is not a header. On the last row, size == position + 1 stops the check
					// before get(position + 1) could go out of range.
					if (minutes != null && !minutes.equals("")
							&& shownEventList.size() != position + 1
							&& !((shownEventList.get(position + 1)).isSection())) {
						minuteDistance.setVisibility(View.VISIBLE);
						minuteDistance.setText(resources.getString(R.string.walk_time_1) + " "
								+ minutes + " " + resources.getString(R.string.walk_time_2));
					} else {
						minuteDistance.setVisibility(View.GONE);
					}
				}
				if (locationText != null) {
					locationText.setText(event.getLocation().getName());
				}
				if (hoursText != null) {
					String startHour = event.getStartHour();
					String endHour = event.getEndHour();
					// If either hour is missing, the duration is shown instead of a time range.
					if (startHour == null || endHour == null) {
						hoursText.setText(resources.getString(R.string.duration) + " "
								+ event.getDuration());
					} else {
						hoursText.setText(startHour + " - " + endHour);
					}
				}
			}

			return v;
		}

		public int getCount() {
			return shownEventList.size();
		}

		public Object getItem(int position) {
			return shownEventList.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public Filter getFilter() {
			return null;
		}
		
		/**
		 * Always searches the full list in allEventList, never the current filtered view. The
		 * match is case-insensitive on name, location name or activity type. Headers are dropped,
		 * so a filtered list has no section rows. An empty filter keeps every event. Before any
		 * download, allEventList is null and nothing changes.
		 */
		public void filterEvents(String filter) {
			if (allEventList != null) {
				ArrayList<Sectionable> filteredArray = new ArrayList<Sectionable>();
				for (Sectionable sect : allEventList) {
					if (sect instanceof Event) {
						Event e = (Event) sect;
						if (e.getName().toLowerCase().contains(filter.toLowerCase()) 
								|| e.getLocation().getName().toLowerCase().contains(filter.toLowerCase())
								|| e.getActivityType().toLowerCase().contains(filter.toLowerCase())) {
							filteredArray.add(sect);
						}
					}
				}
				shownEventList = filteredArray;
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Updates the row's corner at once, sends the state request in the background, and keeps the
	 * result in tipo. tipo is 0 on failure, or 1, 2 or 3 for the action that succeeded. A failed
	 * request puts the previous corner back.
	 */
	private class changeState extends AsyncTask<Object, Void, Void> {
		private ImageView triangulo;
		private int actionId;
		private Drawable prevBG;
		private int tipo = 0;

		public changeState(ImageView image, int aId) {
			super();
			triangulo = image;
			actionId = aId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The current background is saved before it is overwritten so that onPostExecute can
			// restore it after a failure.
			prevBG = triangulo.getBackground();
			if (actionId == GO_ACTION) {
				triangulo.setBackgroundResource(R.drawable.esquina_verde);
			} else if (actionId == CRITERIA_ACTION) {
				triangulo.setBackgroundResource(R.drawable.esquina_azul);
			} else if (actionId == DONTGO_ACTION) {
				triangulo.setBackgroundResource(R.drawable.esquina_rojo);
			}
		}

		@Override
		protected Void doInBackground(Object... params) {
			// The event's state is changed before the request and put back if the request fails.
			Event ev = (Event) shownEventList.get(selectedEvent);
			State prevState = ev.getState();
			if (actionId == GO_ACTION) {
				ev.setState(State.GOING);
				try {
					MainFragment.getJson(
							context,
							EVENT_GOING_REQ,
							TRIP_ID + currentTrip.getId() + EVENT_ID
									+ ev.getId() + getSessionString(),
							false, false);
					// tipo is set only after getJson returns without throwing, so it stays 0 when
					// a ServerErrorException is caught.
					tipo = 1;
				} catch (ServerErrorException e) {
					tipo = 0;
					e.printStackTrace();
				}
			} else if (actionId == CRITERIA_ACTION) {
				ev.setState(State.TORROLIA_CRITERIA);
				try {
					MainFragment.getJson(
							context,
							EVENT_CRITERIA_REQ,
							TRIP_ID + currentTrip.getId() + EVENT_ID
									+ ev.getId() + getSessionString(),
							false, false);
					tipo = 2;
				} catch (ServerErrorException e) {
					tipo = 0;
					e.printStackTrace();
				}
			} else if (actionId == DONTGO_ACTION) {
				ev.setState(State.NOTGOING);
				try {
					MainFragment.getJson(
							context,
							EVENT_NOTGOING_REQ,
							TRIP_ID + currentTrip.getId() + EVENT_ID
									+ ev.getId() + getSessionString(),
							false, false);
					tipo = 3;
				} catch (ServerErrorException e) {
					tipo = 0;
					e.printStackTrace();
				}
			}
			// Undoes the local state change when the request failed. ev then keeps the state shown
			// before the popup.
			if (tipo == 0)
				ev.setState(prevState);
			// Removes the cached trip response whether or not the request succeeded.
			sessionCache.remove(TRIP_REQ + TRIP_ID + currentTrip.getId() + getSessionString());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (tipo != 0) {
				switch (tipo) {
				case 1:
					triangulo.setBackgroundResource(R.drawable.esquina_verde);
					break;
				case 2:
					triangulo.setBackgroundResource(R.drawable.esquina_azul);
					break;
				case 3:
					triangulo.setBackgroundResource(R.drawable.esquina_rojo);
					break;
				}
			} else {
				// Restores the drawable that was saved in onPreExecute.
				triangulo.setBackgroundDrawable(prevBG);
			}
		}
	}

	/**
	 * params[0] is the request name and params[1] the query string. On success onPostExecute
	 * installs the new list; on cancellation cancelled() reports the problem.
	 */
	private class LoadTripEventsTask extends
			AsyncTask<Object, Void, Boolean> {

		private static final String DEBUG_TAG = "EditTripFragment$LoadTripEventsTask";
		private ServerErrorException exception = null;
		private boolean error = false;

		/**
		 * With a ServerErrorException it shows the server's message, and if that exception asks to
		 * finish it also drops currentTrip and eventList. Without one, an error flag sends the
		 * user back to TripFragment for this trip with a toast.
		 */
		private void cancelled() {
			if (exception != null) {
				ViewUtils.showAlert(exception.getError(), context, false);
				if (exception.isFinish()) {
					currentTrip = null;
					eventList = null;
				}
			} else if (error) {
				Fragment fragment = new TripFragment();
				Bundle bundle = new Bundle();
				bundle.putInt("tripId", currentTrip.getId());
				fragment.setArguments(bundle);
				activity.getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.content, fragment)
						.commit();
				Toast.makeText(activity, getResources().getString(R.string.no_connection_title), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onCancelled() {
			pleaseWaitDialog.dismiss();
			cancelled();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			pleaseWaitDialog.dismiss();
			// cancel(true) in doInBackground can still lead here. isCancelled routes that case to
			// the error handling instead of showing the list.
			if (!isCancelled()) {
				Log.d(DEBUG_TAG, "Download task complete.");
				// Both fields share the downloaded list. filterEvents builds new lists, so
				// allEventList keeps every event.
				allEventList = eventList;
				shownEventList = eventList;
				populateEventList();
			} else {
				Toast.makeText(activity, getResources().getString(R.string.no_connection_title), Toast.LENGTH_SHORT).show();
				Log.d(DEBUG_TAG, "onPostExecute, but cancelled.");
				cancelled();
			}
		}
		
		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate and cancelable with back but not by touching outside it.
			// Cancelling it stops the task and returns to TripFragment for this trip.
			pleaseWaitDialog = ProgressDialog.show(
					context,
					resources.getString(R.string.wait),
					resources.getString(R.string.wait_edit), true, true);
			pleaseWaitDialog.setCanceledOnTouchOutside(false);
			pleaseWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				    public void onCancel(DialogInterface dialog) {
				    	Log.d(DEBUG_TAG, "onCancel -- dialog");
				        LoadTripEventsTask.this.cancel(true);
						Fragment fragment = new TripFragment();
						Bundle bundle = new Bundle();
						bundle.putInt("tripId", currentTrip.getId());
						fragment.setArguments(bundle);
						activity.getSupportFragmentManager()
								.beginTransaction()
								.replace(R.id.content, fragment)
								.commit();
				    }
				});
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			try {
				String request = (String) params[0];
				String response = MainFragment.getJson(activity, request, (String) params[1], false, false);
				if (response != null) {
					JSONArray json = new JSONArray(response);
					// Both maps are replaced on every successful response before they are filled.
					cityEvents = new SparseArray<Event>();
					tripEvents = new SparseArray<Integer>();
					// Populate trip events
					for (Sectionable sectionable : eventList) {
						if (sectionable instanceof Event) {
							Event event = (Event) sectionable;
							tripEvents.put(event.getId(), event.getId());
						}
					}

					// Populate city events
					eventList = new ArrayList<Sectionable>();
					// Numbers the events from 1 in response order across the whole list. For
					// example, the third event parsed gets dayPos 3.
					int dayPos = 1;
					for (int i = 0; i < json.length(); i++) {
						Event event = null;
						JSONObject el = json.getJSONObject(i);
						int id = Integer.parseInt(el.getString("id"));

						if (el != null) {
							JSONObject jsonLocation = el
									.getJSONObject(JSON_EVENT_LOCATION_FIELD);
							JSONObject jsonAddress = jsonLocation
									.getJSONObject(JSON_EVENT_ADDRESS_FIELD);
							String image = el.getString(JSON_EVENT_IMAGE_FIELD);
							// An empty image name becomes null. Otherwise it becomes an https URI,
							// and toASCIIString percent-encodes characters such as spaces, so "a
							// b.jpg" becomes ".../a%20b.jpg".
							if (image.equals("")) {
								image = null;
							} else {
								image = new URI("https", "www.travel-app.example", 
										EVENT_IMAGES_PATH.concat(image), null, null).toASCIIString();
							}
							String locationImage = jsonLocation
									.getString(JSON_EVENT_LOCATION_IMAGE_FIELD);
							if (locationImage.equals("")) {
								locationImage = null;
							} else {
								locationImage = new URI("https", "www.travel-app.example", 
										LOCATION_IMAGES_PATH.concat(locationImage), null, null).toASCIIString();
							}

							// Html.fromHtml turns HTML markup and entities in the name and other
							// text fields into plain strings. The state is parsed from a string
							// into an int.
							event = new Event(
									id,
									Html.fromHtml(
											el.getString(JSON_EVENT_NAME_FIELD))
											.toString(),
									new Location(
											jsonAddress.getString(JSON_EVENT_LATITUDE_FIELD),
											jsonAddress.getString(JSON_EVENT_LONGITUDE_FIELD),
											jsonLocation.getString(JSON_EVENT_LOCATION_NAME_FIELD),
											jsonLocation.getString(JSON_EVENT_LOCATION_DESCRIPTION_FIELD),
											locationImage,
											jsonLocation.getString(JSON_EVENT_LOCATION_IMAGE_AUTHOR_FIELD),
											jsonLocation.getString(JSON_EVENT_LOCATION_PREVIEW_FIELD),
											jsonLocation.getInt("id"),
											Html.fromHtml(
													el.getString(JSON_EVENT_DESCRIPTION_AUTHOR))
											.toString()),
									el.getString(JSON_EVENT_PREVIEW_FIELD),
									Html.fromHtml(
											el.getString(JSON_EVENT_IMAGE_AUTOR_FIELD))
											.toString(),
									el.getString(
											JSON_EVENT_DESCRIPTION_FIELD),
									Html.fromHtml(
											el.getString(JSON_EVENT_COLOR_FIELD))
											.toString(),
									el.getString(JSON_EVENT_RATING_FIELD), 
									image,
									jsonAddress.getString(JSON_EVENT_CALENDAR_FIELD),
									jsonLocation.getBoolean(JSON_EVENT_FIXED_PHONE_BOOL) ? jsonLocation
											.getString(JSON_EVENT_FIXED_PHONE_FIELD)
											: null,
									jsonLocation.getBoolean(JSON_EVENT_MOBILE_PHONE_BOOL) ? jsonLocation
											.getString(JSON_EVENT_MOBILE_PHONE_FIELD)
											: null,
									jsonLocation.getBoolean(JSON_EVENT_EMAIL_BOOL) ? jsonLocation
											.getString(JSON_EVENT_EMAIL_FIELD)
											: null, jsonLocation
											.getBoolean(JSON_EVENT_WEB_BOOL) ? jsonLocation
											.getString(JSON_EVENT_WEB_FIELD)
											: null,
									null,
									null,
									null,
									el.getString(JSON_EVENT_DURATION_FIELD),
									Integer.parseInt(el
											.getString(JSON_EVENT_STATE_FIELD)),
									Html.fromHtml(
											el.getString(JSON_EVENT_ACTIVITY_TYPE_FILED))
											.toString(), dayPos++,
									"www.travel-app.example", Html.fromHtml(
											el.getString(JSON_EVENT_DESCRIPTION_AUTHOR))
											.toString());
						}
						// Each event goes both into the ordered list that the adapter shows and
						// into the id map.
						eventList.add(event);
						cityEvents.put(event.getId(), event);
					}
				} else {
					// A null response counts as an error: the flag makes cancelled() return to the
					// trip view.
					error = true;
					cancel(true);
				}
			} catch (ServerErrorException e) {
				// A server error keeps the exception so cancelled() can show its message and check
				// isFinish.
				e.printStackTrace();
				this.exception = e;
				pleaseWaitDialog.dismiss();
				cancel(true);
			} catch (JSONException e) {
				e.printStackTrace();
				// A parse failure is treated like a null response: cancelled() returns to the
				// trip view.
				error = true;
				cancel(true);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			// Runs after the try block on every path and hands the trip whatever eventList holds
			// at that point.
			currentTrip.setEventList(eventList);
			return false;
		}
	}

	/**
	 * On API levels above GINGERBREAD_MR1 it shows a PopupMenu anchored to the button and passes
	 * clicks to onOptionsItemSelected. On older devices, or if building the popup throws, it opens
	 * the activity's options menu instead.
	 */
	class OptionsMenuAction implements ActionBar.Action {
		@Override
		public int getDrawable() {
			return R.drawable.pattern;
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void performAction(View anchor) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				try {
					PopupMenu popupMenu = new PopupMenu(activity, anchor);
					popupMenu.inflate(R.menu.menu);
					popupMenu
							.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

								@Override
								public boolean onMenuItemClick(
										MenuItem item) {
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

	class BackAction implements ActionBar.Action {

		@Override
		public int getDrawable() {
			return R.drawable.ic_menu;
		}

		@Override
		public void performAction(View view) {
			// Switches MenuActivity's shared view between its actions panel and its content.
			if (MenuActivity.viewActionsContentView.isActionsShown()) {
				MenuActivity.viewActionsContentView.showContent();
			} else {
				MenuActivity.viewActionsContentView.showActions();
			}
		}

	}

	class OkAction implements ActionBar.Action {

		@Override
		public int getDrawable() {
			return R.drawable.ic_check;
		}

		@Override
		public void performAction(View view) {
			// Clears TripFragment's trip so that it loads again. The bundle still reads this
			// class's own static currentTrip, which this line does not clear.
			if (MainFragment.isNetworkAvailable(context)) {
				TripFragment.currentTrip = null;
				Fragment fragment = new TripFragment();
				Bundle bundle = new Bundle();
				bundle.putInt("tripId", currentTrip.getId());
				bundle.putBoolean("save", true);
				fragment.setArguments(bundle);
				activity.getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.content, fragment)
						.commit();
			} else {
				Toast.makeText(context, R.string.no_connection, Toast.LENGTH_SHORT).show();
			}

		}

	}

	public void adWhirlMAdvertise() {
		// Adds a MadvertiseView centred in the ad layout. A successful load resets the rollover
		// and schedules the next rotation; a failed load, an error or a bad HTTP status rolls over
		// to the next network.
		final MadvertiseView madvertiseView = new MadvertiseView(activity);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		adWhirlLayout.addView(madvertiseView, params);

		madvertiseView
				.setMadvertiseViewCallbackListener(new MadvertiseView.MadvertiseViewCallbackListener() {

					@Override
					public void onLoaded(boolean succeeded, MadvertiseView loadedView) {
						if (succeeded) {
							adWhirlLayout.adWhirlManager.resetRollover();
							adWhirlLayout.rotateThreadedDelayed();
						} else {
							adWhirlLayout.rollover();
						}
					}

					@Override
					public void onError(Exception exception) {
						adWhirlLayout.rollover();
					}

					@Override
					public void onIllegalHttpStatusCode(int statusCode,
							String reason) {
						adWhirlLayout.rollover();
					}

					@Override
					public void onAdClicked() {

					}

					@Override
					public void onApplicationResume() {

					}

					@Override
					public void onApplicationPause() {

					}
				});
	}

	@Override
	public void adWhirlGeneric() {

	}

	/**
	 * Reads the trip id from TripFragment.currentTrip rather than this class's field, and uses the
	 * static activity, so both must be set before this is called.
	 */
	public static void goBack() {
		Fragment fragment = new TripFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("tripId", TripFragment.currentTrip.getId());
		fragment.setArguments(bundle);
		activity.getSupportFragmentManager().beginTransaction()
				.replace(R.id.content, fragment).commit();
	}
	
	/**
	 * A static entry point that simply returns to the trip screen through goBack.
	 */
	public static void onBackPressed() {
		goBack();
	}
}
