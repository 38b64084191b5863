/*
 * Entry screen for an email address. start() skips the form when a token "uk" is already stored
 * and the network is up, sending the user to help or the menu. Otherwise the button checks the
 * network, an empty field and the address format, in that order, before CheckEmailTask asks the
 * server through the "check_user" request whether the address exists. The task returns 1, 0 or -1,
 * and onPostExecute maps these to LoginActivity, RegisterPlusActivity or a no-connection toast.
 * The static ra field holds the latest created instance.
 */
package org.torrolia.pamplona;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.torrolia.pamplona.help.HelpInitialActivity;
import org.torrolia.pamplona.utils.ActualYear;

public class RegisterActivity extends FragmentActivity {
	
	SharedPreferences mAppSettings;
	private static final String CHECK_REQ = "check_user";
	private static final String EMAIL = "&email=";
	ProgressDialog pleaseWaitDialog;
	/**
	 * Set in onCreate, so it refers to the most recently created instance.
	 */
	public static RegisterActivity ra;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.register);
		
		ra = this;
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		EditText login = (EditText) findViewById(R.id.register_username);
		
		TextView copyRight = (TextView) findViewById(R.id.copyright);
		
		copyRight.setText("Torrolia \u00a9 " + ActualYear.getYear());
		
		Button but = (Button) findViewById(R.id.register_button);
		
		but.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					String user = login.getText().toString();
					
					// The network is checked first, so an offline user gets the no-connection
					// toast even with an empty field.
					if (MainFragment.isNetworkAvailable(RegisterActivity.this)) {
						
						if (user.equals("")) {
							
							Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.fill_register), Toast.LENGTH_SHORT).show();
						}
						else if (!validarEmail(user)) {
							
							Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.email_not_valid), Toast.LENGTH_SHORT).show();
						}
						else
							new CheckEmailTask().execute();
					}
					else {
						
						Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.no_connection_title), Toast.LENGTH_SHORT).show();
					}
				}
			});
		// Runs after the button is wired up, so the form works even when no token is stored.
		start();
		
	}
	
	protected void start() {
		
		mAppSettings = getSharedPreferences("AppPrefs",MODE_PRIVATE);
		// "Not set" is the default that marks a missing token. Any stored value counts as signed
		// in, but only while online.
		if (!(mAppSettings.getString("uk", "Not set").equals("Not set"))) {
			if (MainFragment.isNetworkAvailable(this)) {
				
				// finish runs before login. In login's menu branch finish is called again on this
				// same activity.
				finish();
				login(true);
			}
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_register, menu);

        return true;
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        switch (item.getItemId()) {
        
        	case R.id.textLegal:
        		
			Intent i = new Intent(getBaseContext(), LegalActivity.class);
			startActivity(i);
        		
        		break;
        		
            case R.id.textAbout:
            	
            	Intent aboutIntent = new Intent(this, AboutActivity.class);
            	startActivity(aboutIntent);
                break;
            	
        }
        return true;
    }
    
    public static boolean validarEmail(String email) {
        
    	// Compiles the given regular expression into a pattern.
        Pattern pattern = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
        
        // Match the given input against this pattern
        Matcher matcher = pattern.matcher(email);
        
        return matcher.matches();
    }
    
    private class CheckEmailTask extends AsyncTask<Object, Void, Integer> {

		private String user;

		@Override
		protected void onPreExecute() {
			
			EditText userET = (EditText) findViewById(R.id.register_username);
	        
			// The field is read on the UI thread, and doInBackground uses this copy.
			user = userET.getText().toString();
	        
			// Backing out of the dialog cancels the task, so onPostExecute does not run for that
			// attempt.
			pleaseWaitDialog = ProgressDialog.show(RegisterActivity.this, getResources().getString(R.string.wait), getResources().getString(R.string.wait_extended), true, true);
			pleaseWaitDialog.setCanceledOnTouchOutside(false);
			pleaseWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					
					CheckEmailTask.this.cancel(true);
				}
			});	
		}

		@Override
		protected Integer doInBackground(Object... params) {
			
			JSONObject jsonObject;
        	String result;
        	// Stays 0 unless a branch below changes it.
        	Integer found = 0;
			
			try {
	        	
				result = MainFragment.getJson(RegisterActivity.this, CHECK_REQ, EMAIL + InitialRegistrationActivity.encodeParam(user), false, false);
				
				// A null reply is reported as -1, which onPostExecute shows as no connection.
				if (result == null) {
					
					found = -1;
				}
				else {
					
					jsonObject = new JSONObject(result);
				     		
				    // getBoolean throws when "found" is missing or not a boolean. The catch below
				    // then returns found at its default of 0.
				    if (jsonObject.getBoolean("found")) {
				    	
				    	found = 1;
				    }
				    else {
				    	
				    	found = 0;
				    }
				}
	        }
	        catch(Exception e) {
	        }
			
			return found;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			
			
			// Unboxes the Integer; any value other than 1, 0 or -1 only dismisses the dialog.
			if (result == 1) {
				
				//user is in the database
				Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
		        intent.putExtra("email", user);
		        startActivity(intent);
			}
			else if (result == 0){
				
				//user is not in the database
				Intent intent = new Intent(RegisterActivity.this, RegisterPlusActivity.class);
		        intent.putExtra("email", user);
		        startActivity(intent);
			}
			else if (result == -1){
				
				//no connection
				Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.no_connection_title), Toast.LENGTH_SHORT).show();
			}
			
			pleaseWaitDialog.dismiss();
		}
	}
    
    /**
     * When "HELP" is unset or false, the help screen opens and this activity is not finished here.
     * Once it is true, the menu opens and this activity finishes.
     */
    private void login(boolean connected) {
    	
    	Boolean help = getSharedPreferences("AppPrefs", MODE_PRIVATE).getBoolean("HELP", false);

		if (!help) {
			
			Intent i = new Intent(getBaseContext(), HelpInitialActivity.class);
			startActivity(i);
		}
		else {
			
			Intent i = new Intent(getBaseContext(), MenuActivity.class);
			startActivity(i);
			finish();
		}			
    }
}
