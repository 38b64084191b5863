/*
 * Tests the interest screens opened from side-menu rows 5, 6 and 7: the general list, the activity
 * and place trees, and their failure paths. open signs in and waits for a screen's rows, and slide
 * moves a slider and ends the drag. serverKeeps polls the server until it holds the new value, and
 * reopenAfterProfile leaves for the profile and comes back to check the slider was restored.
 * label, after and value walk the view tree and the JSON answer.
 */
package org.torrolia.pamplona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The interest screens load the user's interests, and a moved slider is kept by the server and shown again after the profile. */
@RunWith(RobolectricTestRunner.class)
public class InterestsTest {

	/** Opens a side-menu row as a signed-in user and waits for the screen's list to fill. */
	static ViewGroup open(int row, int list) throws Exception {
		TestSupport.reset();
		TestSupport.signedInUser();
		MenuActivity menu = SideMenuTest.openMenu();
		SideMenuTest.click(menu, row);
		ViewGroup rows = menu.findViewById(list);
		// The rows are added only once the interests are loaded, so an empty list means the load
		// is not done.
		TestSupport.waitFor(() -> rows.getChildCount() > 0);
		return rows;
	}

	/** Opens the profile, then the same interest screen again from the side menu, and waits for its list. */
	static ViewGroup reopenAfterProfile(ViewGroup rows, int row, int list) {
		// The list's context is the hosting MenuActivity.
		MenuActivity menu = (MenuActivity) rows.getContext();
		// Leaving for the profile makes the interest screen build its rows again when it is
		// reopened.
		ProfileTest.openProfile(menu);
		SideMenuTest.click(menu, row);
		ViewGroup again = menu.findViewById(list);
		TestSupport.waitFor(() -> again.getChildCount() > 0);
		return again;
	}

