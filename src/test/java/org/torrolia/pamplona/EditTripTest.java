/*
 * Tests the trip editing screen, which is reached from an open trip through the third child of the
 * action bar. Quick actions picked by long press change the corner drawable of an event. A filter
 * narrows the list, and OK reloads the trip. Every test starts from opened(): it resets the app,
 * stores one trip through MyTripsTest.newTrip and switches to EditTripFragment. press and choose
 * drive rows through the list's real touch handling. offlineAfter holds back the AsyncTasks a step
 * starts, so the network can be cut after they are created and before they run.
 */
package org.torrolia.pamplona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.torrolia.pamplona.MyTripsTest.*;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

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
		// The pencil's click changes fragments later, not at once, so the fragment must be polled.
		TestSupport.waitFor(() -> shown(a) instanceof EditTripFragment);
		// The adapter is set only once the trip's events have loaded; until then the list has no
		// rows to read.
		TestSupport.waitFor(() -> ((ListView) a.findViewById(R.id.trip_events)).getAdapter() != null);
		// Runs the main thread's pending work so the list's child views exist for corner and
		// press, which read shown children.
		ShadowLooper.idleMainLooper();
		return a;
	}

	static int corner(ListView list, int position) {
		// getChildAt counts only shown children, so the adapter position is shifted by the first
		// shown one: position 5 with position 3 first on screen reads child 2.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// Robolectric's shadow of the drawable reports the resource it was created from, which
		// callers compare with R.drawable ids.
		return shadowOf(row.findViewById(R.id.triangle).getBackground()).getCreatedFromResId();
	}

	/** Presses a shown row through the list's own touch handling, holds it for the given time and lifts. */
	static void press(ListView list, int position, long millis) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// Centre of the row in the list's coordinates: a row with top 100 and height 60 is touched
		// at y 130.
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Moves the main looper's clock on while the finger stays down; past the long-press
		// timeout the list fires a long click, and with 0 it is a plain tap.
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		// Reuses the ACTION_DOWN time as the down time, so the list treats both events as one
		// gesture.
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// Lets the click or long-click work the list posted on release run before the caller
		// checks.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** Long-presses a shown row and picks an option (0 go, 1 criteria, 2 not) of the quick action. */
	static void choose(ListView list, int position, int option) {
		// Twice the system timeout makes sure the long press fires before the finger lifts.
		press(list, position, 2 * ViewConfiguration.getLongPressTimeout());
		// The quick action shows as a popup window; its content view's children are the options in
		// order.
		ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.getChildAt(option).performClick();
	}

	/** Takes a step that starts the app's AsyncTasks and has the phone go offline before they send their requests. */
	static void offlineAfter(MenuActivity a, Runnable step) {
		List<Runnable> tasks = new ArrayList<Runnable>();
		// While overridden, every AsyncTask the step starts is only collected, not run.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		step.run();
		ShadowLooper.idleMainLooper();
		// Restores the normal executor first, so tasks started later, including by the collected
		// ones, run as usual.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// With no active network info the app's connectivity check sees the phone as offline.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The collected tasks now run in order on the serial executor, and so meet the missing
		// network.
		tasks.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
	}

	static void filter(MenuActivity a, String text) {
		((EditText) a.findViewById(R.id.event_filter)).setText(text);
		// Lets the list apply the filter on the main thread before the caller counts rows.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void quickActionsChangeTheTripAndOkReloadsIt() throws Exception {
		MenuActivity a = opened();
		ListView list = a.findViewById(R.id.trip_events);
		// The unfiltered list of the trip holds 22 rows.
		assertEquals(22, list.getCount());
		assertEquals("1. Chupinazo", text(row(list, 0), R.id.item_tv));
		assertEquals(R.drawable.esquina_verde, corner(list, 0));
		filter(a, "bullfight");
		assertEquals(3, list.getCount());
		// The bullfight filter leaves 3 rows, and the second one starts with esquina_rojo.
		assertEquals(R.drawable.esquina_rojo, corner(list, 1));
		// Option 0 of the second filtered row; the edit screen stays shown while the change is
		// sent.
		choose(list, 1, 0);
		assertTrue(shown(a) instanceof EditTripFragment);
		TestSupport.waitForTasks();
		// The corner becomes esquina_verde once the request has finished.
		TestSupport.waitFor(() -> corner(list, 1) == R.drawable.esquina_verde);
		a.findViewById(R.id.clear).performClick();
		ShadowLooper.idleMainLooper();
		// Clearing the filter brings all 22 rows back.
		assertEquals(22, list.getCount());
		// Option 2 on the first row is expected to end with esquina_rojo, and option 1 on the
		// second row with esquina_azul.
		choose(list, 0, 2);
		TestSupport.waitForTasks();
		TestSupport.waitFor(() -> corner(list, 0) == R.drawable.esquina_rojo);
		choose(list, 1, 1);
		TestSupport.waitForTasks();
		TestSupport.waitFor(() -> corner(list, 1) == R.drawable.esquina_azul);

		((ViewGroup) a.findViewById(R.id.actionbar)).getChildAt(2).performClick();
		// The second click on the same bar child is the OK that leaves for TripFragment.
		TestSupport.waitFor(() -> shown(a) instanceof TripFragment);
		ListView trip = list(a, R.id.trip_events);
		// TripFragment reads the reloaded trip, so this order shows that the three changes above
		// were kept.
		assertEquals("1. Peñas parade", text(row(trip, 1), R.id.item_tv));
		assertEquals("1. Bullfight", text(row(trip, trip.getCount() - 1), R.id.item_tv));
	}

	@Test
	public void aFailedChangePutsTheCornerBackAndATapOpensTheEvent() throws Exception {
		MenuActivity a = opened();
		ListView list = a.findViewById(R.id.trip_events);
		// Ending the session on the server makes the next change fail.
		TestSupport.ask("logout", "");
		choose(list, 0, 2);
		// The corner changes at once, before any answer arrives.
		assertEquals(R.drawable.esquina_rojo, corner(list, 0));
		// After the failed request the corner returns to esquina_verde.
		TestSupport.waitFor(() -> corner(list, 0) == R.drawable.esquina_verde);
		// A hold of 0 ms is a tap, which opens the event instead of the quick action.
		press(list, 0, 0);
		assertTrue(shown(a) instanceof EventFragment);
	}

	@Test
	public void backFromAFilteredEventShowsAllEventsAndNoNetworkGoesBackToTheTrip() throws Exception {
		MenuActivity a = opened();
		filter(a, "bullfight");
		press(a.findViewById(R.id.trip_events), 0, 0);
		TestSupport.waitFor(() -> shown(a) instanceof EventFragment);
		// The first bar action of the event screen goes back.
		EventTest.action(a, 0);
		TestSupport.waitFor(() -> shown(a) instanceof EditTripFragment);
		// Back from an event opened in a filtered list shows all 22 rows again.
		assertEquals(22, ((ListView) a.findViewById(R.id.trip_events)).getCount());

		((ViewGroup) a.findViewById(R.id.actionbar)).getChildAt(2).performClick();
		// Waits for TripFragment's list after OK, before going back into editing.
		list(a, R.id.trip_events);
		offlineAfter(a, () -> ((ViewGroup) a.findViewById(R.id.actionbar)).getChildAt(2).performClick());
		// The edit screen is still shown here; the move back to the trip comes only after the
		// failed load reports.
		assertTrue(shown(a) instanceof EditTripFragment);
		TestSupport.waitFor(() -> shown(a) instanceof TripFragment);
		// The failure shows the no-connection title as a toast and leaves no wait dialog open.
		assertEquals(a.getString(R.string.no_connection_title), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
