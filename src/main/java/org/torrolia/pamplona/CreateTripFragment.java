/*
 * Runs the trip-creation screen: it builds a form of date and time buttons and a trip-type
 * spinner, lets picker dialogs write values back into those buttons, and then sends the trip to
 * the server. The date buttons start at today and the time buttons at 10:00 and 22:00. The two
 * picker dialogs are shared, and they find their target button through lastDateButton and
 * lastHourButton, which the click listeners set just before showing a dialog. Saving checks the
 * network, validates the button texts and the date range, then runs CreateTask. CreateTask posts a
 * query built from the button texts and the stored session values through MainFragment.getJson,
 * and on a non-null response swaps the content for a refreshed MainFragment. The action-bar
 * buttons toggle MenuActivity's side panel or open a popup whose clicks go through
 * onOptionsItemSelected.
 */
package org.torrolia.pamplona;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.torrolia.pamplona.type.TripType;
import org.torrolia.pamplona.utils.Functions;
import org.torrolia.pamplona.utils.ServerErrorException;
import org.torrolia.pamplona.utils.ViewUtils;

@SuppressLint("ValidFragment")
public class CreateTripFragment extends Fragment {
	/**
	 * Request name handed to MainFragment.getJson; the field prefixes below each start with "&" so
	 * they concatenate straight into one query string.
	 */
	private static final String CREATE_REQ = "crear_itinerario"; 
	private static final String NAME_FIELD = "&nombre=";
	private static final String CITY_FIELD = "&ciudad_id=";
	private static final String TYPE_FIELD = "&tipo_viaje_id=";
	/**
	 * Dates go out exactly as the buttons show them (dd/MM/yyyy) and times as HH:mm.
	 */
	private static final String DEPARTURE_FIELD = "&fecha_inicio=";
	private static final String DEPARTUREH_FIELD = "&hora_inicio=";
	private static final String RETURN_FIELD = "&fecha_fin=";
	private static final String RETURNH_FIELD = "&hora_fin=";

	private Spinner type;
	private Button departureDate, returnDate, departureHDate, returnHDate;
	/**
	 * Last server response stored by CreateTask.onPostExecute; being static, it outlives this
	 * fragment instance.
	 */
	public static String json = null;
	private String sessionString;

	/**
	 * Button whose date dialog was opened most recently; DatePickerFragment both reads its start
	 * value from it and writes the picked date back to it, so it must be set before the dialog is
	 * shown.
	 */
	private Button lastDateButton;
	/**
	 * Same role as lastDateButton for the two time buttons and TimePickerFragment.
	 */
	private Button lastHourButton;
	private FragmentActivity activity;
	private static RelativeLayout rootLayout;
	private SharedPreferences mAppSettings;
	/**
	 * Shown in CreateTask.onPreExecute and dismissed in either onPostExecute or onCancelled.
	 */
	ProgressDialog pleaseWaitDialog;
	public static final String APP_PREFERENCES = "AppPrefs";
	public static final String APP_PREFERENCES_UK = "uk";
	public static final String APP_PREFERENCES_USER_ID = "user_id";
	public static final String APP_PREFERENCES_AVATAR = "avatar";
	public static final String SESSION_STRING = "session_string";

	/**
	 * Prefixes used by getSessionString to append the stored uk and user_id values to every
	 * request.
	 */
	protected static final String UK_ATTR = "&uk=";
	protected static final String USER_ID_ATTR = "&user_id=";
	private String[] arrayCities;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		activity = super.getActivity();
		rootLayout = (RelativeLayout) inflater.inflate(R.layout.create_trip, container, false);	

		// Keeps the soft keyboard hidden on entry, since the form uses only buttons and a spinner.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mAppSettings = getActivity().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		// Read once per view creation, so later preference changes reach requests only after the
		// view is rebuilt.
		sessionString = getSessionString();

		ActionBar actionBar = (ActionBar) rootLayout.findViewById(R.id.actionbar);
		actionBar.setHomeAction(new BackAction());
		actionBar.setTitle(getResources().getString(R.string.create_trip));
		actionBar.addAction(new OptionsMenuAction());

