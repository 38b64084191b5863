/*
 * Drives the profile screen inside MenuActivity through its side menu. Each test resets the app's
 * static state, makes a signed-in user on the server, opens the menu and then the profile row, and
 * checks four things: what the screen loads, how the country, region and city spinners follow one
 * another, what save sends and what save refuses. Other tests reuse the helpers here. openProfile
 * waits for the loaded name and a closed wait dialog, and select picks a spinner item by its text.
 * save presses the third action-bar child, and firstInterest reads the first general-preference
 * row to see which language the server answered in.
 */
package org.torrolia.pamplona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.torrolia.pamplona.EventTest.text;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile screen loads the user from usuario_perfil, edits it and saves it. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/** A spinner tells its listener of a new selection once, at layout, as on a device (Robolectric's own shadow adds a call). */
	@Before
	public void realSpinners() {
		// Set before each test, so the activity built inside the test reads it; the
		// country-to-region-to-city chain depends on selection callbacks behaving as the class
		// comment says.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void shadowSpinners() {
		// Cleared after each test so the setting does not leak into other test classes run later
		// in the same JVM.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	static MenuActivity openProfile(MenuActivity menu) {
		SideMenuTest.click(menu, 0);
		// Position 0 opens the profile. The name field fills only after the server answer arrives,
		// and the wait dialog must also be closed. A dialog must already have been shown, because
		// getLatestDialog is dereferenced without a null check.
		TestSupport.waitFor(() -> text(menu, R.id.user_name).length() > 0 && !ShadowDialog.getLatestDialog().isShowing());
		return menu;
	}

	static String selected(MenuActivity menu, int id) {
		// String.valueOf turns a null selection into the text "null" instead of throwing, so an
		// empty spinner fails the caller's assert rather than this helper.
		return String.valueOf(((Spinner) menu.findViewById(id)).getSelectedItem());
	}

	static void select(MenuActivity menu, int id, String item) {
		Spinner spinner = menu.findViewById(id);
		// Items are matched by their string form. If several match, the last one wins; if none
		// matches, the selection stays as it was and nothing fails.
		for (int i = 0; i < spinner.getCount(); i++)
			if (String.valueOf(spinner.getItemAtPosition(i)).equals(item))
				spinner.setSelection(i);
		// The condition holds at once, so this only runs the main looper one round, letting the
		// selection listener and anything it posts run.
		TestSupport.waitFor(() -> true);
	}

	/**
	 * The save button is found only by its position, as the third child of the action bar.
	 */
	static void save(MenuActivity menu) {
		((ViewGroup) menu.findViewById(R.id.actionbar)).getChildAt(2).performClick();
	}

	static String firstInterest(MenuActivity menu) {
		// Position 5 opens the general preferences. Their first row is a label the server
		// supplies, which shows which language the app asked for.
		SideMenuTest.click(menu, 5);
		ViewGroup interests = menu.findViewById(R.id.general_pref);
		TestSupport.waitFor(() -> interests.getChildCount() > 0);
		return ((TextView) interests.getChildAt(0)).getText().toString();
	}

	@Test
	public void profileLoadsAndSavesInTheChosenLanguage() throws Exception {
		TestSupport.reset();
		TestSupport.signedInUser();
		MenuActivity menu = SideMenuTest.openMenu();
		// Before any change the server labels come in English, matching the phone language shown
		// below.
		assertEquals("1. Shows", firstInterest(menu));
		openProfile(menu);
		// All loaded fields are joined with | so that a single failure shows every value at once.
		assertEquals("Test|User|Female|07/07/1990|Spain|Navarra|Pamplona|Phone language", text(menu, R.id.user_name) + "|"
				+ text(menu, R.id.user_surname) + "|" + selected(menu, R.id.genders) + "|" + text(menu, R.id.birth) + "|"
				+ selected(menu, R.id.country) + "|" + selected(menu, R.id.region) + "|" + selected(menu, R.id.city) + "|"
				+ selected(menu, R.id.language));
		assertNotNull(((ImageView) menu.findViewById(R.id.avatar)).getDrawable());
		select(menu, R.id.country, "France");
		// Changing the country reloads the regions, and the new region reloads the cities. Both
		// therefore change on their own once their lists come back, and the test waits for both.
		TestSupport.waitFor(() -> selected(menu, R.id.region).equals("Nouvelle-Aquitaine") && selected(menu, R.id.city).equals("Bayonne"));
		select(menu, R.id.region, "Occitanie");
		TestSupport.waitFor(() -> selected(menu, R.id.city).equals("Toulouse"));
		((EditText) menu.findViewById(R.id.user_name)).setText("Maite");
		((EditText) menu.findViewById(R.id.user_surname)).setText("Goñi");
		((Button) menu.findViewById(R.id.birth)).setText("05/03/1985");
		select(menu, R.id.genders, "Male");
		((Spinner) menu.findViewById(R.id.language)).setSelection(1);
		save(menu);
		// A successful save finishes this activity and starts a new MenuActivity, which is picked
		// up below.
		TestSupport.waitFor(menu::isFinishing);

		JSONObject profile = TestSupport.ask("usuario_perfil", "");
		// The birth typed as day/month/year is stored as year-month-day. Gender and city come back
		// as the numeric ids the server keeps for the chosen items.
		assertEquals("Maite Goñi 1985-03-05 5 52", profile.getString("nombre") + " " + profile.getString("apellidos") + " "
				+ profile.getString("fecha_nacimiento") + " " + profile.getInt("sexo_id") + " " + profile.getString("cities_id"));
		// The menu is rebuilt from the intent the save started. The row titles, the server labels
		// and the spinner items now all come in Spanish, the language picked at index 1 of the
		// language spinner.
		MenuActivity again = Robolectric.buildActivity(MenuActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		SideMenuTest.settle(again);
		assertEquals("Maite", SideMenuTest.title(again, 0));
		assertEquals("Nuevo viaje", SideMenuTest.title(again, 2));
		assertEquals("1. Espectáculos", firstInterest(again));
		assertEquals("Hombre", selected(openProfile(again), R.id.genders));
		SideMenuTest.click(again, 2);
		Spinner type = again.findViewById(R.id.trip_type);
		// The trip-type spinner fills from the server, so the test waits until all four types have
		// arrived before reading one.
		TestSupport.waitFor(() -> type.getCount() == 4);
		assertEquals("Amigos", type.getItemAtPosition(2).toString());
	}

	@Test
	public void withoutNetworkPlacesSaySoAndAProfileThatCannotLoadGivesWayToTheTrips() throws Exception {
		TestSupport.reset();
		TestSupport.signedInUser();
		TestSupport.ask("crear_itinerario", "&nombre=Fiestas&ciudad_id=36&tipo_viaje_id=1&fecha_inicio=07/07/2013"
				+ "&hora_inicio=10:00&fecha_fin=08/07/2013&hora_fin=22:00");
		MenuActivity menu = openProfile(SideMenuTest.openMenu());
		ConnectivityManager net = (ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be restored after going offline.
		NetworkInfo on = net.getActiveNetworkInfo();
		AccountTest.offline();
		String noConnection = menu.getString(R.string.no_connection_title);
		// Changing the region or the country both ask the server for new lists, so each one raises
		// the no-connection alert instead.
		assertEquals(noConnection, AccountTest.alertOn(() -> select(menu, R.id.region, "Madrid")));
		assertEquals(noConnection, AccountTest.alertOn(() -> select(menu, R.id.country, "France")));
		shadowOf(net).setActiveNetworkInfo(on);
		// With the network back, the profile row is clicked through the list shadow, and the next
		// line cuts the network before the looper runs the load.
		shadowOf((ListView) menu.findViewById(R.id.actions)).performItemClick(0);
		AccountTest.offline(); // the network drops as the profile opens
		// A profile that cannot load gives way to the trips screen, shows a toast and leaves no
		// wait dialog open.
		TestSupport.waitFor(() -> SideMenuTest.shown(menu) instanceof MainFragment);
		assertEquals(noConnection, ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void saveRefusesEmptyNamesAndABirthNotInThePast() throws Exception {
		TestSupport.reset();
		TestSupport.signedInUser();
		MenuActivity menu = openProfile(SideMenuTest.openMenu());
		EditText name = menu.findViewById(R.id.user_name), surname = menu.findViewById(R.id.user_surname);
		// The rules are checked in order: empty name, then empty surname, then a birth not in the
		// past. Each one is refused with its own toast.
		name.setText("");
		save(menu);
		assertEquals(menu.getString(R.string.fill_name), ShadowToast.getTextOfLatestToast());
		name.setText("Maite");
		surname.setText("");
		save(menu);
		assertEquals(menu.getString(R.string.fill_surname), ShadowToast.getTextOfLatestToast());
		surname.setText("Goñi");
		menu.findViewById(R.id.birth).performClick();
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// A year far ahead is accepted by the picker, and the button shows it, but save rejects it
		// and the activity stays open.
		picker.updateDate(2090, Calendar.JANUARY, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> true);
		assertEquals("01/01/2090", text(menu, R.id.birth));
		save(menu);
		assertEquals(menu.getString(R.string.year_not_correct), ShadowToast.getTextOfLatestToast());
		assertFalse(menu.isFinishing());
		((Button) menu.findViewById(R.id.birth)).setText("05/03/1985");
		surname.setText("   ");
		// A surname made only of spaces gets past the app's empty check, so the request goes out
		// and the server refuses it. The alert shows the server's message, a toast follows, and no
		// progress dialog is left showing.
		assertEquals("Name and surname are required.", AccountTest.alertOn(() -> save(menu)));
		assertEquals(menu.getString(R.string.save_preferences_error), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		// The server still holds the name set at sign-in, so nothing was saved.
		assertEquals("Test", TestSupport.ask("usuario_perfil", "").getString("nombre"));
	}

	@Test
	public void aProfileTheServerWillNotLoadStillOpensThePickerAndAsksForTheBirth() throws Exception {
		TestSupport.reset();
		TestSupport.signedInUser();
		MenuActivity menu = SideMenuTest.openMenu();
		// Logging out on the server ends the session the app still holds, so the profile request
		// that follows is refused.
		TestSupport.ask("logout", ""); // the session expires on the server
		assertEquals("Your session has expired. Please log in again.", AccountTest.alertOn(() -> SideMenuTest.click(menu, 0)));
		ShadowDialog.getLatestDialog().dismiss();
		menu.findViewById(R.id.birth).performClick();
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// With no birth loaded, the date picker opens on the current year.
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), picker.getDatePicker().getYear());
		picker.dismiss();
		((EditText) menu.findViewById(R.id.user_name)).setText("Maite");
		((EditText) menu.findViewById(R.id.user_surname)).setText("Goñi");
		save(menu);
		// Name and surname are filled but the birth never was, so save asks for it.
		assertEquals(menu.getString(R.string.fill_birth), ShadowToast.getTextOfLatestToast());
	}
}
