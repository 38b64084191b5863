/*
 * Signs a user in and routes them onward. onCreate reads the request name, user and password from
 * the intent extras and turns the user and password into a parameter string. LoginTask sends that
 * string through MainFragment.getJson on a background thread while a cancelable wait dialog is
 * shown. A good reply is parsed into CurrentUser, written to a file and to the "AppPrefs"
 * preferences, and used to set the static ACTIVE_TOTAL flag. onPostExecute reads that flag to open
 * the help or menu screen through login, or InitialRegistrationActivity. Any failure cancels the
 * task, and cancelled() then shows the server's error, a no-connection toast, or simply closes the
 * screen.
 */
package org.torrolia.pamplona;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.torrolia.pamplona.domain.CurrentUser;
import org.torrolia.pamplona.help.HelpInitialActivity;
import org.torrolia.pamplona.utils.FileUtils;
import org.torrolia.pamplona.utils.ServerErrorException;

public class PostLoginActivity extends Activity {
	
	protected static final String UK_ATTR = "&uk=";
	ProgressDialog pleaseWaitDialog;
	private String loginParams;
	public static final String REQ = "req";
	public static final String PASS = "pass";
	public static final String USER = "user";
	public static final String AUTO = "auto";
	SharedPreferences mAppSettings;
	private boolean connected;
	private static final String USER_FIELD = "&username=";
	private static final String PASS_FIELD = "&password=";
	//set to true by default
	public static Boolean ACTIVE_TOTAL = true;
	/**
	 * Keys read from the login reply; getString throws JSONException if any of them is missing,
	 * which sends the task down the error path.
	 */
	private static final String JSON_UK_FIELD = "uk";
	private static final String JSON_USER_ID_FIELD = "user_id";
	private static final String JSON_AVATAR_FIELD = "imagen_perfil_base64";
	private static final String JSON_TOTAL_ACTIVE = "activo_total";
	private static final String JSON_USER_NAME_FIELD = "nombre";
	private static final String JSON_USER_SURNAME_FIELD = "apellidos";
	private static final String JSON_COUNTRY_FIELD = "countries_id";
	private static final String JSON_REGION_FIELD = "regions_id";
	private static final String JSON_CITY_FIELD = "cities_id";
	/**
	 * Preference key under which ACTIVE_TOTAL is stored; it is the same text as the JSON key.
	 */
	public static final String APP_ACTIVE_TOTAL = "activo_total";
	
	/**
	 * The wait dialog is shown in onPreExecute and dismissed in onPostExecute or cancelled(). The
	 * exception and error fields tell cancelled() which outcome to report.
	 */
	private class LoginTask extends AsyncTask<Object, Void, String> {
		private static final String DEBUG_TAG = "ParentActivity$DownloadInForeground";
		private ServerErrorException exception = null;
		private boolean error = false;

		@Override
		protected void onCancelled() {
			//called when the task has been cancelled
			Log.i(DEBUG_TAG, "onCancelled");
            cancelled();
		}
    
		@Override
		protected void onPostExecute(String result) {
			// The task runs cancel(true) on every failure path, so this branch only routes a login
			// whose reply was parsed and stored.
			if (!isCancelled()) {
				Log.d(DEBUG_TAG, "Download task complete.");			
				
				// doInBackground set ACTIVE_TOTAL from the reply just before this runs. A true
				// value goes through login to help or the menu, and a false value goes to
				// InitialRegistrationActivity.
				if (ACTIVE_TOTAL) {
					login(connected);
				}
	    		else {
	    			Intent i = new Intent(getBaseContext(), InitialRegistrationActivity.class);
	    			startActivity(i);
	    			finish();
	    		}
						
				finish();
								
				pleaseWaitDialog.dismiss();
			}
			else {
			
				Log.d(DEBUG_TAG, "onPostExecute, but cancelled.");
				cancelled();		
			
			}
		
		}

