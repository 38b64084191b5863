/*
 * Robolectric test that opens every activity and every MenuActivity content fragment the way the
 * app reaches them, then checks that each screen's visible texts include its title. It reaches
 * screens through Intents that earlier screens started, through list clicks and through side menu
 * rows. The texts helper walks the whole view tree, and on the way it fails on any image with no
 * picture and on any text that looks like an unresolved resource name. TestSupport.reset clears
 * state between the signed-out run and the signed-in run. The menu run stores USER_CULTURE before
 * MenuActivity opens, so its fragments show Spanish text.
 */
package org.torrolia.pamplona;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.torrolia.pamplona.help.HelpInitialActivity;
import org.torrolia.pamplona.utils.Sectionable;
import org.torrolia.pamplona.utils.UserDB;

/**
 * Every activity, and every fragment in MenuActivity's content pane (in Spanish, USER_CULTURE 1), opens as
 * the app opens it and shows its title. A missing layout, string or id throws; a missing image or a text that reads
 * as an id fails the check.
 */
@RunWith(RobolectricTestRunner.class)
public class AllScreensTest {

	/** The texts a screen shows; each must read as words, each image must have its picture. */
	static List<String> texts(View view, List<String> out) {
		// A hidden view is skipped along with all its children, so texts inside a collapsed group
		// are neither checked nor collected.
		if (view.getVisibility() != View.VISIBLE)
			return out;
		// Because of operator precedence, the check is: a drawable, or a background on a plain
		// ImageView. An ImageButton always needs a drawable, since a button background alone does
		// not count as a picture.
		if (view instanceof ImageView)
			assertTrue("no image in " + view, ((ImageView) view).getDrawable() != null
					|| !(view instanceof ImageButton) && view.getBackground() != null);
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString();
			// The pattern fails on snake_case words such as a resource name, on "@type/"
			// references, on "0x7f" and on "res/" paths, anywhere in the text. The (?s) flag lets
			// it match across line breaks.
			assertTrue("not words: " + text, !text.matches("(?s).*(\\b[a-z]+_[a-z_0-9]+\\b|@[a-z]+/|0x7f|res/).*"));
			out.add(text);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
		// The same list is passed down through the recursion, so texts are gathered depth-first in
		// child order.
		return out;
	}

	static void shows(View screen, String title) {
		List<String> texts = texts(screen, new ArrayList<String>());
		assertTrue(title + " in " + texts, texts.contains(title));
	}

	static Activity start(Class<? extends Activity> type, Intent intent) {
		// setup() runs the activity through create, start and resume, and the visible state, so
		// its views are laid out before they are read.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// The condition is already true. The call only adds the settle step waitFor gives, after
		// the start has queued work.
		TestSupport.waitFor(() -> true);
		return activity;
	}

	static void shows(Activity activity, int title) {
		shows(activity.getWindow().getDecorView(), activity.getString(title));
	}

	/**
	 * Settles the menu first, so the fragment read is the one just committed and not the one it
	 * replaced.
	 */
	static void shows(MenuActivity menu, Class<?> type, String title) {
		SideMenuTest.settle(menu);
		Fragment shown = SideMenuTest.shown(menu);
		assertTrue(type + " shown, not " + shown, type.isInstance(shown));
		shows(shown.getView(), title);
	}

	/** Clicks the first row of the list that holds an event (or a day, when section is true). */
	static void clickRow(MenuActivity menu, int list, boolean section) {
		ListView rows = menu.findViewById(list);
		// The adapter is set once the list's data has loaded, so reading the rows before that
		// would find none.
		TestSupport.waitFor(() -> rows.getAdapter() != null);
		for (int i = 0; i < rows.getCount(); i++) {
			Object row = rows.getItemAtPosition(i);
			// Rows that are not Sectionable are passed over. The first row whose isSection()
			// equals section is the one clicked.
			if (row instanceof Sectionable && ((Sectionable) row).isSection() == section) {
				rows.performItemClick(null, i, 0);
				TestSupport.waitFor(() -> true);
				return;
			}
		}
		// Reached only when no row of the wanted kind exists.
		throw new AssertionError("no row");
	}