		departureDate = (Button)rootLayout.findViewById(R.id.trip_departure);
		// Today's date in dd/MM/yyyy, the format the picker and submitTrip parse back by splitting
		// on "/"; for example, "05/03/2024" gives day 5, month 3, year 2024.
		departureDate.setText(DateFormat.format("dd/MM/yyyy", Calendar.getInstance()));
		returnDate = (Button)rootLayout.findViewById(R.id.trip_return);
		returnDate.setText(DateFormat.format("dd/MM/yyyy", Calendar.getInstance()));		
		departureHDate = (Button)rootLayout.findViewById(R.id.trip_hdeparture);
		// HH:mm text that TimePickerFragment and submitTrip split on ":".
		departureHDate.setText("10:00");		
		returnHDate = (Button)rootLayout.findViewById(R.id.trip_hreturn);
		returnHDate.setText("22:00");
		arrayCities = org.torrolia.pamplona.utils.Cache.getAllCities(activity);	
		// Sorts the cached array in place, ignoring case.
		Arrays.sort(arrayCities, String.CASE_INSENSITIVE_ORDER);	
		
		type = (Spinner)rootLayout.findViewById(R.id.trip_type);		
		final TripType[] tripTypes = org.torrolia.pamplona.utils.Cache.getAllTypes(activity);
		
		ArrayAdapter<TripType> typeAdapter = new ArrayAdapter<TripType>(activity, android.R.layout.simple_spinner_item, tripTypes);
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		type.setAdapter(typeAdapter);
		