		/**
		 * Has three outcomes. A ServerErrorException shows its message in a dialog whose OK button
		 * returns to LoginActivity. A null reply or malformed data shows a no-connection toast. A
		 * cancel made from the dialog sets neither field and only closes the screen.
		 */
		private void cancelled() {
			pleaseWaitDialog.dismiss();
			if (exception != null) {
				Context ctx = PostLoginActivity.this;
				AlertDialog.Builder builder = new AlertDialog.Builder(PostLoginActivity.this);

				builder.setTitle(ctx.getResources().getString(R.string.generic_error))
					   .setMessage(exception.getError())
					   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {							
									@Override
									public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									Intent i = new Intent(PostLoginActivity.this, LoginActivity.class);
									// user is the outer activity's field, taken from the extras,
									// and it is passed back so the login screen receives the
									// entered address.
									i.putExtra("email", user);
									startActivity(i);
									PostLoginActivity.this.finish();
							   }
					 	})
				.create().show();
			}
			else if (error) {
				PostLoginActivity.this.finish();
				Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.no_connection_title), Toast.LENGTH_SHORT).show();
			}
			else PostLoginActivity.this.finish();
		}

		@Override
		protected void onPreExecute() {
			
			// The dialog is indeterminate and cancelable, so the back key cancels it and fires the
			// listener below.
			pleaseWaitDialog = ProgressDialog.show(PostLoginActivity.this, getResources().getString(R.string.wait), getResources().getString(R.string.wait_extended), true, true);
			// Touching outside the dialog does not cancel it; only the back key stops the login.
			pleaseWaitDialog.setCanceledOnTouchOutside(false);
			pleaseWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					
					Log.d(DEBUG_TAG, "onCancel -- dialog");
					// Cancelling from the dialog leaves both exception and error unset, so
					// cancelled() just finishes the activity.
					LoginTask.this.cancel(true);
				}
			});	
		}

		@Override
		protected String doInBackground(Object... params) {			
			String result;

            try {
	              
        		// params[0] is the request name and params[1] the parameter string built in
        		// onCreate. A null result means there was no usable reply.
        		result = MainFragment.getJson(PostLoginActivity.this, ((String)params[0]), ((String)params[1]), false, false);
                					
				if (result != null) {
					
					JSONObject jsonObject = new JSONObject(result);
				    String uk = jsonObject.getString(JSON_UK_FIELD);
				    String id = jsonObject.getString(JSON_USER_ID_FIELD);
				    String avatar = jsonObject.getString(JSON_AVATAR_FIELD);
				    String totalActive = jsonObject.getString(JSON_TOTAL_ACTIVE);
			    	// birth is today's date. Calendar.MONTH is zero-based, hence the +1, and
			    	// nothing is zero-padded, so the fifth day of month index 2 ends in "-3-5".
			    	Calendar calendar = Calendar.getInstance();
			    	int day = calendar.get(Calendar.DAY_OF_MONTH);
			    	int month = calendar.get(Calendar.MONTH) + 1;
			    	int year = calendar.get(Calendar.YEAR);
			    	String birth = year + "-" + month + "-" + day;
			    	String sex = "5";
			    	
			    	// parseBoolean gives true only for "true" in any letter case; any other value,
			    	// or null, gives false. The field is static, so the value outlives this
			    	// activity.
			    	ACTIVE_TOTAL = Boolean.parseBoolean(totalActive);
			    	
			    	// A non-numeric user id throws NumberFormatException, which is caught below
			    	// and told as no connection.
			    	CurrentUser.setInstance(Integer.parseInt(id),jsonObject.getString(JSON_USER_NAME_FIELD), jsonObject.getString(JSON_USER_SURNAME_FIELD), 
			    			avatar,	uk, Integer.parseInt(sex), birth, jsonObject.getString(JSON_CITY_FIELD), jsonObject.getString(JSON_REGION_FIELD), jsonObject.getString(JSON_COUNTRY_FIELD));	    	
					
					// Persists the freshly built CurrentUser under the file name "currentUser".
					FileUtils.saveFile(PostLoginActivity.this, CurrentUser.getInstance(), "currentUser");
					//saving user info
					SharedPreferences.Editor editor = mAppSettings.edit();
					//saving the user token
					editor.putString("uk",uk);
					// The user name is stored under "USER_NAME" plus the token, so each token
					// keeps its own name entry.
					editor.putString("user_id",id);
					//saving user's avatar
					editor.putString("avatar",avatar);
					//saving user's name
					editor.putString("USER_NAME"+uk,CurrentUser.getInstance().getName());
					//saving the active total
					editor.putBoolean(APP_ACTIVE_TOTAL,ACTIVE_TOTAL);
					// commit writes synchronously, so the token and flags are stored before
					// onPostExecute opens the next screen.
					editor.commit();
				}
				else {
					// Setting error before cancelling makes cancelled() show the no-connection
					// toast.
					error = true;
					cancel(true);
				}
			}
			catch(ServerErrorException se) {
            	
            	se.printStackTrace();
            	// Kept so that cancelled() can show the server's message.
            	exception = se;
            	pleaseWaitDialog.dismiss();
            	cancel(true);
            }
			catch (NumberFormatException nfe) {
            	nfe.printStackTrace();
            	// Malformed JSON or ids are told as no connection, as a missing reply is.
            	error = true;
            	cancel(true);
			} 
			catch (JSONException e) {
				
				e.printStackTrace();
				error = true;
				cancel(true);
			}
			
			// The return value is unused; onPostExecute only checks isCancelled.
			return null;
		}
	}
	Bundle extras;
	private String user;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Network state is read once, at creation.
		connected = MainFragment.isNetworkAvailable(this);
		
		mAppSettings = getSharedPreferences("AppPrefs",MODE_PRIVATE);
		
		extras = getIntent().getExtras();
		// The intent must carry REQ, USER and PASS extras; extras is also kept for the AUTO flag
		// that login reads.
		String req = extras.getString(REQ);
		user = extras.getString(USER);
		String pass = extras.getString(PASS);
		// Gives "&username=" followed by the encoded user, then "&password=" followed by the
		// encoded password. Both values go through InitialRegistrationActivity.encodeParam.
		loginParams = USER_FIELD + InitialRegistrationActivity.encodeParam(user) + PASS_FIELD + InitialRegistrationActivity.encodeParam(pass);
		
		new LoginTask().execute(req, loginParams);
	}

	/**
	 * The "HELP" preference defaults to false, so until it is set the help screen opens instead of
	 * the menu. The AUTO extra is forwarded to the menu and is false when absent. The caller
	 * finishes this activity afterwards.
	 */
	private void login(boolean connected) {
		
		Boolean help = getSharedPreferences("AppPrefs", MODE_PRIVATE).getBoolean("HELP", false);
		
		if (!help) {
			Intent i = new Intent(getBaseContext(), HelpInitialActivity.class);
			startActivity(i);
		}
		else {
			Intent i = new Intent(getBaseContext(), MenuActivity.class);
			i.putExtra(AUTO,extras.getBoolean(AUTO));
			startActivity(i);
		}

		
	}
}
