package org.torrolia.pamplona;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.torrolia.pamplona.domain.Event;
import org.torrolia.pamplona.domain.Location;
import org.torrolia.pamplona.map.EventOverlayItem;
import org.torrolia.pamplona.map.MapItemizedOverlay;
import org.torrolia.pamplona.utils.SerializeList;
import org.torrolia.pamplona.widget.MyMapView;

/**
 * Activity in charge of displaying the events of a trip to a map. Each event is
 * going to be represented as a different pin
 */
public class MyMapActivity extends MapActivity {

	// constant that will be used for changing the color of the pin
	public static final int ORIGINAL_PIN_COLOR = Color.parseColor("#888888");
	/**
	 * Maximum per-channel difference, exclusive, for a pixel to count as the pin's grey.
	 */
	public static final int COLOR_MATCH_THRESHOLD = 100;
	public static final String LIST = "list";
	public static final String SESSION = "session";
	// the attributes of this activity are:
	// the list of events of this activity
	private ArrayList<Event> eventList;

	private MyLocationOverlay myLocation;
	private MyMapView mapView;
	private MapController mapController;
	private ActionBar actionBar;
	private String sessionString;
	// max and min lat lon of the trip
	private int maxLatF;
	private int minLatF;
	private int maxLonF;
	private int minLonF;
	// hashmap to save colored pins
	private HashMap<Integer, Bitmap> coloredPinCache = new HashMap<Integer, Bitmap>();

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// retrieve data passed to show it propperly
		Bundle extras = getIntent().getExtras();
		// The intent must carry a SerializeList of Event under LIST. Missing extras fail here.
		eventList = (ArrayList<Event>) ((SerializeList) extras
				.getSerializable(LIST)).getList();
		sessionString = extras.getString(SESSION);

		// request for showing the action bar at the top of the screen
		LayoutInflater inflater = LayoutInflater.from(this);
		setContentView(R.layout.map);
		actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setHomeAction(new BackAction());
		actionBar.addAction(new GoAction());
		actionBar.addAction(new OptionsMenuAction());
		actionBar.setTitle(R.string.trip_title);

		// retrieve the map view
		mapView = (MyMapView) findViewById(R.id.mapview);

		// get the overlays in which is going to be changed
		// this is going to be the list of the pin items
		List<Overlay> mapOverlays = mapView.getOverlays();

		// get my location and draw it
		myLocation = new MyLocationOverlay(this, mapView);
		mapOverlays.add(myLocation);
		// Location tracking stays off until GoAction turns it on.
		myLocation.disableMyLocation();
		// init the limits
		int maxLat = Integer.MIN_VALUE;
		int minLat = Integer.MAX_VALUE;
		int maxLon = Integer.MIN_VALUE;
		int minLon = Integer.MAX_VALUE;

		// the resource to be shown when clicking the map
		LinearLayout popup = (LinearLayout) inflater.inflate(
				R.layout.map_popup, mapView, false);
		mapView.setPopup(popup);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float toDP = metrics.density;
		float toSP = metrics.scaledDensity;
		for (Event event : eventList) {
			// retrieve location of the event
			Location location = event.getLocation();
			// Degrees are converted to the integer microdegrees that GeoPoint expects, e.g. "42.8"
			// becomes about 42800000. The Float parse limits precision.
			int lat = (int) (Float.parseFloat(location.getLatitude()) * 1E6);
			int lon = (int) (Float.parseFloat(location.getLongitude()) * 1E6);

			// create a new geopoint: point that saves latitude and longitude
			GeoPoint point = new GeoPoint(lat, lon);
			// update the maximo and minimo numbers of lat and lon
			maxLat = Math.max(lat, maxLat);
			minLat = Math.min(lat, minLat);

			maxLon = Math.max(lon, maxLon);
			minLon = Math.min(lon, minLon);

			// create item: this is the pin of the location
			// the associated information for the bubble when show the
			// information
			EventOverlayItem overlayitem = new EventOverlayItem(point, getResources()
					.getString(R.string.event), event);
			// event.getColor() must be a string that Color.parseColor accepts, or an
			// IllegalArgumentException is thrown.
			Bitmap pin = getPinInColor(Color.parseColor(event.getColor()));
			// print the number of the pin that is associated in the fragment
			// location and to each point of interest
			Bitmap labeledPin = Bitmap.createBitmap(pin.getWidth(),
					pin.getHeight(), Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(labeledPin);
			Paint txtPaint = new Paint();
			txtPaint.setColor(Color.BLACK);
			txtPaint.setTextSize(20 * toSP);
			txtPaint.setAntiAlias(true);

			canvas.drawBitmap(pin, 0, 0, null);
			// The text starts 17 dp in for a single digit and 13 dp in for longer numbers, with
			// the baseline at 30 dp.
			int x = 13;
			if (event.getDayPos() <= 9)
				x = 17;
			canvas.drawText(String.valueOf(event.getDayPos()), x * toDP, 30
					* toDP, txtPaint);
			// Each event gets its own overlay because each pin carries its own numbered bitmap.
			MapItemizedOverlay itemizedoverlay = new MapItemizedOverlay(
					new BitmapDrawable(labeledPin), this, mapView,
					sessionString);

			// add the item to the map
			itemizedoverlay.addOverlay(overlayitem);
			mapOverlays.add(itemizedoverlay);

		}
		// The bounds are kept so GoAction can return to the whole-trip view.
		maxLatF = maxLat;
		minLatF = minLat;
		maxLonF = maxLon;
		minLonF = minLon;
		// the center of map is an object that we can manipulate
		mapController = mapView.getController();
		// draw the map showing all pins!
		GeoPoint geo = new GeoPoint((maxLat + minLat) / 2,
				(maxLon + minLon) / 2);
		mapController.zoomToSpan(Math.abs(maxLat - minLat),
				Math.abs(maxLon - minLon));
		mapController.animateTo(geo);

	}