	/** The label in the tree that starts with the given text. */
	static TextView label(View view, String start) {
		// Depth-first, a view before its children and children in order; the first match wins, and
		// null is returned if none starts with the text.
		if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start))
			return (TextView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = label(((ViewGroup) view).getChildAt(i), start);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The view that follows a label's row (or the label itself) in its list: its slider, then its branch. */
	static View after(View row, int step) {
		ViewGroup list = (ViewGroup) row.getParent();
		// With a label at index 4, a step of 1 gives the slider at 5 and a step of 2 gives the
		// branch at 6; past the end the result is null.
		return list.getChildAt(list.indexOfChild(row) + step);
	}

	/** Drags a slider as a user does: the bar moves, then the touch ends. */
	static void slide(View bar, int progress) {
		((SeekBar) bar).setProgress(progress);
		// setProgress alone does not end a drag, so the listener's stop callback is called as a
		// lifted finger would; the server check comes after this.
		shadowOf((SeekBar) bar).getOnSeekBarChangeListener().onStopTrackingTouch((SeekBar) bar);
	}

	/** Waits until the server's answer to req (its array kind, or the whole answer) holds the value for the interest. */
	static void serverKeeps(String req, String kind, int id, String field, String expected) {
		TestSupport.waitFor(() -> {
			try {
				// Each poll asks the server afresh with the current session.
				String answer = MainFragment.getJson(TestSupport.app(), req, TestSupport.session(), false, false);
				// With no kind the answer is the array itself; otherwise the nodes are under that
				// key.
				return expected.equals(value(kind == null ? new JSONArray(answer) : new JSONObject(answer).getJSONArray(kind), id, field));
			} catch (Exception e) {
				// Wraps the checked JSON and request errors, so a failed poll fails the test
				// instead of being retried.
				throw new AssertionError(e);
			}
		});
	}

	static String value(JSONArray nodes, int id, String field) throws Exception {
		for (int i = 0; i < nodes.length(); i++) {
			JSONObject node = nodes.getJSONObject(i);
			// Nodes are searched depth-first through childs: with the id at a node's grandchild,
			// the value comes back up through two recursive calls; a missing id gives null.
			String found = node.getInt("id") == id ? node.getString(field)
					: node.has("childs") ? value(node.getJSONArray("childs"), id, field) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void generalInterestsInTheirOrderAndKeptBySlider() throws Exception {
		ViewGroup rows = open(5, R.id.general_pref);
		String[] order = { "Shows", "Tradition", "Culture", "Music", "Religion", "Sports", "Nightlife", "Gastronomy", "Family" };
		// Labels and sliders alternate, so 9 interests make 18 children.
		assertEquals(18, rows.getChildCount());
		for (int i = 0; i < 9; i++) {
			// Label i is at index 2i, numbered from 1.
			assertEquals((i + 1) + ". " + order[i], ((TextView) rows.getChildAt(2 * i)).getText().toString());
			assertEquals(200, ((SeekBar) rows.getChildAt(2 * i + 1)).getProgress());
		}
		// Child 7 is the slider after the label at index 6, the fourth interest.
		slide(rows.getChildAt(7), 350);
		// Interest id 2 must now have valor 4.5 at the server.
		serverKeeps("usuario_intereses_generales", null, 2, "valor", "4.5");
		assertEquals(350, ((SeekBar) reopenAfterProfile(rows, 5, R.id.general_pref).getChildAt(7)).getProgress());
	}

	@Test
	public void activityTreeOpensClosesAndKeepsSliders() throws Exception {
		tree(6, R.id.gen_pref_lay, "actividades", "2.1.2.1 Jota", "1.1 Bull runs", 11);
	}

	@Test
	public void placeTreeOpensClosesAndKeepsSliders() throws Exception {
		tree(7, R.id.spec_ubi_lay, "ubicaciones", "1.3.2.1 Cuesta de Santo Domingo", "1.3 Streets", 13);
	}

	/** Opens the first top node, moves the slider of its child, closes it; the deepest node is numbered in full. */
	private void tree(int row, int list, String kind, String deepest, String child, int childId) throws Exception {
		ViewGroup rows = open(row, list);
		// The deepest label is found even while its branch is collapsed, since GONE views stay in
		// the tree.
		assertTrue(label(rows, deepest) != null);
		// The row holding the first top label, and the view two steps after it, which is its
		// branch.
		View top = (View) label(rows, "1. ").getParent(), branch = after(top, 2);
		assertEquals(View.GONE, branch.getVisibility());
		top.performClick();
		assertTrue(branch.isShown());
		// The child's slider follows its row, one step after it.
		slide(after((View) label(branch, child).getParent(), 1), 50);
		// A second click on the top row collapses it again.
		top.performClick();
		assertEquals(View.GONE, branch.getVisibility());
		// The child's val must now read 1.5 at the server.
		serverKeeps("usuario_intereses_especificos_ubicacion_actividad", kind, childId, "val", "1.5");
		ViewGroup again = reopenAfterProfile(rows, row, list);
		assertEquals(50, ((SeekBar) after((View) label(again, child).getParent(), 1)).getProgress());
	}

	/** A signed-in user (no trips) taps an interest row; the screen opens, and starts its load, at the next turn of the main loop. */
	static MenuActivity tap(int row) throws Exception {
		TestSupport.reset();
		TestSupport.signedInUser();
		MenuActivity menu = SideMenuTest.openMenu();
		// Clicks through the list's shadow without running the main looper, so the test can cut
		// the network before the screen loads.
		shadowOf((ListView) menu.findViewById(R.id.actions)).performItemClick(row);
		return menu;
	}

	/** The phone loses its network as a screen opens, or the user presses back on its wait: either way the user is taken to the trips screen (a new trip, as this user has none). */
	@Test
	public void noAnswerOrBackLeavesForTheTrips() throws Exception {
		for (int row : new int[] { 5, 6, 7 }) {
			MenuActivity menu = tap(row);
			ConnectivityManager phone = (ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo network = phone.getActiveNetworkInfo();
			// Offline before the screen's load runs; the old network info is kept so it can be
			// restored.
			shadowOf(phone).setActiveNetworkInfo(null);
			TestSupport.waitFor(() -> true);
			TestSupport.waitForTasks();
			// The wait dialog is closed and the no-connection toast is shown, with the trip
			// creation screen in front.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertEquals(menu.getString(R.string.no_connection_title), ShadowToast.getTextOfLatestToast());
			assertEquals(CreateTripFragment.class, SideMenuTest.shown(menu).getClass());
			shadowOf(phone).setActiveNetworkInfo(network);

			SideMenuTest.click(menu, row); // the screen and its wait are up: back cancels the wait
			// Clearing the toasts first means that the count below covers only what the cancel
			// causes.
			ShadowToast.reset();
			// Cancelling the wait dialog is what pressing back does.
			ShadowDialog.getLatestDialog().cancel();
			TestSupport.waitFor(() -> true);
			TestSupport.waitForTasks();
			// A cancel leaves for the trips without any toast.
			assertEquals(0, ShadowToast.shownToastCount());
			assertEquals(CreateTripFragment.class, SideMenuTest.shown(menu).getClass());
		}
	}

	/** The server has ended the session: the general interests screen shows its message. */
	@Test
	public void endedSessionShowsTheServersMessage() throws Exception {
		TestSupport.reset();
		TestSupport.signedInUser();
		MenuActivity menu = SideMenuTest.openMenu();
		// The server session is ended before the screen asks for the interests.
		TestSupport.ask("logout", "");
		SideMenuTest.click(menu, 5);
		TestSupport.waitForTasks();
		assertEquals("Your session has expired. Please log in again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
