/*
 * Shows one trip event's details, taken from TripFragment.currentEvent, and lets the user rate,
 * share, report, contact or map it. onCreateView fills the inflated layout and wires the action
 * bar actions and the rating bar. If the event is missing or any step of filling it in throws, it
 * swaps in MainFragment instead. Navigation replaces the fragment in R.id.content through a static
 * activity reference and a static edit flag, which goBack reads to choose between EditTripFragment
 * and TripFragment. RateTask sends ratings to the server and changes the shared event's rating
 * only after the request returns without error.
 */
package org.torrolia.pamplona;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.markupartist.android.widget.ActionBar;

import de.madvertise.android.sdk.MadvertiseView;

import java.util.ArrayList;

import org.torrolia.pamplona.domain.Event;
import org.torrolia.pamplona.domain.Location;
import org.torrolia.pamplona.utils.Functions;
import org.torrolia.pamplona.utils.ServerErrorException;
import org.torrolia.pamplona.utils.ViewUtils;

/**
 * Serves as the AdWhirlInterface of its own ad layout, so the ad callbacks below act on
 * adWhirlLayout.
 */
public class EventFragment extends Fragment implements AdWhirlLayout.AdWhirlInterface {

	/**
	 * Each query fragment starts with & because it is appended after other parameters;
	 * getSessionString joins these two with the stored values.
	 */
	protected static final String UK_ATTR = "&uk=";
	protected static final String USER_ID_ATTR = "&user_id=";
	/**
	 * Name of the shared preferences file and the keys in it that getSessionString reads.
	 */
	public static final String APP_PREFERENCES_UK = "uk";
	public static final String APP_PREFERENCES_USER_ID = "user_id";
	public static final String APP_PREFERENCES = "AppPrefs";
	public static final String APP_PREFERENCES_AVATAR = "avatar";
	public static final String SESSION = "session";
	/**
	 * Request name and parameter prefixes that RateTask joins into the rating call.
	 */
	private static final String RATE_REQ = "valorar_evento";
	private static final String EVENT_ID = "&evento_id=";
	private static final String RATING = "&valoracion=";

	private static final String TAG = "EventActivity";


	AdWhirlLayout adWhirlLayout;
	/**
	 * Static, so it is shared by every EventFragment instance; onCreateView sets it from the
	 * arguments and the static goBack reads it.
	 */
	static boolean edit = false;
	/**
	 * Rebuilt each time the context menu is created, because its entries depend on which contact
	 * fields the event has.
	 */
	private ArrayList<String> eventMenuItems;
	private Context context;
	private Resources resources;
	private Event event;

	private SharedPreferences mAppSettings;
	/**
	 * Built once per onCreateView, so a preference changed later is only seen after the view is
	 * created again.
	 */
	private String sessionString;

	private Dialog rateDialog;
	
	private RelativeLayout layout;
	
	/**
	 * Static so that the static goBack can reach the fragment manager; it holds whichever activity
	 * last created this view.
	 */
	private static FragmentActivity activity;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
    	activity = super.getActivity();
		
        layout = (RelativeLayout)inflater.inflate(R.layout.event, container, false);
        
		context = getActivity();
		resources = getResources();
		
		// getArguments returns null when no arguments were set, so getBoolean throws
		// NullPointerException and the catch treats the screen as not in edit mode.
		try {
			Bundle b = getArguments();
			edit = b.getBoolean("edit", false);
		}
		catch (Exception e) {
			edit = false;
		}
		
		// Created here but only dismissed, after a successful rating, in RateTask.onPostExecute.
		rateDialog = new Dialog(activity);


		mAppSettings = getActivity().getSharedPreferences(APP_PREFERENCES,
				Context.MODE_PRIVATE);
		sessionString = getSessionString();

		// Actions are added left to right in this order: back, share, then options.
		final ActionBar actionBar = (ActionBar) layout.findViewById(R.id.actionbar);
        
        actionBar.setHomeAction(new MenuAction());

        actionBar.setTitle(getResources().getString(R.string.event_title));
        
