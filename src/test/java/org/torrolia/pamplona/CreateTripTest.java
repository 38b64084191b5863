/*
 * Robolectric tests of the trip form in MenuActivity: making a trip, refusing bad dates and
 * lengths, staying usable offline, and the clear icon of the autocomplete field. pickDate and
 * pickTime tap a form button, set the dialog it opens and confirm, as a user would. fill runs them
 * in departure-then-return order. Each test starts from TestSupport.reset and signedInUser. Each
 * one then checks the outcome in the visible list and in the stored itinerary JSON read back
 * through MainFragment.getJson.
 */
package org.torrolia.pamplona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.torrolia.pamplona.MyTripsTest.*;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.torrolia.pamplona.utils.Cache;
import org.torrolia.pamplona.utils.CustomAutoCompleteTextView;

@RunWith(RobolectricTestRunner.class)
public class CreateTripTest {

	/** Taps a date button and sets the picker it opens, as a user does. */
	static void pickDate(MenuActivity a, int button, int year, int month, int day) {
		a.findViewById(button).performClick();
		// Runs the click's queued main-thread work, so the picker dialog exists before
		// getLatestDialog reads it.
		ShadowLooper.idleMainLooper();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so callers pass 1-based months. For example, 2013, 7, 7
		// becomes updateDate(2013, 6, 7), and the field then shows 07/07/2013.
		d.updateDate(year, month - 1, day);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the date-set callback update the button text before the caller reads it.
		ShadowLooper.idleMainLooper();
	}

