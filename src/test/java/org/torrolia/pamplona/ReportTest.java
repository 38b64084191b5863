/*
 * Checks the report screen reached from an event page and from its place page. report opens the
 * screen from whatever the menu activity shows, types the text and presses send, the third child
 * of the report content. lastReport reads back what the server kept: the last JSON line of
 * reports.txt in the outbox. Each kept report carries a tipo telling event from place, the item's
 * id and the text.
 */
package org.torrolia.pamplona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

	/** Opens the report screen from the screen shown in the menu activity and sends the text; returns the report screen. */
	static ReportActivity report(MenuActivity menu, String text) {
		menu.findViewById(R.id.report_info).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
		((EditText) report.findViewById(R.id.report_text)).setText(text);
		((ViewGroup) report.findViewById(R.id.report_content)).getChildAt(2).performClick();
		return report;
	}

	/** The last report the backend stand-in kept. */
	static JSONObject lastReport() throws Exception {
		List<String> lines = Files.readAllLines(new File(TestSupport.OUTBOX, "reports.txt").toPath());
		// Only the last line is read, so each check must come right after its own report. An empty
		// file makes get(-1) throw.
		return new JSONObject(lines.get(lines.size() - 1));
	}

	@Test
	public void reportsOfAnEventAndOfItsPlaceReachTheServer() throws Exception {
		MenuActivity menu = EventTest.tripScreen();
		EventTest.openEvent(menu, "Chupinazo");
		// Empty text is refused with a toast, and the screen stays open.
		ReportActivity empty = report(menu, "");
		assertEquals(menu.getString(R.string.fill_report), ShadowToast.getTextOfLatestToast());
		// One looper round lets any pending finish take effect before the check.
		TestSupport.waitFor(() -> true);
		assertFalse(empty.isFinishing());

		Activity sent = report(menu, "It starts at noon, not at 12:30");
		TestSupport.waitFor(sent::isFinishing);
		assertEquals(menu.getString(R.string.report_ok), ShadowToast.getTextOfLatestToast());
		JSONObject kept = lastReport();
		// An event report is kept with tipo e and the id of the opened event.
		assertEquals("e", kept.getString("tipo"));
		assertEquals(1, kept.getInt("id"));
		assertEquals("It starts at noon, not at 12:30", kept.getString("texto"));
		// Characters with meaning in a query string (&, %, =) must arrive unchanged, which shows
		// the text is encoded before it is sent.
		Activity marks = report(menu, "Rocket & band: 100% = late");
		TestSupport.waitFor(marks::isFinishing);
		assertEquals("Rocket & band: 100% = late", lastReport().getString("texto"));

		// The place link opens the location screen, and a report from there is kept with tipo u.
		menu.findViewById(R.id.location_link).performClick();
		TestSupport.waitFor(() -> menu.findViewById(R.id.location) != null);
		Activity place = report(menu, "The square is closed");
		TestSupport.waitFor(place::isFinishing);
		kept = lastReport();
		assertEquals("u", kept.getString("tipo"));
		assertEquals(1, kept.getInt("id"));
		assertEquals("The square is closed", kept.getString("texto"));
	}
}
