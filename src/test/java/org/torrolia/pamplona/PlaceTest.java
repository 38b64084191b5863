/*
 * Tests the place screen opened from an event's location link: its details and image, sharing, its
 * contacts and map, and the two ways back to the event. It uses EventTest's helpers for the trip,
 * the actions, the contact menu and the gallery check.
 */
package org.torrolia.pamplona;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.torrolia.pamplona.EventTest.action;
import static org.torrolia.pamplona.EventTest.text;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaceTest {

	@Test
	public void placeOfAnEventShowsItsDetailsSharesOffersContactsAndGoesBack() throws Exception {
		MenuActivity menu = EventTest.tripScreen();
		EventTest.openEvent(menu, "Peñas parade");
		// The link's text is the view_ubic string followed by the place's name.
		assertEquals(menu.getString(R.string.view_ubic) + " Plaza de Toros", text(menu, R.id.location_link));
		menu.findViewById(R.id.location_link).performClick();
		// The place screen's root view appears once the fragment change runs.
		TestSupport.waitFor(() -> menu.findViewById(R.id.location) != null);
		assertEquals("Plaza de Toros", text(menu, R.id.event_title));
		assertTrue(shadowOf((WebView) menu.findViewById(R.id.event_description)).getLastLoadData().data.contains("The bullring"));
		assertEquals("Casa de Misericordia", text(menu, R.id.event_description_author));
		assertEquals("Photo: Casa de Misericordia", text(menu, R.id.image_author));
		// The place's image is downloaded and opened in the gallery like an event's.
		EventTest.gallery(menu, "red.png");

		action(menu, 1);
		Intent share = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Action 1 shares the place's name with its page.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Plaza de Toros http://cityplanner.example/cities/pamplona/plaza-de-toros/36/3"));

		assertEquals(asList(menu.getString(R.string.call_fixed), menu.getString(R.string.send_email),
				menu.getString(R.string.open_web), menu.getString(R.string.view_in_map)), EventTest.contactMenu(menu));
		// The map intent puts the place's coordinates and its encoded name into a geo URI.
		assertEquals("geo:42.81569,-1.63774?q=42.81569,-1.63774(Plaza%20de%20Toros)&z=15",
				EventTest.pick(menu, menu.getString(R.string.view_in_map)).getData().toString());

		// The textSeeEvent menu item goes from the place back to its event.
		shadowOf(menu).clickMenuItem(R.id.textSeeEvent);
		TestSupport.waitFor(() -> menu.findViewById(R.id.event) != null);
		assertEquals("Peñas parade", text(menu, R.id.event_title));
		menu.findViewById(R.id.location_link).performClick();
		TestSupport.waitFor(() -> menu.findViewById(R.id.location) != null);
		// Action 0 from the place also goes back to the event it was opened from.
		action(menu, 0);
		TestSupport.waitFor(() -> menu.findViewById(R.id.event) != null);
		assertEquals("Peñas parade", text(menu, R.id.event_title));
	}
}