		// Both time buttons open the same dialog class; recording the tapped button is what routes
		// onTimeSet's result to the right one.
		departureHDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lastHourButton = (Button)v;
				DialogFragment newFragment = new TimePickerFragment();
				newFragment.show(activity.getSupportFragmentManager(), "timePicker");
			}}	);

		returnHDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lastHourButton = (Button)v;
				DialogFragment newFragment = new TimePickerFragment();
				newFragment.show(activity.getSupportFragmentManager(), "timePicker");
			}}	);

		// Date buttons follow the same pattern, routing DatePickerFragment's result through
		// lastDateButton.
		departureDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lastDateButton = (Button)v;
				DialogFragment newFragment = new DatePickerFragment();
				newFragment.show(activity.getSupportFragmentManager(), "datePicker");
			}});

		returnDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lastDateButton = (Button)v;
				DialogFragment newFragment = new DatePickerFragment();
				newFragment.show(activity.getSupportFragmentManager(), "datePicker");
			}});
		
		TextView saveText = (TextView)rootLayout.findViewById(R.id.create_trip2);
		saveText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Connectivity is checked before any field validation, so offline the user only
				// sees the toast.
				if(isNetworkAvailable(activity)) {
					submitTrip();
				} else {
					Toast.makeText(activity, getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
				}
			}
		});

		return rootLayout;
	}

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Same menu resource as the popup in OptionsMenuAction, so both paths lead to
        // onOptionsItemSelected.
        inflater.inflate(R.menu.menu_about_back, menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // invoked.
        setHasOptionsMenu(true);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.textAbout:
			activity.getSupportFragmentManager().beginTransaction().replace(R.id.content, new AboutFragment()).commit();
			break;
		case R.id.textBack:
			// With an empty trip list there is no list to go back to, so the whole activity
			// finishes instead.
			if(!MainFragment.tripList.isEmpty()) {
				activity.getSupportFragmentManager().beginTransaction().replace(R.id.content, new MainFragment()).commit();
			} else
				activity.finish();
			break;
		default:
			break;
		}
		return false;
	}
	
	public static boolean isNetworkAvailable(Context context) {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // No active network gives null and so false; a connection that is still being set up
	    // counts as available.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}
	
	/**
	 * Inner, non-static class so it can reach lastDateButton and returnDate on the enclosing
	 * fragment.
	 */
	@SuppressLint("ValidFragment")
	public class DatePickerFragment extends DialogFragment 
	implements DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			
			// Parses the tapped button's dd/MM/yyyy text; DatePickerDialog wants a zero-based
			// month, so "15/08/2023" opens at year 2023, month 7, day 15.
			String[] parts = lastDateButton.getText().toString().split("/");
			int day = Integer.parseInt(parts[0]);
			int month = Integer.parseInt(parts[1]);
			int year = Integer.parseInt(parts[2]);

			return new DatePickerDialog(getActivity(), this, year, month-1, day);
		}

		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Pads to two digits, so day 3 becomes "03".
			DecimalFormat df = new DecimalFormat("00");
			
			// The return text is read before the picked date is written back, so when the
			// return button was the one picked, this holds its old value.
			String currentDate = returnDate.getText().toString();

			// Converts the zero-based month back, for example day 3, month 5, year 2024 gives
			// "03/06/2024".
			lastDateButton.setText(df.format(day)+"/"+df.format(month+1)+"/"+year);

			// Validación entre fechas
			
			String[] parts = currentDate.split("/");
			int actDay = Integer.parseInt(parts[0]);
			int actMonth = Integer.parseInt(parts[1]) - 1;
			int actYear = Integer.parseInt(parts[2]);
			
			Calendar returnCal = Calendar.getInstance();
		    returnCal.set(actYear, actMonth, actDay);
		    
		    Calendar picked = Calendar.getInstance();
		    picked.set(year, month, day);
		    
			// If returnCal (the return read above) is not later than picked (the same day counts),
			// the return date is set to the picked date. Both calendars keep the current time of
			// day from getInstance, so only the date part decides.
			if(!(returnCal.after(picked))) {
				// Example: the return shows 10/06/2024 and 12/06/2024 is picked for departure; 10
				// June is not after 12 June, so the return also becomes 12/06/2024.
				returnDate.setText(df.format(day)+"/"+df.format(month+1)+"/"+year);
			}

		}
	}

	public class TimePickerFragment extends DialogFragment 
	implements TimePickerDialog.OnTimeSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// The 24-hour flag only changes how the dialog looks; onTimeSet still receives
			// hourOfDay in 0–23.
			String[] parts = lastHourButton.getText().toString().split(":");
			int hour = Integer.parseInt(parts[0]);
			int minute = Integer.parseInt(parts[1]);

			return new TimePickerDialog(getActivity(), this, hour, minute, 
					DateFormat.is24HourFormat(getActivity()));
		}

		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			DecimalFormat df = new DecimalFormat("00");
			// For example, 9 and 5 give "09:05".
			lastHourButton.setText(df.format(hourOfDay)+":"+df.format(minute));
		}
	}
	
	/**
	 * Validates the form on the UI thread and starts CreateTask only when departure is strictly
	 * before return and Functions.daysBetween reports fewer than 14 days; otherwise it shows an
	 * alert or a toast.
	 */
	public void submitTrip() {
		// A button that still shows its placeholder resource text counts as unset, and so does a
		// trip type when none could be loaded.
		if(type.getSelectedItem() == null || departureDate.getText().equals(getResources().getString(R.string.trip_depart)) ||
				departureHDate.getText().equals(getResources().getString(R.string.trip_hdepart)) ||
				returnDate.getText().equals(getResources().getString(R.string.trip_return)) ||
				returnHDate.getText().equals(getResources().getString(R.string.trip_hreturn))) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					ViewUtils.showAlert(getResources().getString(R.string.fileds_required), activity, false);
				}
			});
		} else {
			String[] dep = departureDate.getText().toString().split("/");
			String[] deph = departureHDate.getText().toString().split(":");
			String[] ret = returnDate.getText().toString().split("/");
			String[] reth = returnHDate.getText().toString().split(":");
			// Date months are zero-based
			Date departure = new Date(Integer.parseInt(dep[2]), Integer.parseInt(dep[1]) - 1, Integer.parseInt(dep[0]), 
					Integer.parseInt(deph[0]), Integer.parseInt(deph[1]));
			Date returnTime = new Date(Integer.parseInt(ret[2]), Integer.parseInt(ret[1]) - 1, Integer.parseInt(ret[0]),
					Integer.parseInt(reth[0]), Integer.parseInt(reth[1]));
			// Equal departure and return instants fail this test and get the date-error alert.
			if(departure.compareTo(returnTime) < 0) {
				if (Functions.daysBetween(departure, returnTime) < 14) {
					new CreateTask().execute((Void) null);
				} else {
					Toast.makeText(activity, getResources().getString(R.string.top_days), Toast.LENGTH_SHORT).show();
				}
			} else {
				ViewUtils.showAlert(getResources().getString(R.string.date_error), activity, false);
			}
			
		}
	} 

	/**
	 * Sends the trip on a worker thread; on a null response or a ServerErrorException it cancels
	 * itself, so onCancelled reports the failure instead of onPostExecute.
	 */
	private class CreateTask extends AsyncTask<Void, Void, String> {

		/**
		 * These two flags record which failure happened; onCancelled reads them on the UI thread
		 * to pick an alert or a toast.
		 */
		private ServerErrorException exception = null;
		private boolean error = false;

		@Override
		protected void onCancelled() {
			pleaseWaitDialog.dismiss();
			if (exception != null) {
				ViewUtils.showAlert(exception.getError(), activity, false);
			} else if (error) {
				Toast.makeText(activity, getResources().getString(R.string.no_connection_title), Toast.LENGTH_SHORT).show();
			}
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			pleaseWaitDialog.dismiss();
			// Guards the success path, though a cancelled task is normally routed to onCancelled
			// rather than here.
			if (!this.isCancelled()) {
				json = result;
				if (json != null) {
					// Clears the shared current trip and its cached event list so other screens
					// don't keep showing data from before the new trip.
					if (TripFragment.currentTrip != null) {
						TripFragment.currentTrip = null;
						EditTripFragment.shownEventList = null;
					}
					Fragment f = new MainFragment();
					Bundle bundle = new Bundle();
					// Asks the new MainFragment to reload its trip list.
					bundle.putBoolean("refresh", true);
					f.setArguments(bundle);
					activity.getSupportFragmentManager().beginTransaction().replace(R.id.content, f).commit();
				}
				// Set whenever the task wasn't cancelled, even if the response was null.
				activity.setResult(R.id.create_trip_activity);
			} else {
				if(exception != null) {
					ViewUtils.showAlert(exception.getError(), activity, false);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// Indeterminate and not cancelable, so the user can't dismiss it while the request
			// runs.
			pleaseWaitDialog = ProgressDialog.show(activity, 
					getResources().getString(R.string.wait),
					getResources().getString(R.string.wait_create), true /* Indeterminate */, false);
			pleaseWaitDialog.setCanceledOnTouchOutside(false);
			InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Needs getView() to be non-null, which holds while the fragment's view is attached.
			mgr.hideSoftInputFromWindow(getView().getWindowToken(),0);
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				String cityStr = "36"; //Pamplona
				String nameStr = activity.getString(R.string.trip_to) + " " + "Pamplona";
				// Produces, for example, "&nombre=<trip_to text>
				// Pamplona&ciudad_id=36&tipo_viaje_id=<id>&fecha_inicio=05/03/2024&hora_inicio=10:00&fecha_fin=05/03/2024&hora_fin=22:00&uk=..&user_id=..".
				String reqParams = NAME_FIELD + nameStr + CITY_FIELD + cityStr +
						TYPE_FIELD + org.torrolia.pamplona.utils.Cache.getTypeId((TripType)type.getSelectedItem(), activity) +
						DEPARTURE_FIELD + departureDate.getText().toString() + DEPARTUREH_FIELD +
						departureHDate.getText().toString() + RETURN_FIELD + 
						returnDate.getText().toString() + RETURNH_FIELD +
						returnHDate.getText().toString() + sessionString;
				// A null response is treated as a connection failure and flagged through error.
				String response = MainFragment.getJson(activity, CREATE_REQ, reqParams, false, false);
				if (response != null) {          
					return response;
				} else {
					error = true;
					// Cancelling here makes the null returned below go to onCancelled, not
					// onPostExecute.
					this.cancel(true);
				}
			} catch (ServerErrorException e) {
				e.printStackTrace();
				exception = e;
				this.cancel(true);
			}

			return null;
		}
	}
	
	String getSessionString() {
		// When the preference is missing, the literal "Not set" is what gets sent.
		String uk = mAppSettings.getString(APP_PREFERENCES_UK, "Not set");
		String userId = mAppSettings.getString(APP_PREFERENCES_USER_ID, "Not set");
		return UK_ATTR + uk + USER_ID_ATTR + userId;
	}
	
	/**
	 * Home action that toggles MenuActivity's shared side panel between its actions and its
	 * content.
	 */
	class BackAction implements ActionBar.Action {

		@Override
		public int getDrawable() {
			return R.drawable.ic_menu;
		}

		@Override
		public void performAction(View view) {	    	
			if (MenuActivity.viewActionsContentView.isActionsShown()) {
				MenuActivity.viewActionsContentView.showContent();
			}
			else {
				MenuActivity.viewActionsContentView.showActions();   
			}
		}
	}
	
	@SuppressLint("NewApi")
	class OptionsMenuAction implements ActionBar.Action {

		@Override
		public int getDrawable() {
			return R.drawable.pattern;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void performAction(View v) {

			// PopupMenu needs API 11 or later; on older devices, or if building the popup throws,
			// the activity's own options menu opens instead, filled by onCreateOptionsMenu.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				try {
					PopupMenu popupMenu = new PopupMenu(activity, v);

					popupMenu.inflate(R.menu.menu_about_back);

					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							return onOptionsItemSelected(item);
						}
					});

					popupMenu.show();
				} catch (Exception e) {
					activity.openOptionsMenu();
				}
			}
			else {
				activity.openOptionsMenu();
			}
		}
	}
}