	@Test
	public void everyScreenOpensWithItsTitle() throws Exception {
		TestSupport.reset();
		Intent email = new Intent().putExtra("email", "new@example.com");
		// The Intent is null here, so the activity starts with no extras.
		shows(start(RegisterActivity.class, null), R.string.app_name);
		shows(start(LoginActivity.class, email), R.string.login_button);
		shows(start(RegisterPlusActivity.class, email), R.string.registration);
		shows(start(PostRegisterActivity.class, null), R.string.register_success1);
		shows(start(LegalActivity.class, null), R.string.terms_title);
		shows(start(AboutActivity.class, null), R.string.app_name);
		shows(start(HelpInitialActivity.class, null), R.string.help);
		Activity programme = start(SanFerminActivity.class, null);
		shows(programme, R.string.programa_fiestas);
		((ListView) programme.findViewById(R.id.my_program_list)).performItemClick(null, 8, 8);
		shows(start(ProgramInfoActivity.class, shadowOf(programme).getNextStartedActivity()), R.string.julio_14);

		String[] account = TestSupport.newAccount();
		// Only create() is run, so the wait dialog the activity shows while it signs in with the
		// new account can still be read before the activity finishes.
		Activity login = Robolectric.buildActivity(PostLoginActivity.class, new Intent().putExtra(PostLoginActivity.REQ,
				"login_android").putExtra(PostLoginActivity.USER, account[0]).putExtra(PostLoginActivity.PASS, account[1])).create().get();
		shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), login.getString(R.string.wait_extended));
		TestSupport.waitFor(login::isFinishing);
		// When the login finishes, PostLoginActivity starts InitialRegistrationActivity, and its
		// Intent is replayed here.
		shows(start(InitialRegistrationActivity.class, shadowOf(login).getNextStartedActivity()), R.string.register_initial);

		TestSupport.reset();
		TestSupport.signedInUser();
		// Gives the signed-in user one trip, named Fiestas, so the trips list has a row 0 to open.
		TestSupport.ask("crear_itinerario", "&nombre=Fiestas&ciudad_id=36&tipo_viaje_id=1&fecha_inicio=06/07/2013"
				+ "&hora_inicio=00:00&fecha_fin=07/07/2013&hora_fin=23:59");
		TestSupport.prefs().edit().putInt("USER_CULTURE", 1).commit();
		MenuActivity menu = SideMenuTest.openMenu();
		shows(menu, MainFragment.class, "Mis viajes");
		((ListView) menu.findViewById(R.id.my_trips_list)).performItemClick(null, 0, 0);
		shows(menu, TripFragment.class, "Fiestas");
		// A day row starts MyMapActivity, and an event row (two lines down) opens EventFragment
		// inside the menu.
		clickRow(menu, R.id.trip_events, true);
		shows(start(MyMapActivity.class, shadowOf(menu).getNextStartedActivity()), R.string.trip_title);
		clickRow(menu, R.id.trip_events, false);
		shows(menu, EventFragment.class, menu.getString(R.string.event_title));
		menu.findViewById(R.id.report_info).performClick();
		shows(start(ReportActivity.class, shadowOf(menu).getNextStartedActivity()), R.string.report);
		menu.findViewById(R.id.location_link).performClick();
		shows(menu, LocationFragment.class, menu.getString(R.string.location_title));
		// Side menu row 3 returns to the trips list, so the trip can be opened again before its
		// edit action is tapped.
		SideMenuTest.click(menu, 3);
		((ListView) menu.findViewById(R.id.my_trips_list)).performItemClick(null, 0, 0);
		SideMenuTest.settle(menu);
		((ViewGroup) menu.findViewById(R.id.actionbar)).getChildAt(2).performClick();
		shows(menu, EditTripFragment.class, menu.getString(R.string.clear));

		// These three arrays run in parallel: side menu row, the fragment it must show, and the
		// title string. They must stay the same length.
		int[] rows = { 0, 2, 5, 6, 7, 10 };
		Class<?>[] screens = { UserFragment.class, CreateTripFragment.class, GeneralFragment.class, SpecificPrefFragment.class,
				LocationPrefFragment.class, AboutFragment.class };
		int[] titles = { R.string.language, R.string.create_trip, R.string.general_preferences,
				R.string.specific_activities_preferences, R.string.specific_ubications_preferences, R.string.app_name };
		for (int i = 0; i < rows.length; i++) {
			SideMenuTest.click(menu, rows[i]);
			shows(menu, screens[i], menu.getString(titles[i]));
		}
		// Nothing in the app opens this screen or fills the table it reads: the test stores the user.
		new UserDB(menu, "DBUser", null, 1).insertUser(1, "Test", "User", null, "Pamplona", "Navarra", "España", "Mujer", "07/07/1990");
		// The fragment is put into the content pane directly, since no menu row leads to it.
		menu.getSupportFragmentManager().beginTransaction().replace(R.id.content, new ShowUserFragment()).commit();
		TestSupport.waitFor(() -> true);
		shows(menu, ShowUserFragment.class, "Test");
	}
}
