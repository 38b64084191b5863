/*
 * Covers screens outside the side menu's fragments: the fiesta programme list and its day pages,
 * the programme PDF handed to a viewer, the legal terms page, and the about texts both as a menu
 * fragment and as their own activity. Navigation is followed through the intents each screen
 * starts. start checks that an intent names the expected class and then builds that activity from
 * it. title reads the second child of a screen's action bar.
 */
package org.torrolia.pamplona;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.torrolia.pamplona.EventTest.action;
import static org.torrolia.pamplona.EventTest.text;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.torrolia.pamplona.utils.ActualYear;

@RunWith(RobolectricTestRunner.class)
public class ProgrammeTest {

	/** Starts the activity the intent names, as the system would. */
	static <T extends Activity> T start(Class<T> type, Intent intent) {
		// This fails early when a screen opens some other activity, before Robolectric would build
		// the wrong type from the intent.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static String title(Activity activity) {
		// The title is the action bar's second child. The first child is clicked elsewhere as the
		// back or home button.
		return ((TextView) ((ViewGroup) activity.findViewById(R.id.actionbar)).getChildAt(1)).getText().toString();
	}

	@Test
	public void programmeListsTheDaysAndEachDayOpensItsText() throws Exception {
		TestSupport.reset();
		TestSupport.signedInUser();
		// Row 9 of the side menu opens the programme as a separate activity rather than a
		// fragment.
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		((ListView) menu.findViewById(R.id.actions)).performItemClick(null, 9, 9);
		SanFerminActivity programme = start(SanFerminActivity.class, shadowOf(menu).getNextStartedActivity());
		assertEquals(menu.getString(R.string.programa_fiestas), title(programme));
		String[] days = menu.getResources().getStringArray(R.array.program_dates);
		String[] texts = menu.getResources().getStringArray(R.array.program_dates_info);
		ListView list = programme.findViewById(R.id.my_program_list);
		// There are nine rows, one per entry of program_dates. Only the first and the last are
		// opened, which covers both ends of the index mapping.
		assertEquals(9, list.getCount());
		for (int day : new int[] {0, 8}) {
			assertEquals(days[day], list.getItemAtPosition(day));
			// The click passes the position, and the day screen shows the text at the same index
			// of program_dates_info.
			list.performItemClick(null, day, day);
			ProgramInfoActivity info = start(ProgramInfoActivity.class, shadowOf(programme).getNextStartedActivity());
			assertEquals(days[day], title(info));
			assertEquals(texts[day], text(info, R.id.day));
			((ViewGroup) info.findViewById(R.id.actionbar)).getChildAt(0).performClick();
			assertTrue(info.isFinishing());
		}
	}