	// create the option menu: about and back
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_about_back, menu);
		return true;
	}

	// when clicking about go to the about activity
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.textAbout:
			// go to about
			Intent aboutIntent = new Intent(this, AboutActivity.class);
			startActivity(aboutIntent);
			break;
		case R.id.textBack:
			finish();
			break;

		}
		// Returns false even after handling an item.
		return false;
	}

	@Override
	/**
	 * Stop the location updates when the activity is paused.
	 */
	protected void onPause() {
		// Location is not re-enabled on resume. Only GoAction turns it back on.
		myLocation.disableMyLocation();
		super.onPause();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Method to convert the pin in the given color Caching: not to have to
	 * create the pin every time if there is multiple pins of the same color
	 * 
	 * @param color
	 *            the color in which the pin has to be displayed
	 * @return a bitmap of the pin in the given color
	 */
	protected Bitmap getPinInColor(int color) {
		// Pins are cached by colour int. Several events with the same colour share one recoloured
		// bitmap.
		Bitmap result = coloredPinCache.get(color);
		if (result == null) {
			// load the general pin

			Bitmap original = BitmapFactory.decodeResource(getResources(),
					R.drawable.marker);
			Bitmap mutable = original.copy(Bitmap.Config.ARGB_8888, true);
			// The decoded resource is immutable, so a mutable ARGB_8888 copy is edited. The
			// original is released right after.
			original.recycle();

			// Every pixel whose channels all lie within 37..235 (136 ± 99) is replaced by the
			// target colour.
			for (int x = 0; x < mutable.getWidth(); x++) {
				for (int y = 0; y < mutable.getHeight(); y++) {
					// check if this is the color that needs to be substituted
					if (match(mutable.getPixel(x, y), ORIGINAL_PIN_COLOR)) {
						mutable.setPixel(x, y, color);
					}
				}
			}

			// save the new pin in the cache
			result = mutable;
			coloredPinCache.put(color, result);

		}
		return result;
	}

	/**
	 * Method to check if two colors are considered to be same: check against a
	 * certain range threshold to set them as equals
	 * 
	 * @param c1
	 *            color 1
	 * @param c2
	 *            color 2
	 * @return true if both colors are considered equal, false otherwise
	 */
	private boolean match(int c1, int c2) {
		// Alpha is ignored. Only red, green and blue are compared.
		return Math.abs(Color.red(c1) - Color.red(c2)) < COLOR_MATCH_THRESHOLD
				&& Math.abs(Color.green(c1) - Color.green(c2)) < COLOR_MATCH_THRESHOLD
				&& Math.abs(Color.blue(c1) - Color.blue(c2)) < COLOR_MATCH_THRESHOLD;
	}

	/**
	 * Private class to define the back action in the action bar
	 * 
	 * 
	 */
	class BackAction implements ActionBar.Action {

		@Override
		public int getDrawable() {
			return R.drawable.ic_back;
		}

		@Override
		public void performAction(View view) {
			finish();

		}

	}
	class GoAction implements ActionBar.Action {
		/**
		 * Tracks the toggle so getDrawable reflects the current state.
		 */
		private boolean on = false;
		@Override
		public int getDrawable() {
			return getIcon();
		}
		public void performAction(View v) {
			// Toggles tracking. Turning it off restores the trip bounds. Turning it on waits for
			// the first fix and then zooms to level 19.
			if (myLocation.isMyLocationEnabled()) {
				myLocation.disableMyLocation();
				GeoPoint geo = new GeoPoint((maxLatF + minLatF) / 2,
						(maxLonF + minLonF) / 2);
				mapController.zoomToSpan(Math.abs(maxLatF - minLatF),
						Math.abs(maxLonF - minLonF));
				mapController.animateTo(geo);
				on = false;
			} else {
				myLocation.enableMyLocation();
				on = true;

				myLocation.runOnFirstFix(new Runnable() {
					public void run() {
						GeoPoint geo = myLocation.getMyLocation();
						mapController.animateTo(geo);
						mapController.setZoom(19);
					}
				});

			}
		}
		public int getIcon() {
			return on ? R.drawable.navigateon
					: R.drawable.navigate;
		}

	}
	class OptionsMenuAction implements ActionBar.Action {
		@Override
		public int getDrawable() {
			return R.drawable.pattern;
		}

		@SuppressLint("NewApi")
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void performAction(View v) {
			// PopupMenu needs API 11 or later. Older versions, or any failure creating it, fall
			// back to the options menu.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				try {
					// PopupMenus only exists > 10 - so try any way if it
					// fails use the old method
					PopupMenu popupMenu = new PopupMenu(MyMapActivity.this, v);
					popupMenu.inflate(R.menu.menu_about_back);
					popupMenu
							.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

								public boolean onMenuItemClick(MenuItem item) {
									// The popup reuses the options menu handler so both paths act
									// the same.
									return onOptionsItemSelected(item);
								}

							});
					popupMenu.show();
				} catch (Exception e) {
					openOptionsMenu();
				}
			} else {
				openOptionsMenu();
			}
		}

	}

}