	static void pickTime(MenuActivity a, int button, int hour, int minute) {
		a.findViewById(button).performClick();
		ShadowLooper.idleMainLooper();
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		d.updateTime(hour, minute);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Each array is year, month, day, hour, minute. Departure is set before return, because a
	 * later departure can move the return date.
	 */
	static void fill(MenuActivity a, int[] from, int[] to) {
		pickDate(a, R.id.trip_departure, from[0], from[1], from[2]);
		pickTime(a, R.id.trip_hdeparture, from[3], from[4]);
		pickDate(a, R.id.trip_return, to[0], to[1], to[2]);
		pickTime(a, R.id.trip_hreturn, to[3], to[4]);
	}

	@Test
	public void aNewUserCreatesATripAndSeesItListed() throws Exception {
		TestSupport.reset();
		TestSupport.signedInUser();
		MenuActivity a = menu();
		TestSupport.waitFor(() -> shown(a) instanceof CreateTripFragment);
		Spinner type = a.findViewById(R.id.trip_type);
		// Four trip types load for the new user, and the type at index 2 is the one picked below.
		assertEquals(4, type.getCount());
		assertEquals("Friends", type.getItemAtPosition(2).toString());
		type.setSelection(2);
		fill(a, new int[] { 2013, 7, 7, 9, 30 }, new int[] { 2013, 7, 9, 21, 0 });
		assertEquals("07/07/2013", text(a.getWindow().getDecorView(), R.id.trip_departure));
		assertEquals("09:30", text(a.getWindow().getDecorView(), R.id.trip_hdeparture));
		a.findViewById(R.id.create_trip2).performClick();
		ListView list = list(a, R.id.my_trips_list);
		assertEquals(1, list.getCount());
		// No name is entered, and the listed trip is called "Trip to Pamplona".
		assertEquals("Trip to Pamplona", text(row(list, 0), R.id.item_tv));
		assertEquals("07/07/2013 - 09/07/2013", text(row(list, 0), R.id.item_date));
		// Reads the stored trips back to confirm that the picked times are saved, and not only the
		// dates shown in the list.
		JSONArray stored = new JSONArray(MainFragment.getJson(a, "usuario_itinerarios", TestSupport.session(), false, false));
		assertEquals("09:30", stored.getJSONObject(0).getString("hora_inicio"));
		assertEquals("21:00", stored.getJSONObject(0).getString("hora_fin"));
	}

	@Test
	public void returnBeforeDepartureAndLongTripsAreRefused() throws Exception {
		TestSupport.reset();
		TestSupport.signedInUser();
		newTrip("Opening days", "06/07/2013", "10:00", "07/07/2013", "22:00");
		MenuActivity a = menu();
		list(a, R.id.my_trips_list);
		((ListView) a.findViewById(R.id.actions)).performItemClick(null, 2, 2);
		TestSupport.waitFor(() -> shown(a) instanceof CreateTripFragment && a.findViewById(R.id.trip_departure) != null);
		// The return date of 8 July falls before the departure date of 9 July, which must raise
		// the date_error alert.
		fill(a, new int[] { 2013, 7, 9, 10, 0 }, new int[] { 2013, 7, 8, 10, 0 });
		a.findViewById(R.id.create_trip2).performClick();
		assertEquals(a.getString(R.string.date_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// A return on 23 July is 14 days after the 9 July departure. That is refused with the
		// top_days toast, and the store still holds only the trip made by newTrip.
		pickDate(a, R.id.trip_return, 2013, 7, 23);
		a.findViewById(R.id.create_trip2).performClick();
		assertEquals(a.getString(R.string.top_days), ShadowToast.getTextOfLatestToast());
		assertEquals(1, new JSONArray(MainFragment.getJson(a, "usuario_itinerarios", TestSupport.session(), false, false)).length());
		// a later departure keeps a return still after it, and moves one that would fall before it
		pickDate(a, R.id.trip_departure, 2013, 7, 12);
		assertEquals("23/07/2013", text(a.getWindow().getDecorView(), R.id.trip_return));
		pickDate(a, R.id.trip_departure, 2013, 7, 25);
		assertEquals("25/07/2013", text(a.getWindow().getDecorView(), R.id.trip_return));
	}

	/**
	 * An interrupt is reported as false, the same as a timeout, so callers handle only one failure
	 * result.
	 */
	static boolean await(CountDownLatch latch, int seconds) {
		try {
			return latch.await(seconds, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			return false;
		}
	}

	/** Offline with nothing stored, cities and types fail to load: the form still opens, and online they load again. */
	@Test
	public void failedCityAndTypeLoadsNeitherHangTheFormNorStick() throws Exception {
		TestSupport.reset();
		TestSupport.signedInUser();
		newTrip("Opening days", "06/07/2013", "10:00", "07/07/2013", "22:00");
		ConnectivityManager cm = (ConnectivityManager) TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// Offline, with a fresh reset, there is no stored city or type list to fall back on.
		shadowOf(cm).setActiveNetworkInfo(null);
		// a slow background job ahead of the loads keeps them waiting until New trip is tapped
		CountDownLatch busy = new CountDownLatch(1), opened = new CountDownLatch(1);
		// The serial executor runs one task at a time, so every AsyncTask queued after this one
		// waits until busy is counted down.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> await(busy, 60));
		MenuActivity a = menu();
		AtomicBoolean hung = new AtomicBoolean();
		new Thread(() -> {
			// Setting the Cache flags sets the loading state as if the city load had ended, so a
			// main thread waiting on them can go on and the assert below reports the hang.
			if (!await(opened, 20)) { // lets a hung main thread go, so the case fails instead of hanging
				hung.set(true);
				Cache.cityLoading = false;
				Cache.cityLoaded = true;
			}
		}).start();
		// The shadow's click is used to open the form on row 2 while the loads are still held
		// back.
		shadowOf((ListView) a.findViewById(R.id.actions)).performItemClick(2);
		busy.countDown();
		TestSupport.waitFor(() -> a.findViewById(R.id.trip_type) != null);
		opened.countDown();
		assertFalse("the form hung", hung.get());
		// With both loads failed, the type spinner opens empty and does not block.
		assertEquals(0, ((Spinner) a.findViewById(R.id.trip_type)).getCount());
		shadowOf(cm).setActiveNetworkInfo(online);
		// Creating with no trip type selected must raise fileds_required, even after coming back
		// online.
		a.findViewById(R.id.create_trip2).performClick(); // back online, on the form with no trip type
		assertEquals(a.getString(R.string.fileds_required), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		SideMenuTest.click(a, 3);
		// The trips list shows the city of the trip made before the outage.
		assertEquals("Pamplona", text(row(list(a, R.id.my_trips_list), 0), R.id.item_city));
		SideMenuTest.click(a, 2);
		TestSupport.waitFor(() -> a.findViewById(R.id.trip_type) != null);
		// When the form opens again online, the types load in full. A failed load is not kept as
		// the result.
		assertEquals(4, ((Spinner) a.findViewById(R.id.trip_type)).getCount());
	}

	/** The clear icon of the autocomplete field (CustomAutoCompleteTextView) shows once text is typed. */
	@Test
	public void clearIconShowsOnceTextIsTyped() {
		CustomAutoCompleteTextView field = new CustomAutoCompleteTextView(TestSupport.app());
		// Index 2 of getCompoundDrawables is the right-hand drawable, which is where the clear
		// icon sits.
		assertNull(field.getCompoundDrawables()[2]);
		field.append("Pamplona");
		assertNotNull(field.getCompoundDrawables()[2]);
		field.setText("");
		assertNull(field.getCompoundDrawables()[2]);
	}
}
