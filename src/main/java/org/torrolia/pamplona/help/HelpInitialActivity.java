/*
 * Runs a paged help tour in a ViewFlipper, treating child index 4 as its final page. The bottom
 * bar starts with a Next action only; the first Next press also installs a Back action as that
 * bar's home action. Finishing the last page stores HELP=true in the AppPrefs preferences and
 * opens the menu when a "uk" value is stored, otherwise registration. The Back key reads the same
 * flag, so only users who have completed the tour are sent to the menu.
 */
package org.torrolia.pamplona.help;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.markupartist.android.widget.ActionBar;

import org.torrolia.pamplona.MenuActivity;
import org.torrolia.pamplona.R;
import org.torrolia.pamplona.RegisterActivity;

public class HelpInitialActivity extends Activity{

	private ViewFlipper viewFlipper;
	private ActionBar bottomBar;
	public static final String APP_PREFERENCES = "AppPrefs";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help_switcher);

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		// The home action only shows the help icon; its tap does nothing.
		actionBar.setHomeAction(new TorroliaAction());
		actionBar.setTitle(getResources().getString(
				R.string.app_name));
		
		bottomBar = (ActionBar) findViewById(R.id.buttons);
		bottomBar.addAction(new NextAction());
		
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
	}

	/**
	 * Pressing back button returns to the menu if the help was already completed
	 */
	@Override
	public void onBackPressed() {
		SharedPreferences mAppSettings = getSharedPreferences(
				APP_PREFERENCES, MODE_PRIVATE);

		// Defaults to false, so a user who never finished the tour just leaves this screen without
		// opening the menu.
		Boolean help = mAppSettings.getBoolean("HELP", false);

		if (help) {
			// The help has been seen before, so we redirect him to the menu
			Intent i = new Intent(HelpInitialActivity.this,
					MenuActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.card_right_left_in,
					R.anim.card_left_right_in);
		}
		// Runs in both branches, so this screen never stays on the back stack.
		finish();
	}
	
	/**
	 * Button for advancing in the help
	 */
	class NextAction implements ActionBar.Action {

		@Override
		public int getDrawable() {
			return R.drawable.ic_next;
		}

		@Override
		public void performAction(View view) {
			// Set again on every press, which makes Back appear from the first step onward.
			bottomBar.setHomeAction(new BackAction());
			bottomBar.setTitle(getResources().getString(R.string.previous));
			
			Animation animIn = AnimationUtils.loadAnimation(HelpInitialActivity.this.getBaseContext(), R.anim.card_right_left_in);
			Animation animOut = AnimationUtils.loadAnimation(HelpInitialActivity.this.getBaseContext(), R.anim.card_left_right_in);
			viewFlipper.setInAnimation(animIn);
			viewFlipper.setOutAnimation(animOut);
			// Below index 4 the press just pages forward; on index 4 it completes the tour
			// instead.
			if (viewFlipper.getDisplayedChild() != 4) {
				viewFlipper.showNext();
				// Reaching the last page relabels the Next button as finish.
				if (viewFlipper.getDisplayedChild() == 4) {
					TextView next = (TextView)findViewById(R.id.next);
					next.setText(getString(R.string.finish));
				}
			}
			else {
				SharedPreferences mAppSettings = getSharedPreferences(
						APP_PREFERENCES, MODE_PRIVATE);
				SharedPreferences.Editor editor = mAppSettings.edit();
				editor.putBoolean("HELP", true);
				// commit writes synchronously, so the flag is stored before the next screen can
				// read it.
				editor.commit();
				// "Not set" is the fallback when no "uk" value is stored; in that case the user is
				// sent to registration instead of the menu.
				if (!mAppSettings.getString("uk", "Not set").equals("Not set")) {
					Intent i = new Intent(HelpInitialActivity.this.getBaseContext(), MenuActivity.class);
					startActivity(i);
				}
				else {
					Intent i = new Intent(HelpInitialActivity.this.getBaseContext(), RegisterActivity.class);
					startActivity(i);
				}
				finish();
			}
		}
	}
	
	/**
	 * Button for returning in the help
	 */
	class BackAction implements ActionBar.Action {

		@Override
		public int getDrawable() {
			return R.drawable.ic_previous;
		}

		@Override
		public void performAction(View view) {
			Animation animIn = AnimationUtils.loadAnimation(HelpInitialActivity.this.getBaseContext(), R.anim.card_left_right_out);
			Animation animOut = AnimationUtils.loadAnimation(HelpInitialActivity.this.getBaseContext(), R.anim.card_right_left_out);
			viewFlipper.setInAnimation(animIn);
			viewFlipper.setOutAnimation(animOut);
			// On the first page a Back press changes nothing.
			if (viewFlipper.getDisplayedChild() != 0) {
				viewFlipper.showPrevious();
				if (viewFlipper.getDisplayedChild() == 0) {
					// Back on the first page, the bottom bar's home area shows a plain colour and
					// an empty title, so Back no longer looks visible.
					bottomBar.setHomeLogo(R.color.actionbar_background_end);
					bottomBar.setTitle("");
				}
				// After stepping back from the last page, this restores the Next label that the
				// final page replaced.
				if (viewFlipper.getDisplayedChild() != 4) {
					TextView next = (TextView)findViewById(R.id.next);
					next.setText(getString(R.string.next));
				}
			}
		}
	}

	/**
	 * Help icon shown in the action bar
	 */
	class TorroliaAction implements ActionBar.Action {

		@Override
		public int getDrawable() {
			return R.drawable.icon_help;
		}

		@Override
		public void performAction(View view) {
			// Nothing to do
		}
	}
}
