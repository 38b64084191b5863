/*
 * Checks the entry screen that asks for an e-mail. Empty or malformed input only raises a toast. A
 * valid address is checked with the server and leads to log-in when the account exists, or to
 * sign-up when it does not; either way the address travels in the email extra.
 */
package org.torrolia.pamplona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Entry: RegisterActivity checks the e-mail and opens log-in or sign-up. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
	@Test
	public void emptyOrMalformedEmailIsRefused() {
		TestSupport.reset();
		RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
		activity.findViewById(R.id.register_button).performClick();
		// Empty input is caught first, before the format is looked at.
		assertEquals(activity.getString(R.string.fill_register), ShadowToast.getTextOfLatestToast());
		((TextView) activity.findViewById(R.id.register_username)).setText("ana.example.com");
		activity.findViewById(R.id.register_button).performClick();
		// A malformed address is refused locally, so no screen is started.
		assertEquals(activity.getString(R.string.email_not_valid), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/** Enters the e-mail and returns the screen the check opens. */
	private static Intent enter(String email) {
		RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
		((TextView) activity.findViewById(R.id.register_username)).setText(email);
		activity.findViewById(R.id.register_button).performClick();
		// The address check runs in the background, so the looper runs until a start is queued.
		// peek leaves that start in place for getNextStartedActivity.
		TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(email, next.getStringExtra("email"));
		return next;
	}

	@Test
	public void knownEmailOpensLogInFilledInAndUnknownOpensSignUp() throws Exception {
		TestSupport.reset();
		// A freshly made account is known to the server. The nanoTime suffix below makes sure the
		// unknown address was never registered.
		String known = TestSupport.newAccount()[0];
		Intent login = enter(known);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		assertEquals(known, ((TextView) screen.findViewById(R.id.login_username)).getText().toString());
		assertEquals(RegisterPlusActivity.class.getName(), enter("nobody" + System.nanoTime() + "@example.com").getComponent().getClassName());
	}
}
