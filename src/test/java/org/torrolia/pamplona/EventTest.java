/*
 * Tests the event and place detail screens opened from a trip: shown fields, the downloaded image
 * and its gallery intent, a rating sent to the server, share and contact intents, and going back.
 * tripScreen stores a trip over several days and opens it in a fresh MenuActivity. openEvent,
 * action, contactMenu, pick and gallery then drive the screen, and PlaceTest and EditTripTest
 * reuse them. The intents are read from Robolectric's record of started activities, which each
 * read takes off.
 */
package org.torrolia.pamplona;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.torrolia.pamplona.domain.Event;
import org.torrolia.pamplona.utils.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class EventTest {

	/** A signed-in user's new trip over 6-8 July 2013, opened from the trip list in the side menu's screen. */
	static MenuActivity tripScreen() throws Exception {
		TestSupport.reset();
		TestSupport.signedInUser();
		MyTripsTest.newTrip("Fiestas", "06/07/2013", "00:00", "08/07/2013", "23:59");
		// setup runs the activity through create, start and resume, so its side menu and trip list
		// start loading.
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		ListView trips = menu.findViewById(R.id.my_trips_list);
		// The trip list gets its adapter only after the user's trips are loaded.
		TestSupport.waitFor(() -> trips.getAdapter() != null);
		// A null view is enough, since only the position is used to pick the first trip.
		trips.performItemClick(null, 0, 0);
		// list returns null until the trip's event list exists and has an adapter, so it works
		// directly as a wait condition.
		TestSupport.waitFor(() -> list(menu, R.id.trip_events) != null);
		return menu;
	}

	/** The list with that id once it has its adapter, else null. */
	static ListView list(Activity activity, int id) {
		ListView list = activity.findViewById(id);
		// Null both when the view is not in the layout and when its adapter is not set yet.
		return list != null && list.getAdapter() != null ? list : null;
	}

	/** Clicks the row of the named event in the trip or edit list, and waits for the event screen. */
	static void openEvent(MenuActivity menu, String name) {
		ListView events = list(menu, R.id.trip_events);
		for (int i = 0; i < events.getCount(); i++) {
			// Only items that are Event are matched by name; any other list item is skipped.
			Object row = events.getItemAtPosition(i);
			if (row instanceof Event && ((Event) row).getName().equals(name)) {
				events.performItemClick(null, i, 0);
				// The event screen's root view appears only after the fragment change runs.
				TestSupport.waitFor(() -> menu.findViewById(R.id.event) != null);
				return;
			}
		}
		// Fails the test when no row has that name.
		throw new AssertionError("no event " + name);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Clicks action number i (0 is the first after the home button and the title) of the screen's bar. */
	static void action(Activity activity, int i) {
		((ViewGroup) activity.findViewById(R.id.actionbar)).getChildAt(2 + i).performClick();
		TestSupport.waitFor(() -> true);
	}

	/** Opens the options action (the third) and returns the titles of the menu it shows. */
	static List<String> contactMenu(Activity activity) {
		action(activity, 2);
		// The options appear as the latest alert dialog, and its list adapter holds the titles.
		ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < items.getCount(); i++)
			titles.add(items.getItem(i).toString());
		return titles;
	}

	/** Picks the menu entry with that title and returns the intent it started. */
	static Intent pick(Activity activity, String title) {
		// contactMenu opens the dialog again on each call, so the click lands in a new menu; the
		// title's index there chooses the item.
		int i = contactMenu(activity).indexOf(title);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
		// Takes the next recorded started intent, which the click has just added.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Waits for the image on screen to be downloaded and saved under that name, and checks that its gallery link opens that file. */
	static void gallery(Activity activity, String file) {
		// The path the image is expected at, worked out from the file name before the download
		// ends.
		File saved = new File(FileUtils.getSavedImagePath(activity, file));
		// The progress bar turns INVISIBLE when the image load is over, so the file can be checked
		// after that.
		TestSupport.waitFor(() -> activity.findViewById(R.id.progressBar1).getVisibility() == View.INVISIBLE);
		assertTrue(saved.isFile());
		activity.findViewById(R.id.event_image).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("file", intent.getScheme());
		assertEquals(saved.getPath(), intent.getData().getPath());
		assertEquals("image/*", intent.getType());
	}

	@Test
	public void eventFromATripShowsItsDetailsRatesSharesAndGoesBack() throws Exception {
		MenuActivity menu = tripScreen();
		openEvent(menu, "Chupinazo");
		assertEquals("Chupinazo", text(menu, R.id.event_title));
		assertEquals("Tradition", text(menu, R.id.activity_type));
		assertEquals("Pamplona Tourist Office", text(menu, R.id.event_description_author));
		assertEquals(menu.getString(R.string.duration) + " 00:30", text(menu, R.id.event_duration));
		assertEquals("Photo: Town hall", text(menu, R.id.image_author));
		assertTrue(shadowOf((WebView) menu.findViewById(R.id.event_description)).getLastLoadData().data
				.contains("town hall balcony"));
		gallery(menu, "red.png");

		RatingBar rating = menu.findViewById(R.id.rating);
		// The event is shown with a rating of 5 before the user rates it.
		assertEquals(5f, rating.getRating(), 0.01f);
		rating.setRating(1);
		// Calls the listener with fromUser true, as a user's touch reports it; setRating alone
		// does not report a user change.
		rating.getOnRatingBarChangeListener().onRatingChanged(rating, 1, true);
		TestSupport.waitFor(() -> menu.getString(R.string.rate_ok).equals(ShadowToast.getTextOfLatestToast()));
		// Reads the trip in full straight from the server to check the event's new valoracion.
		JSONArray events = TestSupport.ask("itinerario_show_completo_imagenes", "&itinerario_id="
				+ TripFragment.currentTrip.getId()).getJSONArray("eventos");
		assertEquals("4.7", events.getJSONObject(0).getJSONObject("evento").getString("valoracion"));

		action(menu, 1);
		// The share intent is wrapped in the chooser, so the real one is in its EXTRA_INTENT.
		Intent share = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(
				"Chupinazo http://travelplanner.example/cities/pamplona/plaza-consistorial/chupinazo/36/1/1"));

		// Action 0 goes back from the event to the trip screen.
		action(menu, 0);
		TestSupport.waitFor(() -> menu.findViewById(R.id.trip) != null);
	}

	@Test
	public void imagesWhoseNameHasASpaceOpenInTheGallery() throws Exception {
		MenuActivity menu = tripScreen();
		openEvent(menu, "Opening concert");
		// The name has spaces, so the saved path and the file URI must both hold them.
		gallery(menu, "plaza del castillo.png");
		// Deleting the file makes the place screen download the same image again, instead of
		// finding the old copy.
		new File(FileUtils.getSavedImagePath(menu, "plaza del castillo.png")).delete();
		menu.findViewById(R.id.location_link).performClick();
		TestSupport.waitFor(() -> menu.findViewById(R.id.location) != null);
		assertEquals("Plaza del Castillo", text(menu, R.id.event_title));
		gallery(menu, "plaza del castillo.png");
	}

	@Test
	public void backFromAnEventOfTheEditListReturnsToTheEditList() throws Exception {
		MenuActivity menu = tripScreen();
		// On the trip screen, action 0 opens the edit list.
		action(menu, 0);
		TestSupport.waitFor(() -> menu.findViewById(R.id.edit_trip) != null && list(menu, R.id.trip_events) != null);
		openEvent(menu, "Encierro");
		assertEquals("Encierro", text(menu, R.id.event_title));
		action(menu, 0);
		TestSupport.waitFor(() -> menu.findViewById(R.id.edit_trip) != null && list(menu, R.id.trip_events) != null);
	}

	@Test
	public void contactMenuOffersOnlyWhatTheServerShows() throws Exception {
		MenuActivity menu = tripScreen();
		openEvent(menu, "Chupinazo");
		// With the event's full contact data the menu offers calling, e-mail, web and map in this
		// order.
		assertEquals(asList(menu.getString(R.string.call_fixed), menu.getString(R.string.send_email),
				menu.getString(R.string.open_web), menu.getString(R.string.view_in_map)), contactMenu(menu));
		assertEquals("tel:948420100", pick(menu, menu.getString(R.string.call_fixed)).getDataString());
		// The e-mail intent also comes wrapped in a chooser.
		Intent mail = pick(menu, menu.getString(R.string.send_email)).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("info@town-hall.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("http://www.town-hall.example", pick(menu, menu.getString(R.string.open_web)).getDataString());
		assertEquals("geo:42.81845,-1.64396?q=42.81845,-1.64396(Plaza%20Consistorial)&z=15",
				pick(menu, menu.getString(R.string.view_in_map)).getData().toString());

		menu.onBackPressed();
		TestSupport.waitFor(() -> menu.findViewById(R.id.trip) != null);
		openEvent(menu, "Fireworks: opening night");
		// An event with no contact data offers only the map.
		assertEquals(asList(menu.getString(R.string.view_in_map)), contactMenu(menu));
	}
}
