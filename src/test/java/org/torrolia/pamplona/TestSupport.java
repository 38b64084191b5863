/*
 * Gives the tests their common setup and waiting. reset clears the app's static caches. newAccount
 * and logIn go through the app's own request code and PostLoginActivity, and signedInUser chains
 * them to leave a user whose next log-in lands on MenuActivity. Requests go through
 * MainFragment.getJson with a session suffix built from the stored uk and user_id, so ask only
 * works after a log-in has stored them. waitFor is how the tests let background work finish: it
 * runs the main looper again and again until a condition holds.
 */
package org.torrolia.pamplona;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.torrolia.pamplona.domain.CurrentUser;
import org.torrolia.pamplona.utils.Cache;

/** Shared steps of the tests: waiting for the app's background work and making accounts on the backend stand-in. */
final class TestSupport {
	/** Where the backend stand-in writes the mails it "sends" and the reports it receives. */
	static final File OUTBOX = new File("target/stub-outbox");

	private TestSupport() {
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return app().getSharedPreferences(MenuActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
	}

	/** Runs the main looper while the app's AsyncTasks and threads work, until the condition holds. */
	static void waitFor(BooleanSupplier condition) {
		// The thirty-second limit is measured on the real clock, because the app's background work
		// runs on real threads.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// The looper is idled before the check, so work that is already queued is seen without
			// a sleep. A condition that holds at once therefore runs exactly one round.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			try {
				// The short sleep lets background threads make progress between looper rounds.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the AsyncTasks started so far have run and their results reached the main thread. */
	static void waitForTasks() {
		AtomicBoolean done = new AtomicBoolean();
		// The serial executor runs tasks one at a time in order, so this marker runs only after
		// every task queued before it. The idle afterwards delivers the results those tasks
		// posted.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		waitFor(done::get);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app's static state that a logout clears, cleared so each test starts logged out. */
	static void reset() {
		// Statics survive between tests in the same JVM. Without this reset, a test would see an
		// earlier test's user, trips or loaded lists.
		MenuActivity.sessionCache.clear();
		CurrentUser.deleteInstance();
		MainFragment.tripList = null;
		MainFragment.culture = null;
		TripFragment.currentTrip = null;
		EditTripFragment.shownEventList = null;
		UserFragment.currentUser = null;
		Cache.cityLoaded = false;
		Cache.typeLoaded = false;
	}

	/** A new account made through the app's own request; returns {email, password} from the stand-in's mail. */
	static String[] newAccount() throws Exception {
		// The nanoTime suffix keeps each address new, so registering it never collides with an
		// earlier run.
		String email = "user+" + System.nanoTime() + "@example.com";
		MainFragment.getJson(app(), "register", "&username=" + URLEncoder.encode(email, "UTF-8"), false, false);
		for (String line : Files.readAllLines(new File(OUTBOX, email + ".txt").toPath())) {
			// substring(10) drops the ten characters of the "password: " prefix, and trim removes
			// the line's trailing spaces.
			if (line.startsWith("password: ")) return new String[] { email, line.substring(10).trim() };
		}
		throw new AssertionError("no password mailed to " + email);
	}

	/** Logs in as LoginActivity does (through PostLoginActivity) and returns the screen it opened. */
	static Intent logIn(String email, String password) {
		Intent login = new Intent(app(), PostLoginActivity.class).putExtra(PostLoginActivity.REQ, "login_android")
				.putExtra(PostLoginActivity.USER, email).putExtra(PostLoginActivity.PASS, password);
		Activity activity = Robolectric.buildActivity(PostLoginActivity.class, login).create().get();
		// The login activity finishes once the answer has arrived and it has started its next
		// screen, which is returned.
		waitFor(activity::isFinishing);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The session suffix every request of the app carries. */
	static String session() {
		// When nothing is stored, both values are sent as "Not set", so requests made before any
		// log-in still carry the suffix.
		return "&uk=" + prefs().getString("uk", "Not set") + "&user_id=" + prefs().getString("user_id", "Not set");
	}

	/** A logged-in user with a completed profile who has seen the help: the state the side menu starts from. */
	static String[] signedInUser() throws Exception {
		String[] account = newAccount();
		// The first log-in stores the session. The profile is then completed and the help marked
		// as seen, so the second log-in must go straight to the menu.
		logIn(account[0], account[1]);
		MainFragment.getJson(app(), "editar_perfil_usuario", "&nombre=Test&apellidos=User&fecha_nacimiento=07/07/1990"
				+ "&sexo=4&ciudad=36" + session(), false, false);
		// commit writes synchronously, so the flag is in place before the second log-in reads it.
		prefs().edit().putBoolean("HELP", true).commit();
		Intent next = logIn(account[0], account[1]);
		if (!next.getComponent().getClassName().equals(MenuActivity.class.getName()))
			throw new AssertionError("profile not completed: " + next);
		return account;
	}

	/** The JSON object the stand-in answers for a request, through the app's getJson. */
	static JSONObject ask(String req, String params) throws Exception {
		return new JSONObject(MainFragment.getJson(app(), req, params + session(), false, false));
	}
}