        actionBar.addAction(new BackAction());
        
		
		actionBar.addAction(new ShareAction());
		
		actionBar.addAction(new OptionsAction());
		
		try {
			// If currentEvent is null, calling equals on it throws NullPointerException, which the
			// outer catch turns into a switch to MainFragment.
			if (!TripFragment.currentEvent.equals(null)) {
	
				event = TripFragment.currentEvent;
				
				registerForContextMenu(layout);
	
				// 1000 * 60 * 5 = 300000 ms, so the ad configuration expires after five minutes.
				AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
	
				adWhirlLayout = (AdWhirlLayout) layout.findViewById(R.id.multi_publi);
				adWhirlLayout.setAdWhirlInterface(this);
	
	
				TextView name = (TextView) layout.findViewById(R.id.event_title);
				name.setText(event.getName());
	
				TextView activityType = (TextView) layout
						.findViewById(R.id.activity_type);
				activityType.setVisibility(View.VISIBLE);
				activityType.setText(event.getActivityType());
	
				TextView descAuthor = (TextView) layout
						.findViewById(R.id.event_description_author);
				// The server can send the text "null" for a missing author, and that value is left
				// out. A real null would throw here and lead to the MainFragment fallback.
				if (!(event.getDescriptionAuthor().equals("null")))
					descAuthor.setText(event.getDescriptionAuthor());
	
				// parseColor throws IllegalArgumentException on a malformed colour string, which
				// also ends in the MainFragment fallback.
				activityType.setTextColor(Color.parseColor(event.getColor()));
	
				WebView eventCalendar = (WebView) layout
						.findViewById(R.id.event_calendar);
				eventCalendar.getSettings().setDefaultTextEncodingName("utf-8");
				eventCalendar.loadData(event.getCalendar(),
						"text/html; charset=UTF-8", null);
	
				TextView eventDuration = (TextView) layout
						.findViewById(R.id.event_duration);
				// This has its own catch, so a failure here leaves the duration blank while the
				// rest of the screen still fills in.
				try {
					eventDuration.setText(getResources().getString(R.string.duration)
							+ " " + event.getDuration());
				} catch (Exception e) {
					System.out.println("Null duration");
				}
	
				WebView eventDesc = (WebView) layout.findViewById(R.id.event_description);
				eventDesc.getSettings().setDefaultTextEncodingName("utf-8");
				eventDesc.loadData(event.getDescription(), "text/html; charset=UTF-8",
						null);
	
				event.loadImage(layout.findViewById(R.id.image_layout));
	
				TextView author = (TextView) layout.findViewById(R.id.image_author);
				author.setText(event.getImageAuthor());
	
	
				Button locationLink = (Button) layout
						.findViewById(R.id.location_link);
				locationLink.setText(getResources().getString(R.string.view_ubic)
						+ " " + event.getLocation().getName());
				// Opens the location screen in place of this one and passes edit=true only in edit
				// mode, so edit mode carries on to the next screen.
				locationLink.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
	            		Fragment fragment = new LocationFragment();
	            		
	            		if (edit) {
							Bundle bundle = new Bundle();
							bundle.putBoolean("edit", true);
							fragment.setArguments(bundle);
						}
					    	
						activity.getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
					}
				});
	
				RatingBar rating = (RatingBar) layout.findViewById(R.id.rating);
				rating.setRating(TripFragment.currentEvent.getRating());
				// Whole-star steps match the int cast when the rating is sent, so 3.0 stars is
				// sent as 3.
				rating.setStepSize(1);
				rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
					@Override
					public void onRatingChanged(RatingBar ratingBar, float rating,
							boolean fromUser) {
						// Calls to setRating made in code report fromUser false. The reset below
						// therefore does not start another request.
						if (fromUser) {
							if (MainFragment.isNetworkAvailable(context)) {
								new RateTask().execute((int) rating);
							} else {
								Toast.makeText(
										context,
										resources.getString(R.string.no_connection),
										Toast.LENGTH_SHORT).show();
								// Offline, the bar goes back to the stored rating, so it never
								// shows a value the server never received.
								ratingBar.setRating(TripFragment.currentEvent
										.getRating());
							}
						}
					}
				});
	
			}
		}
		catch (Exception e) {
			// Any exception above lands here, including a null currentEvent, a bad colour or a
			// missing location. The screen is replaced by MainFragment.
			Fragment fragment = new MainFragment();
			activity.getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
	    }
			
		// Set up outside the try, so this listener exists even after the fallback. It opens
		// ReportActivity with type "e" and the event id.
		LinearLayout report = (LinearLayout) layout.findViewById(R.id.report_info);

		report.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(activity, ReportActivity.class);
				intent.putExtra("tipo", "e");
				intent.putExtra("id", event.getId());
				startActivity(intent);
			}
		});

		return layout;
	}
	
	@Override
	public void adWhirlGeneric() {

	}

	/**
	 * Places a MadvertiseView centred in the ad layout. If it loads, the rollover count is reset
	 * and the next rotation is scheduled; any failure, error or bad HTTP status rolls over to the
	 * next ad network.
	 */
	public void adWhirlMAdvertise() {
		MadvertiseView madvertiseView = new MadvertiseView(activity);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		adWhirlLayout.addView(madvertiseView, layoutParams);

		madvertiseView
				.setMadvertiseViewCallbackListener(new MadvertiseView.MadvertiseViewCallbackListener() {

					@Override
					public void onLoaded(boolean succeed, MadvertiseView mv) {
						if (succeed) {
							adWhirlLayout.adWhirlManager.resetRollover();
							adWhirlLayout.rotateThreadedDelayed();
						} else {
							adWhirlLayout.rollover();
						}
					}

					@Override
					public void onError(Exception e) {
						adWhirlLayout.rollover();
					}

					@Override
					public void onIllegalHttpStatusCode(int statusCode,
							String message) {
						adWhirlLayout.rollover();
					}

					@Override
					public void onApplicationResume() {
					}

					@Override
					public void onApplicationPause() {
					}

					@Override
					public void onAdClicked() {
					}
				});
	}
	
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_event, menu);
    }
	
	/**
	 * setHasOptionsMenu(true) is required for the fragment's onCreateOptionsMenu and
	 * onOptionsItemSelected to be called.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override  
	public boolean onOptionsItemSelected(MenuItem item)
	{

	    // textSeeLoc does the same as the location button; the method returns false for every
	    // item.
	    switch (item.getItemId()) 
	    {
		    case R.id.textSeeLoc:

		    	Fragment fragment = new LocationFragment();
		    	
		    	if (edit) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("edit", true);
					fragment.setArguments(bundle);
				}
			    	
				activity.getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();        	
		        break;
		        
		    default:
		    	break;
	    }
	    return false;
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v != null) {
			// The tag is set to 0 just before the switch, so case 0 is always the one taken.
			v.setTag(0);
			switch ((Integer) v.getTag()) {
			case 0:
				eventMenuItems = new ArrayList<String>();
				menu.setHeaderTitle(event.getName());
				// Items are added only for the fields present, and each item's id is its position.
				// An event with only email and web gets send_email as 0, open_web as 1 and
				// view_in_map as 2. Because the ids shift this way, onContextItemSelected matches
				// items by title.
				if (event.getFixedPhone() != null)
					eventMenuItems.add(resources.getString(R.string.call_fixed));
				if (event.getMobilePhone() != null)
					eventMenuItems.add(resources
							.getString(R.string.call_mobile));
				if (event.getEmail() != null)
					eventMenuItems.add(resources.getString(R.string.send_email));
				if (event.getWeb() != null)
					eventMenuItems.add(resources.getString(R.string.open_web));
				eventMenuItems.add(resources.getString(R.string.view_in_map));
				for (int i = 0; i < eventMenuItems.size(); i++) {
					menu.add(Menu.NONE, i, i, eventMenuItems.get(i));
				}
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item != null) {
			// The title is compared with the same resource strings used to build the menu, since
			// ids depend on which fields exist.
			String menuItemName = item.getTitle().toString();
			if (menuItemName.equals(resources.getString(R.string.call_fixed))) {
				try {
					// ACTION_DIAL opens the dialer with the number filled in; it does not place
					// the call.
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
					callIntent.setData(Uri.parse("tel:"
							+ event.getFixedPhone()));
					startActivity(callIntent);
				} catch (ActivityNotFoundException activityException) {
					Log.e(TAG, "Call failed", activityException);
				}

			} else if (menuItemName.equals(resources
					.getString(R.string.call_mobile))) {
				try {
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
					callIntent.setData(Uri.parse("tel:"
							+ event.getMobilePhone()));
					startActivity(callIntent);
				} catch (ActivityNotFoundException activityException) {
					Log.e(TAG, "Call failed", activityException);
				}

			} else if (menuItemName.equals(resources
					.getString(R.string.send_email))) {
				// The message/rfc822 type narrows the chooser to email apps; the address goes in
				// as a one-element array.
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("message/rfc822");
				i.putExtra(Intent.EXTRA_EMAIL,
						new String[] { event.getEmail() });
				try {
					startActivity(Intent.createChooser(i, "Send mail..."));
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(context,
							"There are no email clients installed.",
							Toast.LENGTH_SHORT).show();
				}
			} else if (menuItemName.equals(resources
					.getString(R.string.open_web))) {
				String url = event.getWeb();
				if (!url.startsWith("http://") && !url.startsWith("https://"))
					url = "http://" + url;
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				startActivity(browserIntent);
			} else if (menuItemName.equals(resources
					.getString(R.string.view_in_map))) {
				// Uri.encode leaves ( and ) as they are, so the replace calls below escape them;
				// otherwise a parenthesis in the name would end the pin label early.
				Location loc = event.getLocation();
				String lat = loc.getLatitude();
				String lon = loc.getLongitude();
				// With lat 42.8 and lon -1.6 this gives "geo:42.8,-1.6?q=42.8,-1.6(Name)&z=15".
				// The pin label is the encoded location name, and the zoom level is 15.
				Intent intent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse("geo:"+lat+","+lon+"?q="+lat+","+lon+"("+Uri.encode(event.getLocation().getName()).replace("(", "%28").replace(")", "%29")+")&z=15"));
				startActivity(intent);
			}
		}
		// Every item is reported as handled, even when no title matches.
		return true;
	}


	
	class BackAction implements ActionBar.Action {

        public int getDrawable() {
            return R.drawable.ic_arrow;
        }

        public void performAction(View view) {
        	goBack();
        }
    }
	
	/**
	 * Goes back to the trip screen, or to the trip editor in edit mode. Both get the current
	 * trip's id as "tripId", and the static activity performs the replacement.
	 */
	public static void goBack() {
    	if (edit) {
    		Fragment fragment = new EditTripFragment();
        	
        	Bundle bundle = new Bundle();
			bundle.putInt("tripId", TripFragment.currentTrip.getId());
			fragment.setArguments(bundle);
		    
			activity.getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();        	
    	}
    	else {
    		Fragment fragment = new TripFragment();
    		
    		Bundle bundle = new Bundle();
			bundle.putInt("tripId", TripFragment.currentTrip.getId());
			fragment.setArguments(bundle);
		    
	        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    	}
    }
	
	/**
	 * A static entry point that does the same as the back action.
	 */
	public static void onBackPressed() {
		goBack();
    }  

	class ShareAction implements ActionBar.Action {

        public int getDrawable() {
            return R.drawable.ic_share;
        }

        public void performAction(View view) {
        	Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			
			// Path order: city slug, location slug, event slug, then city id, location id and
			// event id.
			String url = "http://travelplanner.example/cities/"
			+ Functions.makeSlug(TripFragment.currentTrip.getCity(activity)) + "/"
			+ Functions.makeSlug(event.getLocation().getName()) + "/"
			+ Functions.makeSlug(event.getName()) + "/"
			+ TripFragment.currentTrip.getCityId() + "/"
			+ event.getLocation().getId() + "/"
			+ event.getId();
			
			// The shared text is "TravelPlanner: " and the event name, then the URL, a CRLF and
			// the two share strings from resources.
			shareIntent.putExtra(
					Intent.EXTRA_TEXT,
					"TravelPlanner: " + event.getName() + " " + url + " \r\n"
							+ activity.getString(R.string.share1) + " "
							+ activity.getString(R.string.share2) + " www.travelplanner.example");
			startActivity(Intent.createChooser(shareIntent,
					activity.getString(R.string.share)));
        }
    }
	
	class OptionsAction implements ActionBar.Action {

        public int getDrawable() {
            return R.drawable.pattern;
        }

        public void performAction(View view) {
            // Opens the context menu built in onCreateContextMenu, using the pressed action view.
            activity.openContextMenu(view);
        }
    }

	class MenuAction implements ActionBar.Action {

        public int getDrawable() {
            return R.drawable.ic_menu;
        }

        public void performAction(View view) {
            // Toggles the side menu: it hides the actions if they are shown and shows them
            // otherwise.
            if (MenuActivity.viewActionsContentView.isActionsShown()) {
            	MenuActivity.viewActionsContentView.showContent();
            } else {
            	MenuActivity.viewActionsContentView.showActions();
            }
        }
    }
	

	

	/**
	 * With uk "abc" and user_id "7" this returns "&uk=abc&user_id=7"; a missing value is sent as
	 * "Not set".
	 */
	String getSessionString() {

		String uk = mAppSettings.getString(APP_PREFERENCES_UK, "Not set");
		String user_id = mAppSettings.getString(APP_PREFERENCES_USER_ID,
				"Not set");
		return (UK_ATTR + uk + USER_ID_ATTR + user_id);

	}

	/**
	 * Sends a star rating to the server in the background. It changes the fragment's event only
	 * once the request returns, then reports the result on the UI thread.
	 */
	private class RateTask extends AsyncTask<Integer, Void, Void> {

		/**
		 * Holds the server error from doInBackground so that onCancelled can show its message.
		 */
		private ServerErrorException exception = null;

		/**
		 * These fields shadow the fragment's event; code that needs the fragment's own event uses
		 * EventFragment.this.event.
		 */
		Event event;
		float prevRate;

		@Override
		protected void onCancelled() {
			// The bar goes back to the stored rating, which a refused rating left unchanged.
			((RatingBar) layout.findViewById(R.id.rating)).setRating(EventFragment.this.event.getRating());
			// An alert with the server's error is shown only when a ServerErrorException caused
			// the cancel.
			if (exception != null) {
				ViewUtils.showAlert(exception.getError(), context, false);
			}
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isCancelled()) {
				event.setRating((int) prevRate);
				if (exception != null) {
					ViewUtils.showAlert(exception.getError(), context, false);
				} else {
					Toast.makeText(context,
							resources.getString(R.string.rate_error),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// On success the user gets a confirmation toast and the rating dialog is
				// dismissed.
				Toast.makeText(context, resources.getString(R.string.rate_ok),
						Toast.LENGTH_SHORT).show();
				rateDialog.dismiss();
			}
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Integer... params) {

			// The rating bar's value, already cast to a whole number of stars.
			int stars = params[0];

			try {
				// For event 12, 4 stars and session "&uk=abc&user_id=7", the parameters are
				// "&evento_id=12&valoracion=4&uk=abc&user_id=7".
				MainFragment
						.getJson(context, RATE_REQ, EVENT_ID + EventFragment.this.event.getId()
								+ RATING + stars + sessionString, false, false);
				// These run only after getJson returns without throwing, so a rejected rating
				// leaves the stored rating as it was.
				event = EventFragment.this.event;
				prevRate = EventFragment.this.event.getRating();
				EventFragment.this.event.setRating(stars);
			} catch (ServerErrorException e) {
				e.printStackTrace();
				exception = e;
				// Cancelling makes AsyncTask call onCancelled on the UI thread, which resets the
				// bar and shows the error.
				cancel(true);
			}

			return null;
		}
	}
}
