/*
 * Tests logging in: LoginActivity checks the fields and starts PostLoginActivity, which logs in
 * and picks the next screen. submit types the credentials, clicks and builds the started intent
 * into a new PostLoginActivity. The tests then compare the shared preferences with the server's
 * profile and route by the account's state. A new account goes to InitialRegistrationActivity, a
 * completed profile to help, and then to the menu once HELP is set. Empty fields, and a wrong
 * password, keep the user at log-in.
 */
package org.torrolia.pamplona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.torrolia.pamplona.help.HelpInitialActivity;

/** Log-in: LoginActivity hands the credentials to PostLoginActivity, which logs in on the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/** Types the credentials into LoginActivity, presses its button and returns the PostLoginActivity it starts. */
	private static PostLoginActivity submit(String email, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				new Intent(TestSupport.app(), LoginActivity.class).putExtra(LoginActivity.USER, email)).setup().get();
		assertEquals(email, ((TextView) login.findViewById(R.id.login_username)).getText().toString());
		((TextView) login.findViewById(R.id.login_pass)).setText(password);
		login.findViewById(R.id.login_login).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		// LoginActivity closes itself once it hands the credentials over.
		assertTrue(login.isFinishing());
		// Creating it is enough for PostLoginActivity to start logging in.
		return Robolectric.buildActivity(PostLoginActivity.class, next).create().get();
	}

	@Test
	public void logInStoresTheServersSessionAndRoutesByProfileAndHelp() throws Exception {
		TestSupport.reset();
		String[] account = TestSupport.newAccount();
		PostLoginActivity post = submit(account[0], account[1]);
		TestSupport.waitFor(post::isFinishing);
		assertEquals(InitialRegistrationActivity.class.getName(),
				shadowOf(post).getNextStartedActivity().getComponent().getClassName());
		SharedPreferences prefs = TestSupport.prefs();
		// The "Not set" default makes a missing key show as a failed comparison.
		String uk = prefs.getString("uk", "Not set");
		JSONObject profile = TestSupport.ask("usuario_perfil", "");
		assertEquals(uk, profile.getString("uk"));
		assertEquals(prefs.getString("user_id", "Not set"), profile.getString("user_id"));
		assertTrue(prefs.contains("avatar") && prefs.contains("USER_NAME" + uk));
		// The default of true means only a stored false passes.
		assertFalse(prefs.getBoolean("activo_total", true));

		// The password has characters that must be URL-encoded in the request.
		String password = "Toro & 7+1=8";
		TestSupport.ask("editar_perfil_usuario", "&nombre=Ana&apellidos=Lopez&fecha_nacimiento=07/07/1990&sexo=4&ciudad=36&password="
				+ URLEncoder.encode(password, "UTF-8"));
		assertEquals(HelpInitialActivity.class.getName(), TestSupport.logIn(account[0], password).getComponent().getClassName());
		assertTrue(TestSupport.prefs().getBoolean("activo_total", false));
		assertEquals("Ana", TestSupport.prefs().getString("USER_NAME" + TestSupport.prefs().getString("uk", ""), null));
		// With HELP set, the next log-in skips help and opens the menu.
		TestSupport.prefs().edit().putBoolean("HELP", true).commit();
		assertEquals(MenuActivity.class.getName(), TestSupport.logIn(account[0], password).getComponent().getClassName());
	}

	@Test
	public void logInRefusesEmptyFieldsAndShowsTheServersMessageForAWrongPassword() throws Exception {
		TestSupport.reset();
		LoginActivity empty = Robolectric.setupActivity(LoginActivity.class);
		empty.findViewById(R.id.login_login).performClick();
		assertEquals(empty.getString(R.string.fill_register), ShadowToast.getTextOfLatestToast());
		// Empty fields start no activity.
		assertNull(shadowOf(empty).getNextStartedActivity());

		String[] account = TestSupport.newAccount();
		PostLoginActivity post = submit(account[0], account[1] + "x");
		// The progress dialog is shown while the request runs; the answer replaces it with the
		// message dialog.
		TestSupport.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Wrong e-mail or password.", shadowOf(dialog).getMessage().toString());
		// A refused log-in stores no uk.
		assertEquals("Not set", TestSupport.prefs().getString("uk", "Not set"));
		// Confirming returns to LoginActivity with the e-mail filled in again.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(post::isFinishing);
		Intent back = shadowOf(post).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(account[0], back.getStringExtra(LoginActivity.USER));
	}
}
