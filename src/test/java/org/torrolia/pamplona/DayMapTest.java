/*
 * Robolectric test of the map that opens for one day of a trip. It checks that each event's pin is
 * drawn in its colour at its geographic point, that tapping a pin opens a popup with the event,
 * and that the go button toggles between centring on the device's location and showing every pin.
 * It also checks that touching the popup closes the map and opens that event in the menu. The
 * helpers turn coordinate strings into map pixels through the map's projection and build
 * single-point touch events.
 */
package org.torrolia.pamplona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.torrolia.pamplona.MyTripsTest.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.torrolia.pamplona.domain.Event;
import org.torrolia.pamplona.utils.SerializeList;
import org.torrolia.pamplona.widget.MyMapView;

/**
 * Native graphics mode draws real pixels, so getPixel can read a pin's colour.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DayMapTest {

	static Point at(MyMapView map, String lat, String lon) {
		// GeoPoint takes microdegrees: for example, "42.8170" becomes (int) (42.8170 × 1E6), which
		// is about 42817000.
		return map.getProjection().toPixels(new GeoPoint((int) (Float.parseFloat(lat) * 1E6), (int) (Float.parseFloat(lon) * 1E6)), null);
	}

	static Point at(MyMapView map, Event e) {
		return at(map, e.getLocation().getLatitude(), e.getLocation().getLongitude());
	}

	static boolean inside(MyMapView map, Point p) {
		// Bounds are inclusive, so a point on the map's right or bottom edge still counts as
		// inside.
		return p.x >= 0 && p.x <= map.getWidth() && p.y >= 0 && p.y <= map.getHeight();
	}

	static MotionEvent touch(int action, Point p) {
		return MotionEvent.obtain(0, 0, action, p.x, p.y, 0);
	}

	@Test
	public void pinsPopupEventAndMyLocation() throws Exception {
		TestSupport.reset();
		TestSupport.logIn("ana@example.com", "sanfermin7");
		MenuActivity a = menu();
		click(openTrip(a, 0), 0);
		MyMapActivity m = Robolectric.buildActivity(MyMapActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();
		MyMapView map = m.findViewById(R.id.mapview);
		List<?> events = ((SerializeList) m.getIntent().getSerializableExtra("list")).getList();
		List<Overlay> overlays = map.getOverlays();
		assertEquals(5, events.size());
		// Overlay 0 is not an event pin. Event i is drawn by overlay i + 1, as the loop below
		// relies on.
		assertEquals(1 + events.size(), overlays.size());
		for (int i = 0; i < events.size(); i++) {
			Event e = (Event) events.get(i);
			Point p = at(map, e);
			assertTrue(inside(map, p));
			// the pin alone, drawn where the map draws it: its body is in the event's colour
			Bitmap b = Bitmap.createBitmap(map.getWidth() + 200, map.getHeight() + 200, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			c.translate(100, 100);
			overlays.get(i + 1).draw(c, map, false);
			// The pixel 10 to the left of and 14 above the pin's point falls inside the pin's
			// body.
			assertEquals(e.getName(), Color.parseColor(e.getColor()), b.getPixel(p.x + 100 - 10, p.y + 100 - 14));
		}

		Event last = (Event) events.get(4);
		map.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, at(map, last)));
		map.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, at(map, last)));
		View popup = map.getPopup();
		assertEquals(map, popup.getParent());
		assertEquals(View.VISIBLE, popup.getVisibility());
		assertEquals(last.getName(), text(popup, R.id.map_event_title));

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(42.8170);
		here.setLongitude(-1.6430);
		// The location is set before the go button is tapped, so the map can centre on it.
		shadowOf((LocationManager) m.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		View go = ((ViewGroup) m.findViewById(R.id.actionbar)).getChildAt(2);
		go.performClick();
		assertEquals(new Point(map.getWidth() / 2, map.getHeight() / 2), at(map, "42.8170", "-1.6430"));
		// After centring, the map is zoomed such that the first event is out of view. The second
		// tap brings every event back into view.
		assertFalse(inside(map, at(map, (Event) events.get(0))));
		go.performClick();
		for (Object e : events)
			assertTrue(inside(map, at(map, (Event) e)));

		// A touch anywhere on the popup finishes the map activity, and the tapped event opens as
		// the menu's EventFragment.
		popup.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new Point(1, 1)));
		assertTrue(m.isFinishing());
		TestSupport.waitFor(() -> shown(a) instanceof EventFragment);
		assertEquals(last.getName(), TripFragment.currentEvent.getName());
	}
}
