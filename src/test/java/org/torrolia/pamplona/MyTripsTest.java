/*
 * Tests the trip list of MenuActivity and holds helpers that EditTripTest imports. newTrip stores
 * a trip through the same server request the app uses. menu, list and openTrip start the activity
 * and wait for lists to fill. row builds a fresh row from the adapter, so texts can be read
 * whether or not the row is on screen.
 */
package org.torrolia.pamplona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyTripsTest {

	/** A trip to Pamplona stored through the app's own request; returns its id. */
	static int newTrip(String name, String from, String fromHour, String to, String toHour) throws Exception {
		// The city and trip type ids are fixed; the id of the new trip is read from the answer.
		return TestSupport.ask("crear_itinerario", "&nombre=" + name + "&ciudad_id=36&tipo_viaje_id=1&fecha_inicio="
				+ from + "&hora_inicio=" + fromHour + "&fecha_fin=" + to + "&hora_fin=" + toHour).getInt("id");
	}

	static MenuActivity menu() {
		return Robolectric.buildActivity(MenuActivity.class).setup().get();
	}

	static Fragment shown(MenuActivity a) {
		// The fragment shown in the activity's content container.
		return a.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	static View row(ListView list, int position) {
		// With no view to reuse, the adapter builds a new row, so the position need not be on
		// screen.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void click(ListView list, int position) {
		list.performItemClick(row(list, position), position, 0);
	}

	/** Waits for a list of the screen shown in the menu activity to be filled. */
	static ListView list(MenuActivity a, int id) {
		// Both the view and its adapter must exist, since the screen adds its list before the data
		// arrives.
		TestSupport.waitFor(() -> a.findViewById(id) != null && ((ListView) a.findViewById(id)).getAdapter() != null);
		return a.findViewById(id);
	}

	/** Clicks a trip of the list and waits until TripFragment shows its events. */
	static ListView openTrip(MenuActivity a, int position) {
		click(list(a, R.id.my_trips_list), position);
		return list(a, R.id.trip_events);
	}

	@Test
	public void listsTheTripsAndOpensTheChosenOne() throws Exception {
		TestSupport.reset();
		TestSupport.signedInUser();
		int first = newTrip("Opening days", "06/07/2013", "10:00", "07/07/2013", "22:00");
		int second = newTrip("Last days", "13/07/2013", "09:00", "14/07/2013", "23:59");
		MenuActivity a = menu();
		ListView list = list(a, R.id.my_trips_list);
		assertEquals(2, list.getCount());
		View r = row(list, 1);
		assertEquals("Last days", text(r, R.id.item_tv));
		assertEquals("Pamplona", text(r, R.id.item_city));
		// The dates are shown as one range of start and end.
		assertEquals("13/07/2013 - 14/07/2013", text(r, R.id.item_date));

		assertEquals("Last days", text(row(openTrip(a, 1), 0), R.id.trip_name));
		// TripFragment.currentTrip is static and holds the opened trip.
		assertEquals(second, TripFragment.currentTrip.getId());
		a.onBackPressed();
		assertEquals("Opening days", text(row(openTrip(a, 0), 0), R.id.trip_name));
		assertEquals(first, TripFragment.currentTrip.getId());

		a.onBackPressed();
		list(a, R.id.my_trips_list);
		// Back from the trip list closes the activity.
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}
}
