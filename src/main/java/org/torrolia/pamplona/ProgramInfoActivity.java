/*
 * Shows one day of a program. The intent's "date" extra indexes two parallel string arrays:
 * program_dates gives the title and program_dates_info the text. The action bar's home action
 * closes the screen. Its options action opens a popup menu on newer platforms and falls back to
 * the system options menu otherwise. Both menus use the same resource and are handled by
 * onOptionsItemSelected. An AdWhirl layout is also set up, with this activity registered as its
 * callback interface.
 */
package org.torrolia.pamplona;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.markupartist.android.widget.ActionBar;

public class ProgramInfoActivity extends Activity implements AdWhirlLayout.AdWhirlInterface {
	
	private ActionBar actionBar;
	ProgressBar bar;
	private AdWhirlLayout adWhirlLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.program_day);
		String[] mDates = getResources().getStringArray(R.array.program_dates);
		// getInt returns 0 when the key is absent. The index must be valid in both arrays; for
		// example, 2 selects the third entry of each.
		int day = getIntent().getExtras().getInt("date");
		
		actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setHomeAction(new BackAction());

		actionBar.setTitle(mDates[day]);
		
		actionBar.addAction(new OptionsMenuAction());
		
		String[] dayArray = getResources().getStringArray(R.array.program_dates_info);
		TextView text = (TextView) findViewById(R.id.day);
		text.setText(dayArray[day]);

		// 1000 * 60 * 5 is 300000 ms, which is five minutes. The setter is static on
		// AdWhirlManager, so it is not limited to this layout.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);

		adWhirlLayout = (AdWhirlLayout) findViewById(R.id.multi_publi);
		adWhirlLayout.setAdWhirlInterface(this);
	}
	
	class BackAction implements ActionBar.Action {

		@Override
		public void performAction(View view) {
			
			finish();
		}

		@Override
		public int getDrawable() {
			
			return R.drawable.ic_back;
		}
	}
	
	@SuppressLint("NewApi")
	class OptionsMenuAction implements ActionBar.Action {

		@Override
		public int getDrawable() {
			
			return R.drawable.pattern;
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void performAction(View v) {
			
			// Only values above GINGERBREAD_MR1, meaning API 11 and later, have PopupMenu.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				try {
					PopupMenu popupMenu = new PopupMenu(ProgramInfoActivity.this, v);
	                popupMenu.inflate(R.menu.menu_about_back);
	                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							
							// Routes popup clicks through the same handler the options menu uses.
							return onOptionsItemSelected(item);
						}
					});
	                popupMenu.show();
				}
				catch (Exception e) {
						
					openOptionsMenu();
				}
			}
			else {
				openOptionsMenu();
			}			
		}		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_about_back, menu);
	    
	    return true;
	}
	        
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        switch (item.getItemId()) {
                
            case R.id.textBack:
            
            	finish();
            		
                break;
                
            case R.id.textAbout:
            	
            	Intent aboutIntent = new Intent(this, AboutActivity.class);
            	startActivity(aboutIntent);
            	
                break;
	     
        }
        return false;
    }

	/**
	 * Nothing is done for generic ad events.
	 */
	@Override
	public void adWhirlGeneric() {
		
	}

}