	@Test
	public void pdfOpensInAViewerOrSaysThereIsNone() throws Exception {
		TestSupport.reset();
		SanFerminActivity programme = Robolectric.setupActivity(SanFerminActivity.class);
		// With checkActivities on, starting an intent that nothing resolves fails as it would on a
		// phone with no PDF viewer, so the toast path runs.
		shadowOf(programme.getApplication()).checkActivities(true);
		action(programme, 0);
		assertEquals(programme.getString(R.string.no_pdf), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(programme).getNextStartedActivity());

		// A viewer activity is registered with a filter for file URIs of PDF type. After that, the
		// same action starts a view intent.
		ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
		IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
		pdf.addCategory(Intent.CATEGORY_DEFAULT);
		pdf.addDataScheme("file");
		pdf.addDataType("application/pdf");
		shadowOf(programme.getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(programme.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
		action(programme, 0);
		Intent view = shadowOf(programme).getNextStartedActivity();
		// Before viewing, the asset is copied into the app's files directory, and the intent
		// points at that copy. The copy must match the asset byte for byte.
		File copy = new File(programme.getFilesDir(), "programa_2013.pdf");
		assertEquals("file://" + copy.getPath(), view.getDataString());
		assertEquals("application/pdf", view.getType());
		try (InputStream asset = programme.getAssets().open("programa_2013.pdf")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
		}
	}

	@Test
	public void legalTermsOpenFromEntryLoginAndSignUpAndClose() {
		TestSupport.reset();
		// The legal entry sits in the options menu of the entry, log-in and sign-up screens.
		// Sign-up also has its own legal button, which is checked after the loop.
		Activity[] from = { Robolectric.setupActivity(RegisterActivity.class), Robolectric.setupActivity(LoginActivity.class),
				Robolectric.setupActivity(RegisterPlusActivity.class) };
		for (Activity activity : from) {
			shadowOf(activity).clickMenuItem(R.id.textLegal);
			start(LegalActivity.class, shadowOf(activity).getNextStartedActivity());
		}
		from[2].findViewById(R.id.legal).performClick();
		LegalActivity legal = start(LegalActivity.class, shadowOf(from[2]).getNextStartedActivity());
		assertEquals(legal.getString(R.string.terms_title), title(legal));
		WebView page = legal.findViewById(R.id.legalText);
		assertEquals("file:///android_asset/legalhtml.html", shadowOf(page).getLastLoadedUrl());
		View bar = legal.findViewById(R.id.progressBar);
		// The page's WebViewClient is driven by hand: the progress bar shows when loading starts
		// and is gone when loading ends.
		shadowOf(page).getWebViewClient().onPageStarted(page, shadowOf(page).getLastLoadedUrl(), null);
		assertEquals(View.VISIBLE, bar.getVisibility());
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		assertEquals(View.GONE, bar.getVisibility());
		legal.onBackPressed();
		assertTrue(legal.isFinishing());
	}

	/** Checks the about screen's texts shown in that activity. */
	static void about(Activity activity) {
		assertEquals(activity.getString(R.string.app_name), text(activity, R.id.pamplona));
		// The version text is the version label, a space, then the version number.
		assertEquals(activity.getString(R.string.version) + " 1.0", text(activity, R.id.version_a));
		assertEquals("Torrolia \u00a9 " + ActualYear.getYear(), text(activity, R.id.copyright));
	}

	@Test
	public void aboutShowsNameVersionAndCopyrightInsideAndOutsideTheMenu() throws Exception {
		// Inside the menu, About is a fragment reached both from the options menu and from row 10.
		// Both its back image and the options-menu go-back return to the trips list.
		MenuActivity menu = EventTest.tripScreen();
		shadowOf(menu).clickMenuItem(R.id.textAbout);
		TestSupport.waitFor(() -> menu.findViewById(R.id.pamplona) != null);
		about(menu);
		menu.findViewById(R.id.imageBack).performClick();
		TestSupport.waitFor(() -> EventTest.list(menu, R.id.my_trips_list) != null);
		((ListView) menu.findViewById(R.id.actions)).performItemClick(null, 10, 10);
		TestSupport.waitFor(() -> menu.findViewById(R.id.pamplona) != null);
		about(menu);
		shadowOf(menu).clickMenuItem(R.id.textGoBack);
		TestSupport.waitFor(() -> EventTest.list(menu, R.id.my_trips_list) != null);

		// The stored preferences, session included, are cleared before the screens used outside
		// the menu are built.
		TestSupport.prefs().edit().clear().commit();
		Activity[] from = { Robolectric.setupActivity(RegisterActivity.class), Robolectric.setupActivity(LoginActivity.class),
				Robolectric.setupActivity(RegisterPlusActivity.class), Robolectric.setupActivity(PostRegisterActivity.class),
				Robolectric.setupActivity(LegalActivity.class), Robolectric.setupActivity(SanFerminActivity.class) };
		for (Activity activity : from) {
			// Outside the menu, About starts AboutActivity, and its back image finishes that
			// activity.
			shadowOf(activity).clickMenuItem(R.id.textAbout);
			AboutActivity about = start(AboutActivity.class, shadowOf(activity).getNextStartedActivity());
			about(about);
			about.findViewById(R.id.imageBack).performClick();
			assertTrue(about.isFinishing());
		}
	}
}
