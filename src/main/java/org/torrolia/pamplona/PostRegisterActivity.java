/*
 * Shows a confirmation screen after registration, with no title bar and the keyboard kept hidden.
 * The register button and the menu's main item both close it and return to the screen that started
 * it, while the about item opens AboutActivity on top.
 */
package org.torrolia.pamplona;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class PostRegisterActivity extends FragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.post_register);
		
		Button goBack = (Button) findViewById(R.id.register_button);
		
		goBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();
			}
		});
		
		// ALWAYS_HIDDEN keeps the soft keyboard closed even if a view takes focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_post_register, menu);

        return true;
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        switch (item.getItemId()) {
        	
            case R.id.textMain:
            	
            	finish();
                break;
                
            case R.id.textAbout:
            	
            	Intent aboutIntent = new Intent(this, AboutActivity.class);
            	startActivity(aboutIntent);
                break;
            	
        }
        // Returns true for every item, including ids that match no case.
        return true;
    }

}
