/*
 * Robolectric tests that drive the account screens end to end, each starting with
 * TestSupport.reset. Each test makes a fresh account through TestSupport.newAccount, whose first
 * element is the email and second the password. Helpers open screens and wait on background work
 * with TestSupport.waitFor. They read which activity a screen started next and which dialog or
 * toast it showed. Dialogs are clicked through their buttons, with the main looper idled so the
 * resulting work runs. Some tests also check server state afterwards through MainFragment.getJson
 * or TestSupport.ask, using the session that TestSupport.session returns.
 */
package org.torrolia.pamplona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.torrolia.pamplona.help.HelpInitialActivity;
import org.torrolia.pamplona.utils.FileUtils;
import org.torrolia.pamplona.utils.ServerErrorException;

/** Account screens: sign-up, return with a stored session, profile completion, help tour and log-out, on the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Takes the next intent the activity started and consumes it, so a second call sees the
	 * following start; if nothing was started, the call throws and the test fails.
	 */
	private static String opened(Activity from) {
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * ProgressDialog is itself an AlertDialog, so the wait skips it and returns only once a
	 * message alert is the latest.
	 */
	private static AlertDialog messageDialog() {
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		// Idling the main looper runs the work the click posted, such as a fragment transaction or
		// an activity start.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---- sign-up

	private static RegisterPlusActivity signUp(String email, boolean terms) {
		// setup runs the create, start and resume steps, so the form's views exist before the
		// checkbox and button are touched.
		RegisterPlusActivity screen = Robolectric.buildActivity(RegisterPlusActivity.class,
				new Intent(TestSupport.app(), RegisterPlusActivity.class).putExtra(RegisterPlusActivity.USER, email)).setup().get();
		((CheckBox) screen.findViewById(R.id.register_terms)).setChecked(terms);
		screen.findViewById(R.id.register_button).performClick();
		return screen;
	}

	@Test
	public void signUpCreatesTheAccountAndMailsAPasswordThatLogsIn() throws Exception {
		TestSupport.reset();
		// nanoTime makes the address new on every run, so registration never meets an existing
		// account.
		String email = "new+" + System.nanoTime() + "@example.com";
		RegisterPlusActivity screen = signUp(email, true);
		TestSupport.waitFor(screen::isFinishing);
		assertEquals(PostRegisterActivity.class.getName(), opened(screen));
		// The mail is read as one text file per recipient in TestSupport.OUTBOX.
		String mail = Files.readString(new File(TestSupport.OUTBOX, email + ".txt").toPath());
		// (?s) lets .* span lines, and the greedy leading .* picks the last "password: " in the
		// mail: "Your password: Ab12cd" followed by a line break gives Ab12cd.
		String password = mail.replaceAll("(?s).*password: (\\S+).*", "$1");
		// A first log-in goes to InitialRegistrationActivity, the profile form, which profileForm
		// below also relies on.
		assertEquals(InitialRegistrationActivity.class.getName(), TestSupport.logIn(email, password).getComponent().getClassName());
	}

	@Test
	public void signUpNeedsTheTermsAndRefusesARegisteredEmail() throws Exception {
		TestSupport.reset();
		// newAccount's email is already registered, so the second attempt reaches the duplicate
		// check.
		String email = TestSupport.newAccount()[0];
		RegisterPlusActivity screen = signUp(email, false);
		// With the terms box unchecked, the screen answers with the read_terms toast.
		assertEquals(screen.getString(R.string.read_terms), ShadowToast.getTextOfLatestToast());
		((CheckBox) screen.findViewById(R.id.register_terms)).setChecked(true);
		screen.findViewById(R.id.register_button).performClick();
		AlertDialog dialog = messageDialog();
		assertEquals("This e-mail is already registered.", shadowOf(dialog).getMessage().toString());
		// Confirming the duplicate-email alert opens LoginActivity and finishes the sign-up
		// screen.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(LoginActivity.class.getName(), opened(screen));
		assertTrue(screen.isFinishing());
	}

	// ---- return with a stored session

	@Test
	public void storedSessionSkipsTheEntryToTheHelpThenTheMenu() throws Exception {
		TestSupport.reset();
		String[] account = TestSupport.newAccount();
		TestSupport.logIn(account[0], account[1]);
		// RegisterActivity is the entry screen; with a stored session and HELP unset it finishes
		// and starts the help tour.
		RegisterActivity entry = Robolectric.setupActivity(RegisterActivity.class);
		assertTrue(entry.isFinishing());
		assertEquals(HelpInitialActivity.class.getName(), opened(entry));
		// HELP true marks the tour as seen, so the next entry launch goes straight to
		// MenuActivity.
		TestSupport.prefs().edit().putBoolean("HELP", true).commit();
		assertEquals(MenuActivity.class.getName(), opened(Robolectric.setupActivity(RegisterActivity.class)));
	}

	// ---- profile completion

	/** Logs the new account in and opens the form it is sent to, once places, genders and the nine sliders are in. */
	private static InitialRegistrationActivity profileForm(String[] account) {
		Intent next = TestSupport.logIn(account[0], account[1]);
		assertEquals(InitialRegistrationActivity.class.getName(), next.getComponent().getClassName());
		InitialRegistrationActivity form = Robolectric.buildActivity(InitialRegistrationActivity.class, next).setup().get();
		// 18 children means all nine interests are laid out, two views each.
		TestSupport.waitFor(() -> ((ViewGroup) form.findViewById(R.id.gen_pref_lay)).getChildCount() == 18);
		return form;
	}

	private static String items(Spinner spinner) {
		StringBuilder b = new StringBuilder();
		// Before the first load the adapter is null, which gives an empty string instead of an
		// exception.
		for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++)
			b.append(spinner.getAdapter().getItem(i)).append(';');
		return b.toString();
	}

	private static void choose(Spinner spinner, String name) {
		// Every matching item is selected in turn, so with duplicate names the last match wins.
		for (int i = 0; i < spinner.getAdapter().getCount(); i++)
			if (spinner.getAdapter().getItem(i).toString().equals(name))
				spinner.setSelection(i);
	}

	private static void pickBirth(InitialRegistrationActivity form, int year, int month, int day) {
		form.findViewById(R.id.birth).performClick();
		// The picker appears after posted work, so the test waits for it before touching it.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// month is zero-based, as Calendar.JULY in the callers shows.
		picker.updateDate(year, month, day);
		click(picker, DialogInterface.BUTTON_POSITIVE);
	}

	private static void password(Dialog dialog, String pass, String again) {
		((TextView) dialog.findViewById(R.id.pass)).setText(pass);
		((TextView) dialog.findViewById(R.id.pass_2)).setText(again);
		// The form's buttonPass opens this dialog, and the dialog holds its own view with the same
		// id that submits it; looking it up on the dialog finds that one.
		dialog.findViewById(R.id.buttonPass).performClick();
	}

	private static String interest(int id) throws Exception {
		// Reads all general interests for the current session and returns the stored value of the
		// one with this id, or null when it is absent.
		JSONArray all = new JSONArray(MainFragment.getJson(TestSupport.app(), "usuario_intereses_generales", TestSupport.session(), false, false));
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getInt("id") == id)
				return all.getJSONObject(i).getString("valor");
		return null;
	}

	@Test
	public void profileFormCascadesPlacesSavesSlidersAndProfileAfterARefusalThenOpensTheMenu() throws Exception {
		TestSupport.reset();
		String[] account = TestSupport.newAccount();
		InitialRegistrationActivity form = profileForm(account);
		Spinner country = form.findViewById(R.id.country), region = form.findViewById(R.id.region), city = form.findViewById(R.id.city),
				gender = form.findViewById(R.id.genders);
		// The expected lists are exact, each name followed by a semicolon.
		assertEquals("France;Spain;United Kingdom;", items(country));
		assertEquals("Female;Male;", items(gender));
		choose(country, "United Kingdom");
		// Choosing a country reloads the regions, and the cities follow the first region: United
		// Kingdom gives England with London and Manchester, and Spain gives Bilbao and San
		// Sebastián. city.isEnabled in the wait makes the test go on only once the city spinner is
		// usable again.
		TestSupport.waitFor(() -> items(region).equals("England;") && items(city).equals("London;Manchester;") && city.isEnabled());
		choose(country, "Spain");
		TestSupport.waitFor(() -> items(region).equals("Basque Country;Madrid;Navarra;") && items(city).equals("Bilbao;San Sebastián;")
				&& city.isEnabled());
		choose(region, "Navarra");
		TestSupport.waitFor(() -> items(city).equals("Estella;Pamplona;Tudela;") && city.isEnabled());
		choose(city, "Pamplona");
		choose(gender, "Male");
		pickBirth(form, 1990, Calendar.JULY, 7);
		// The field shows dd/MM/yyyy, while the stored profile reads 1990-07-07 in the check at
		// the end.
		assertEquals("07/07/1990", ((TextView) form.findViewById(R.id.birth)).getText().toString());

		ViewGroup sliders = form.findViewById(R.id.gen_pref_lay);
		// Sliding to 300 stores 4.0 for interest 9, and sliding to 0 stores 1.0 for interest 7;
		// the saves happen in the background, so the server is polled until both values are in.
		InterestsTest.slide(sliders.getChildAt(1), 300);
		InterestsTest.slide(sliders.getChildAt(3), 0);
		TestSupport.waitFor(() -> {
			try {
				return "4.0".equals(interest(9)) && "1.0".equals(interest(7));
			} catch (Exception e) {
				// The lambda cannot throw the checked exceptions of interest, so a request failure
				// is rethrown as AssertionError and fails the test.
				throw new AssertionError(e);
			}
		});

		form.findViewById(R.id.buttonPass).performClick();
		password(ShadowDialog.getLatestDialog(), "Secret77", "Secret77");
		// A matching pair of at least six characters is accepted at once with change_pass_ok.
		assertEquals(form.getString(R.string.change_pass_ok), ShadowToast.getTextOfLatestToast());
		((TextView) form.findViewById(R.id.user_name)).setText("Ana María");
		((TextView) form.findViewById(R.id.user_surname)).setText("   ");
		// A surname of spaces gets past the form's own empty check and is refused by the server
		// instead, so both its message and the save_preferences_error toast appear.
		form.findViewById(R.id.save).performClick();
		AlertDialog refusal = messageDialog();
		assertEquals("Name and surname are required.", shadowOf(refusal).getMessage().toString());
		assertEquals(form.getString(R.string.save_preferences_error), ShadowToast.getTextOfLatestToast());
		click(refusal, DialogInterface.BUTTON_POSITIVE);
		// After the refusal no progress dialog may still be showing.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		((TextView) form.findViewById(R.id.user_surname)).setText("López");
		form.findViewById(R.id.save).performClick();
		TestSupport.waitFor(form::isFinishing);
		assertEquals(MenuActivity.class.getName(), opened(form));
		JSONObject profile = TestSupport.ask("usuario_perfil", "");
		// The chosen gender and city come back as ids, not names, and the birth date as
		// yyyy-MM-dd.
		assertEquals("Ana María López 1990-07-07 5 36", profile.getString("nombre") + " " + profile.getString("apellidos") + " "
				+ profile.getString("fecha_nacimiento") + " " + profile.get("sexo_id") + " " + profile.getString("cities_id"));
		// Logging in with the new password now leads to the help tour instead of the profile form,
		// which shows that both the password change and the profile took effect.
		assertEquals(HelpInitialActivity.class.getName(), TestSupport.logIn(account[0], "Secret77").getComponent().getClassName());
	}

	/** Takes the phone's network away, as when it drops. */
	static void offline() {
		// With no active network, isNetworkAvailable returns false, and getJson falls back to its
		// caches.
		shadowOf((ConnectivityManager) TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** The message of the alert that a step shows. */
	static String alertOn(Runnable step) {
		// The previous latest alert is kept, so the wait ends only on a new alert and not on one
		// already showing.
		Dialog before = ShadowAlertDialog.getLatestAlertDialog();
		step.run();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void profileFormWithoutNetworkSaysSoForPlacesAndLeavesWhenItCannotLoad() throws Exception {
		TestSupport.reset();
		InitialRegistrationActivity form = profileForm(TestSupport.newAccount());
		Spinner country = form.findViewById(R.id.country), region = form.findViewById(R.id.region), city = form.findViewById(R.id.city);
		choose(country, "Spain");
		TestSupport.waitFor(() -> items(region).equals("Basque Country;Madrid;Navarra;") && city.isEnabled());
		offline();
		String noConnection = form.getString(R.string.no_connection_title);
		// Each change needs a list this form has not loaded yet, and offline that shows the
		// no_connection_title alert.
		assertEquals(noConnection, alertOn(() -> choose(region, "Navarra")));
		assertEquals(noConnection, alertOn(() -> choose(country, "United Kingdom")));

		MenuActivity.sessionCache.clear(); // the app started again, offline
		// With an empty session map and no network the form cannot load its data, so it finishes
		// with the no-connection toast and leaves no progress dialog showing.
		InitialRegistrationActivity again = Robolectric.setupActivity(InitialRegistrationActivity.class);
		TestSupport.waitFor(again::isFinishing);
		assertEquals(noConnection, ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	@Test
	public void profileFormKeepsItsDatePickerThroughARotation() throws Exception {
		TestSupport.reset();
		String[] account = TestSupport.newAccount();
		TestSupport.logIn(account[0], account[1]);
		ActivityController<InitialRegistrationActivity> screen = Robolectric.buildActivity(InitialRegistrationActivity.class).setup();
		TestSupport.waitFor(() -> ((ViewGroup) screen.get().findViewById(R.id.gen_pref_lay)).getChildCount() == 18);
		screen.get().findViewById(R.id.birth).performClick();
		Configuration turned = new Configuration(screen.get().getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// screen.get() is read again after the change because the activity may be recreated, and
		// the old instance's views would be stale.
		screen.configurationChange(turned);
		InitialRegistrationActivity form = screen.get();
		TestSupport.waitFor(() -> ((ViewGroup) form.findViewById(R.id.gen_pref_lay)).getChildCount() == 18);
		// The picker is found through its DialogFragment tag, since the fragment manager brings a
		// DialogFragment back after the change.
		DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) form.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
		picker.updateDate(1990, Calendar.JULY, 7);
		click(picker, DialogInterface.BUTTON_POSITIVE);
		assertEquals("07/07/1990", ((TextView) form.findViewById(R.id.birth)).getText().toString());
	}

	@Test
	public void profileFormRefusesBadPasswordsAnEmptyNameAndABirthNotInThePast() throws Exception {
		TestSupport.reset();
		InitialRegistrationActivity form = profileForm(TestSupport.newAccount());
		form.findViewById(R.id.buttonPass).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Mismatched passwords give change_pass_not_ok, and a five-character one gives
		// change_pass_minus_6; the dialog stays open after both.
		password(dialog, "Secret77", "Secret78");
		assertEquals(form.getString(R.string.change_pass_not_ok), ShadowToast.getTextOfLatestToast());
		password(dialog, "abc12", "abc12");
		assertEquals(form.getString(R.string.change_pass_minus_6), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		// An empty name is refused by the form itself with fill_name.
		form.findViewById(R.id.save).performClick();
		assertEquals(form.getString(R.string.fill_name), ShadowToast.getTextOfLatestToast());
		((TextView) form.findViewById(R.id.user_name)).setText("Ana");
		((TextView) form.findViewById(R.id.user_surname)).setText("López");
		// January 1 of next year is always in the future, so the save stops at year_not_correct.
		pickBirth(form, Calendar.getInstance().get(Calendar.YEAR) + 1, Calendar.JANUARY, 1);
		form.findViewById(R.id.save).performClick();
		assertEquals(form.getString(R.string.year_not_correct), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
	}

	// ---- help tour

	private static void press(HelpInitialActivity help, int button) {
		((ViewGroup) help.findViewById(R.id.buttons)).getChildAt(button).performClick();
	}

	/**
	 * Child indexes in the buttons row: previous at 0 and next at 2; index 1 is never pressed
	 * here.
	 */
	private static final int PREVIOUS = 0, NEXT = 2;

	@Test
	public void helpTourStepsThroughFivePagesBackAndFinishesIntoTheMenu() throws Exception {
		TestSupport.reset();
		String[] account = TestSupport.newAccount();
		TestSupport.logIn(account[0], account[1]);
		HelpInitialActivity help = Robolectric.setupActivity(HelpInitialActivity.class);
		ViewFlipper pages = help.findViewById(R.id.viewFlipper);
		TextView next = help.findViewById(R.id.next);
		// Four NEXT presses move from page 0 to page 4, and the button reads next on every page
		// before the last, where it becomes finish.
		for (int page = 1; page <= 4; page++) {
			assertEquals(help.getString(R.string.next), next.getText().toString());
			press(help, NEXT);
			assertEquals(page, pages.getDisplayedChild());
		}
		assertEquals(help.getString(R.string.finish), next.getText().toString());
		press(help, PREVIOUS);
		assertEquals(3, pages.getDisplayedChild());
		assertEquals(help.getString(R.string.next), next.getText().toString());
		// From page 3 this press only moves to page 4, so HELP is still false; the following
		// press, on finish, sets it.
		press(help, NEXT);
		assertFalse(TestSupport.prefs().getBoolean("HELP", false));
		press(help, NEXT);
		assertTrue(TestSupport.prefs().getBoolean("HELP", false));
		assertTrue(help.isFinishing());
		assertEquals(MenuActivity.class.getName(), opened(help));
	}

	@Test
	public void helpTourWithoutASessionFinishesAtTheEntry() {
		TestSupport.reset();
		HelpInitialActivity help = Robolectric.setupActivity(HelpInitialActivity.class);
		// Five presses cover the four moves plus finish; with no session the tour goes back to
		// RegisterActivity instead of the menu.
		for (int i = 0; i < 5; i++)
			press(help, NEXT);
		assertTrue(TestSupport.prefs().getBoolean("HELP", false));
		assertEquals(RegisterActivity.class.getName(), opened(help));
	}

	// ---- log-out

	@Test
	public void logOutAsksFirstThenEndsTheSessionAndReturnsToTheEntry() throws Exception {
		TestSupport.reset();
		TestSupport.signedInUser();
		String session = TestSupport.session();
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// MenuActivity shows MainFragment, whose trip load sets tripList; waiting for it means the
		// menu is fully up.
		TestSupport.waitFor(() -> MainFragment.tripList != null);
		// Stores obtener_paises_ususario in both caches, so the log-out below can be seen to empty
		// them.
		MainFragment.getJson(menu, "obtener_paises_ususario", "", true, true);
		ListView rows = menu.findViewById(R.id.actions);
		// Row 12 of the side menu's actions list is the log-out entry; performItemClick needs a
		// row view, which is built here from the adapter.
		rows.performItemClick(rows.getAdapter().getView(12, null, rows), 12, 12);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		// The negative button changes nothing: the dialog closes, the menu stays open, and the
		// session is unchanged.
		click(confirm, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(confirm.isShowing() || menu.isFinishing());
		assertEquals(session, TestSupport.session());

		rows.performItemClick(rows.getAdapter().getView(12, null, rows), 12, 12);
		click(confirm, DialogInterface.BUTTON_POSITIVE);
		TestSupport.waitFor(menu::isFinishing);
		assertEquals(RegisterActivity.class.getName(), opened(menu));
		// With no stored session, session() reads the Not set defaults, the same text
		// LoadTripsTask sends.
		assertEquals("&uk=Not set&user_id=Not set", TestSupport.session());
		assertTrue(MenuActivity.sessionCache.isEmpty());
		// The file cache entry under that key is gone as well.
		assertNull(FileUtils.getCachedObject(menu, "obtener_paises_ususario"));
		try {
			// The old session is sent again directly, and the server must refuse it with an error
			// object.
			MainFragment.getJson(menu, "usuario_perfil", session, false, false);
			fail("the old session still works");
		} catch (ServerErrorException e) {
			// the stand-in refuses the ended session
		}
	}
}
