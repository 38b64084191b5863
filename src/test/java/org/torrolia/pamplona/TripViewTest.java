/*
 * Runs two Robolectric tests of the trip screen. The first logs in, opens the first trip and
 * checks the header and the event rows grouped by day, each with its walking time. It then checks
 * that tapping a day row starts MyMapActivity with that day's events and that tapping an event
 * shows EventFragment. The second creates a trip with no events and expects the "no events" alert
 * and no current trip. Results are read from TripFragment's static currentEvent and currentTrip
 * fields, and each test calls TestSupport.reset() first.
 */
package org.torrolia.pamplona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.torrolia.pamplona.MyTripsTest.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.torrolia.pamplona.domain.Event;
import org.torrolia.pamplona.utils.SerializeList;

@RunWith(RobolectricTestRunner.class)
public class TripViewTest {

	@Test
	public void showsTheEventsByDayAndOpensAnEventOrTheDayMap() throws Exception {
		TestSupport.reset();
		TestSupport.logIn("ana@example.com", "sanfermin7");
		MenuActivity a = menu();
		ListView list = openTrip(a, 0);
		View head = row(list, 0);
		assertEquals("Trip to Pamplona", text(head, R.id.trip_name));
		assertEquals("07/07/2013  08:00", text(head, R.id.trip_depart));
		assertEquals("08/07/2013  14:00", text(head, R.id.trip_return));
		// 7 July: five events, 8 July: two, each day numbered from 1
		assertEquals(9, list.getCount());
		View first = row(list, 1);
		assertEquals("1. First encierro", text(first, R.id.item_tv));
		assertEquals("Cuesta de Santo Domingo", text(first, R.id.event_location));
		assertEquals("08:00 - 08:05", text(first, R.id.event_hours));
		// The walking time is the two resource strings wrapped around the minute count, here 2
		// minutes to the next event on the same day.
		assertEquals(a.getString(R.string.walk_time_1) + " 2 " + a.getString(R.string.walk_time_2), text(first, R.id.minute_distance));
		// Rows run as follows: 0 is the header, 1 to 5 are the 7 July events, 6 opens the 8 July
		// map, and 7 and 8 are that day's events. Row 5 ends 7 July, so no walk follows it and the
		// view is hidden.
		assertEquals(View.GONE, row(list, 5).findViewById(R.id.minute_distance).getVisibility());
		assertEquals("1. Encierro", text(row(list, 7), R.id.item_tv));

		click(list, 6);
		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals(MyMapActivity.class.getName(), map.getComponent().getClassName());
		List<?> day = ((SerializeList) map.getSerializableExtra("list")).getList();
		assertEquals(2, day.size());
		assertEquals("Jota contest", ((Event) day.get(1)).getName());

		click(list, 2);
		// The test polls until EventFragment is shown and only then reads the tapped event from
		// TripFragment.currentEvent.
		TestSupport.waitFor(() -> shown(a) instanceof EventFragment);
		assertEquals("Giants and big-heads", TripFragment.currentEvent.getName());
	}

	@Test
	public void aTripWithoutEventsSaysSo() throws Exception {
		TestSupport.reset();
		TestSupport.signedInUser();
		newTrip("After the festival", "01/08/2013", "10:00", "03/08/2013", "22:00");
		MenuActivity a = menu();
		click(list(a, R.id.my_trips_list), 0);
		String none = a.getString(R.string.trip_wo_events);
		TestSupport.waitFor(() -> none.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// After the alert, no trip has become current.
		assertTrue(TripFragment.currentTrip == null);
	}
}
