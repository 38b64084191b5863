/*
 * Runs a registration screen that is prefilled with the name passed in the "email" extra and sends
 * a "register" request through MainFragment.getJson. The request only starts when the network is
 * available and the terms box is checked. The button handler stores the username query fragment in
 * att, and RegisterTask reads it on its background thread. RegisterTask shows pleaseWaitDialog in
 * onPreExecute and dismisses it on every outcome. On success the screen is replaced by
 * PostRegisterActivity; a server error shows an alert that leads to LoginActivity, and a null
 * response shows a no-connection toast.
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
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import org.torrolia.pamplona.utils.ServerErrorException;

public class RegisterPlusActivity extends Activity  {

	private static final String LEGAL_URL = "http://www.tourguide.example/index.php/mobile/legal";
	private static final String REGISTER_REQ = "register";
	private static final String USER_FIELD = "&username=";
	
	SharedPreferences mAppSettings;
	ProgressDialog pleaseWaitDialog;
	/**
	 * Written by the register button's click handler and read in RegisterTask.doInBackground, so
	 * it must be set before execute() is called.
	 */
	private String att = "";	// URL Attributes
	private String user;
    public static final String USER = "email";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);		
	    setContentView(R.layout.register_plus);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		final TextView login;		
		login = (TextView) this.findViewById(R.id.register_username);
		Bundle b = getIntent().getExtras();
		// Falls back to "User" when the intent has no extras or lacks the USER key.
		user = "User";
		if ((b!=null) && b.containsKey(USER)) {
			user = b.getString(USER);
		}
		login.setText(user);
		final CheckBox terms = (CheckBox) this.findViewById(R.id.register_terms);
		TextView textView = (TextView) this.findViewById(R.id.legal);
		// Shows legal_text as an HTML anchor to LEGAL_URL, but the click listener below opens
		// LegalActivity inside the app instead.
		textView.setText(Html.fromHtml("<a href=\"" + LEGAL_URL + "\">" + getResources().getString(R.string.legal_text) + "</a> "));
		final Button but = (Button) this.findViewById(R.id.register_button);
		textView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				Intent i = new Intent(RegisterPlusActivity.this, LegalActivity.class);
		        startActivity(i);				
			}
		});
		but.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Reads the field at click time, so edits to the prefilled name are sent; this
				// local shadows the user field.
				String user = login.getText().toString();
				// Produces "&username=" followed by whatever encodeParam returns for the typed
				// name.
				att = USER_FIELD + InitialRegistrationActivity.encodeParam(user);
				// Checks the network before the terms box; either failure only shows a toast and
				// no task is started.
				if(MainFragment.isNetworkAvailable(RegisterPlusActivity.this)){
					if (terms.isChecked()) {
						new RegisterTask().execute();
					} else {
						Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.read_terms), Toast.LENGTH_SHORT).show();	
					}
				}
				else{
					Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.no_connection_title), Toast.LENGTH_SHORT).show();	
				}
			}
		});
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_register, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final Intent i;
	        switch (item.getItemId()) {
	        case R.id.textAbout:
	            i = new Intent(RegisterPlusActivity.this, AboutActivity.class);
	            startActivity(i);
	            break;
	       case R.id.textLegal:
	            i = new Intent(this.getBaseContext(), LegalActivity.class);
	            startActivity(i);	            
	            break;
	        }
	        // Returns true for every item, including ids matched by neither case, so the selection
	        // is always reported as handled.
	        return true;
	}

	private class RegisterTask extends AsyncTask<Object, Void, String> {

		private static final String DEBUG_TAG = "RegisterPlus";
		/**
		 * Set on the background thread and read in cancelled(); when both this and error are set,
		 * the server error takes precedence over error.
		 */
		private ServerErrorException exception = null;
		private boolean error = false;

		/**
		 * Shared by both cancellation paths. When neither flag is set, as after the user cancels
		 * the dialog, it only dismisses the dialog.
		 */
		private void cancelled() {
			pleaseWaitDialog.dismiss();
			if (exception != null) {
				final Context context = RegisterPlusActivity.this;
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RegisterPlusActivity.this);
				// set title
				alertDialogBuilder.setTitle(context.getResources().getString(R.string.register_message))
					.setMessage(exception.getError())
					.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();	
							final Intent i = new Intent(RegisterPlusActivity.this, LoginActivity.class);
							startActivity(i);
							finish();
						}
					})
				.create()
				.show();				
			} else if (error) {
				// Couldn't contact the server
				Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.no_connection_title), Toast.LENGTH_SHORT).show();
			}		
		}
		
		@Override
		protected void onCancelled() {
			Log.i(DEBUG_TAG, "onCancelled");
			cancelled();
		}

		@Override
		protected void onPostExecute(String result) {

			// The result argument is ignored because doInBackground always returns null, so
			// success is judged only by the task not being cancelled.
			if (!isCancelled()) {
				Log.d(DEBUG_TAG, "Download task complete.");
				finish();
				final Intent i = new Intent(RegisterPlusActivity.this, PostRegisterActivity.class);
				startActivity(i);
				finish();
				pleaseWaitDialog.dismiss();
			} else {
				Log.d(DEBUG_TAG, "onPostExecute, but cancelled.");
				cancelled();
			}
		}

		@Override
		protected void onPreExecute() {
			// The last two arguments make the dialog indeterminate and cancelable, so the back key
			// cancels it and fires the listener set below.
			pleaseWaitDialog = ProgressDialog.show(
					RegisterPlusActivity.this,
					RegisterPlusActivity.this.getResources().getString(R.string.wait), 
                    RegisterPlusActivity.this.getResources().getString(R.string.register_message),
                    true,
                    	true);
			pleaseWaitDialog.setCanceledOnTouchOutside(false);
			pleaseWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Log.d(DEBUG_TAG, "onCancel -- dialog");
					// cancel(true) may interrupt the background thread and routes the finish to
					// onCancelled instead of the success path.
					cancel(true);
				}
			});			
		}

		@Override
		protected String doInBackground(Object... params) {
			try {
				String result = MainFragment.getJson(RegisterPlusActivity.this, REGISTER_REQ, att, false, false);
				
				// A null response is treated as the server being unreachable, which makes
				// cancelled() show the no-connection toast.
				if (result == null) {
					error = true;
					cancel(true);
				}
								
			} catch (ServerErrorException e) {
				e.printStackTrace();
				// Kept so cancelled() can show the server's message from getError() in an alert.
				exception = e;
				pleaseWaitDialog.dismiss();
				cancel(true);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				// A NumberFormatException is rethrown unchecked, so it is not converted into a
				// cancellation.
				throw new RuntimeException("Unexpected failure in JSON downloading and parsing");
			}
			return null;
		}
	}	
}
