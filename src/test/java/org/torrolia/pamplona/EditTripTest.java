package org.torrolia.pamplona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.torrolia.pamplona.MyTripsTest.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EditTripTest {

	/** A new user's trip of 6-7 July opened in EditTripFragment with the pencil. */
	static MenuActivity opened() throws Exception {
		TestSupport.reset();
		TestSupport.signedInUser();
		newTrip("Opening days", "06/07/2013", "10:00", "07/07/2013", "22:00");
		MenuActivity a = menu();
		openTrip(a, 0);
		((ViewGroup) a.findViewById(R.id.actionbar)).getChildAt(2).performClick();
		TestSupport.waitFor(() -> shown(a) instanceof EditTripFragment);
		TestSupport.waitFor(() -> ((ListView) a.findViewById(R.id.trip_events)).getAdapter() != null);
		ShadowLooper.idleMainLooper();
		return a;
	}

	static int corner(ListView list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		return shadowOf(row.findViewById(R.id.triangle).getBackground()).getCreatedFromResId();
	}

	/** Presses a shown row through the list's own touch handling, holds it for the given time and lifts. */
	static void press(ListView list, int position, long millis) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** Long-presses a shown row and picks an option (0 go, 1 criteria, 2 not) of the quick action. */
	static void choose(ListView list, int position, int option) {
		press(list, position, 2 * ViewConfiguration.getLongPressTimeout());
		ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.getChildAt(option).performClick();
	}

	static void filter(MenuActivity a, String text) {
		((EditText) a.findViewById(R.id.event_filter)).setText(text);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void quickActionsChangeTheTripAndOkReloadsIt() throws Exception {
		MenuActivity a = opened();
		ListView list = (ListView) a.findViewById(R.id.trip_events);
		assertEquals(22, list.getCount());
		assertEquals("1. Chupinazo", text(row(list, 0), R.id.item_tv));
		assertEquals(R.drawable.esquina_verde, corner(list, 0));
		filter(a, "bullfight");
		assertEquals(3, list.getCount());
		assertEquals(R.drawable.esquina_rojo, corner(list, 1));
		choose(list, 1, 0);
		assertTrue(shown(a) instanceof EditTripFragment);
		TestSupport.waitForTasks();
		TestSupport.waitFor(() -> corner(list, 1) == R.drawable.esquina_verde);
		a.findViewById(R.id.clear).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(22, list.getCount());
		choose(list, 0, 2);
		TestSupport.waitForTasks();
		TestSupport.waitFor(() -> corner(list, 0) == R.drawable.esquina_rojo);
		choose(list, 1, 1);
		TestSupport.waitForTasks();
		TestSupport.waitFor(() -> corner(list, 1) == R.drawable.esquina_azul);

		((ViewGroup) a.findViewById(R.id.actionbar)).getChildAt(2).performClick();
		TestSupport.waitFor(() -> shown(a) instanceof TripFragment);
		ListView trip = list(a, R.id.trip_events);
		assertEquals("1. Peñas parade", text(row(trip, 1), R.id.item_tv));
		assertEquals("1. Bullfight", text(row(trip, trip.getCount() - 1), R.id.item_tv));
	}

	@Test
	public void aFailedChangePutsTheCornerBackAndATapOpensTheEvent() throws Exception {
		MenuActivity a = opened();
		ListView list = (ListView) a.findViewById(R.id.trip_events);
		TestSupport.ask("logout", "");
		choose(list, 0, 2);
		assertEquals(R.drawable.esquina_rojo, corner(list, 0));
		TestSupport.waitFor(() -> corner(list, 0) == R.drawable.esquina_verde);
		press(list, 0, 0);
		assertTrue(shown(a) instanceof EventFragment);
	}
}
