/*
 * Checks the side menu of MenuActivity: which screen each row puts in the content pane, that
 * choosing a row hides the menu, which rows start other activities, that rows needing the server
 * only raise a toast when offline, and how USER_CULTURE sets the language. Other tests share the
 * helpers. openMenu builds and settles the activity, and shown reads the fragment in the content
 * pane. row and title render a list row through the adapter. click performs an item click and runs
 * the looper once, and home presses the shown screen's home button, which toggles the menu.
 */
package org.torrolia.pamplona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.torrolia.pamplona.help.HelpInitialActivity;

import shared.ui.actionscontentview.ActionsContentView;

/** The side menu opens each screen and closes, and shows the app in the language of USER_CULTURE. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

	/** Starts the menu as the app does after log-in and waits for its first screen to load. */
	static MenuActivity openMenu() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		settle(menu);
		return menu;
	}

	/** Waits until the screen in the content pane has finished loading (no wait dialog left). */
	static void settle(MenuActivity menu) {
		TestSupport.waitFor(() -> {
			Dialog wait = ShadowDialog.getLatestDialog();
			// A null latest dialog means none was ever shown, which counts as settled.
			return shown(menu) != null && (wait == null || !wait.isShowing());
		});
	}

	static Fragment shown(MenuActivity menu) {
		return menu.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	static ViewGroup row(MenuActivity menu, int position) {
		ListView list = menu.findViewById(R.id.actions);
		// Each row is made fresh from the adapter rather than read from the list, so it can be
		// inspected even when it is not laid out.
		return (ViewGroup) list.getAdapter().getView(position, null, list);
	}

	static String title(MenuActivity menu, int position) {
		// The first text found in the row is taken as its title.
		return AllScreensTest.texts(row(menu, position), new ArrayList<String>()).get(0);
	}

	static void click(MenuActivity menu, int position) {
		shadowOf((ListView) menu.findViewById(R.id.actions)).performItemClick(position);
		TestSupport.waitFor(() -> true);
	}

	static boolean menuShown(MenuActivity menu) {
		return ((ActionsContentView) menu.findViewById(R.id.actionsContentView)).isActionsShown();
	}

	/** The home button of the action bar of the screen shown. */
	static void home(MenuActivity menu) {
		((ViewGroup) shown(menu).getView().findViewById(R.id.actionbar)).getChildAt(0).performClick();
	}

	@Test
	public void rowsOpenTheirScreensAndCloseTheMenu() throws Exception {
		TestSupport.reset();
		TestSupport.signedInUser();
		TestSupport.ask("crear_itinerario", "&nombre=Fiestas&ciudad_id=36&tipo_viaje_id=1&fecha_inicio=07/07/2013"
				+ "&hora_inicio=10:00&fecha_fin=08/07/2013&hora_fin=22:00");
		MenuActivity menu = openMenu();
		// The list has thirteen rows, headers included. Headers 1, 4 and 8 hold a single child,
		// unlike the item rows.
		assertEquals(13, ((ListView) menu.findViewById(R.id.actions)).getAdapter().getCount());
		assertEquals("Test", title(menu, 0));
		assertNotNull(((ImageView) row(menu, 0).getChildAt(0)).getDrawable());
		for (int header : new int[] { 1, 4, 8 })
			assertEquals(1, row(menu, header).getChildCount());
		// Rows and the fragment each row should show are paired by index.
		int[] rows = { 0, 2, 3, 5, 6, 7 };
		Class<?>[] screens = { UserFragment.class, CreateTripFragment.class, MainFragment.class, GeneralFragment.class,
				SpecificPrefFragment.class, LocationPrefFragment.class };
		for (int i = 0; i < rows.length; i++) {
			// home opens the menu, and the row click must close it again.
			home(menu);
			assertTrue(menuShown(menu));
			click(menu, rows[i]);
			assertFalse(menuShown(menu));
			assertEquals(screens[i], shown(menu).getClass());
			settle(menu);
		}
		home(menu);
		home(menu);
		// home toggles the menu, so two presses leave it hidden before the rows that are checked
		// without it.
		assertFalse(menuShown(menu));
		click(menu, 10);
		assertEquals(AboutFragment.class, shown(menu).getClass());
		// Row 9 starts the programme activity instead of a fragment, row 12 asks for confirmation,
		// and row 11 starts the help and finishes the menu.
		click(menu, 9);
		assertEquals(SanFerminActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		click(menu, 12);
		assertEquals(menu.getString(R.string.confirm), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		ShadowDialog.getLatestDialog().dismiss();
		click(menu, 11);
		assertEquals(HelpInitialActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		assertTrue(menu.isFinishing());
	}

	/** On a Spanish phone USER_CULTURE 0 shows Spanish, 2 English, the server's texts included (1: ProfileTest, AllScreensTest). */
	@Test
	@Config(qualifiers = "es")
	public void userCultureChoosesTheLanguage() throws Exception {
		TestSupport.reset();
		TestSupport.signedInUser();
		assertEquals("Nuevo viaje", title(openMenu(), 2));
		// Culture 2 is stored, then a new menu is built so that it reads the setting at start.
		TestSupport.prefs().edit().putInt("USER_CULTURE", 2).commit();
		MenuActivity menu = openMenu();
		assertEquals("New trip", title(menu, 2));
		assertEquals("1. Shows", ProfileTest.firstInterest(menu));
	}

	@Test
	public void serverRowsToastWithoutNetwork() throws Exception {
		TestSupport.reset();
		TestSupport.signedInUser();
		MenuActivity menu = openMenu();
		Fragment before = shown(menu);
		// A null active network reads as offline.
		shadowOf((ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		for (int position : new int[] { 0, 5, 6, 7 }) {
			// The toast record is cleared so that each row must raise its own toast.
			ShadowToast.reset();
			home(menu);
			click(menu, position);
			assertEquals(menu.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
			assertFalse(menuShown(menu));
			// The same fragment instance stays shown, so the refused row replaced nothing.
			assertSame(before, shown(menu));
		}
	}
}
