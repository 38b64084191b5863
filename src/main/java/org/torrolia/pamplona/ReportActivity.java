/*
 * Lets a user report a piece of content, identified by the "tipo" and "id" intent extras, by
 * typing a text and sending it as a "reportar_contenido" request through MainFragment.getJson. The
 * request carries the session key and user id read from the AppPrefs shared preferences.
 * ReportTask shows a progress dialog that cannot be cancelled and hides the keyboard before
 * sending. On success it finishes the activity with a toast; otherwise onCancelled shows the
 * server error in an alert or a no-connection toast.
 */
package org.torrolia.pamplona;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import org.torrolia.pamplona.utils.ServerErrorException;
import org.torrolia.pamplona.utils.ViewUtils;

public class ReportActivity extends Activity {

	private static final String REPORT_REQ = "reportar_contenido";
	private static final String REPORT_TIPO = "&tipo=";
	private static final String REPORT_ID = "&id=";
	private static final String REPORT_TEXT = "&userText=";
	protected static final String USER_ID_ATTR = "&user_id=" ;
	protected static final String UK_ATTR = "&uk=" ;
	public static final String APP_PREFERENCES = "AppPrefs";
	/**
	 * The uk and user_id keys are read by getSessionString and appended to every report request.
	 */
	public static final String APP_PREFERENCES_UK = "uk";   			// User unique key
	public static final String APP_PREFERENCES_USER_ID= "user_id";   	// User id
	public static final String APP_PREFERENCES_AVATAR = "avatar";		// User avatar

	private ActionBar actionBar;	
	private Context context;
	private int id;
	private String tipo;
	private String userText;
	private SharedPreferences mAppSettings;
	ProgressDialog pleaseWaitDialog;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);		
	    setContentView(R.layout.report);
		Bundle bundle = getIntent().getExtras();
		// Expects the launching intent to carry extras; if the "id" key is missing, getInt returns
		// 0.
		tipo = bundle.getString("tipo");
		id = bundle.getInt("id");
		context = this;
		actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setHomeAction(new BackAction());
		actionBar.setTitle(R.string.report);
		mAppSettings = getSharedPreferences(ReportActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Checks the network first and then that the text is not empty. Only "" is rejected, so text
	 * made only of spaces is still sent.
	 */
	public void sendReport(View v) {
		EditText et = (EditText) findViewById(R.id.report_text);
		userText = et.getText().toString();
		if(MainFragment.isNetworkAvailable(context)){
			if ((userText != null)&&(!userText.equals(""))) {
				new ReportTask().execute();
			} else {
				Toast.makeText(context, getResources().getString(R.string.fill_report), Toast.LENGTH_SHORT).show();	
			}
		}
		else{
			Toast.makeText(context, getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();	
		}
	}
	
   /**
    * With uk "k1" and user_id "7" stored, this returns "&uk=k1&user_id=7". A missing key
    * contributes the literal "Not set".
    */
   String getSessionString() {
        String uk = mAppSettings.getString(APP_PREFERENCES_UK, "Not set");
        String userId = mAppSettings.getString(APP_PREFERENCES_USER_ID, "Not set");       
        return UK_ATTR + uk + USER_ID_ATTR + userId;                
    }

	
	class BackAction implements ActionBar.Action {

		@Override
		public int getDrawable() {
			return R.drawable.ic_back;
		}

		@Override
		public void performAction(View view) {
			finish();
		}
	}

	private class ReportTask extends AsyncTask<Void, Void, String> {

		private ServerErrorException exception = null;
		private boolean error = false;

		/**
		 * Dismisses the dialog first. A stored server error wins over the error flag. A
		 * cancellation with neither flag set shows nothing.
		 */
		@Override
		protected void onCancelled() {
			
			pleaseWaitDialog.dismiss();
			if (exception != null) {
				ViewUtils.showAlert(exception.getError(), context, false);
			} else if (error) {
				Toast.makeText(context, getResources().getString(R.string.no_connection_title),Toast.LENGTH_SHORT).show();
			}	
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			pleaseWaitDialog.dismiss();
			if (!isCancelled()) {
				finish();
				Toast.makeText(context, getResources().getString(R.string.report_ok),Toast.LENGTH_SHORT).show();
			} else {
				if (exception != null) {
					ViewUtils.showAlert(exception.getError(), context, false);
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
			// The final false makes the dialog non-cancelable, so the user cannot abort a report
			// in progress and no cancel listener is needed.
			pleaseWaitDialog = ProgressDialog.show(
					context,
					getResources().getString(R.string.reporting), 
					getResources().getString(R.string.reporting_extend),
                    true,
                    false);
			pleaseWaitDialog.setCanceledOnTouchOutside(false);
			   // Close soft keyboard			   
			   InputMethodManager mgr = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
			   final EditText et = (EditText) findViewById(R.id.report_text);
			   mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);			
		}

		@Override
		protected String doInBackground(Void... params) {
			String result;
			try {
				// id, userText and tipo were set on the UI thread before execute(). The text is
				// URL-encoded, so spaces, '&' and '=' stay inside its value.
				result = MainFragment.getJson(context, REPORT_REQ, REPORT_ID + id + REPORT_TEXT + InitialRegistrationActivity.encodeParam(userText) + REPORT_TIPO + tipo + getSessionString(), false, false);
				if (result != null) {
					return result;
				} else {
					// A null response flags a connection failure; cancel(true) makes onCancelled
					// show the no-connection toast.
					error = true;
					cancel(true);
					return null;
				}
			} catch (ServerErrorException e) {
				e.printStackTrace();
				// Kept so onCancelled can show the server's error text in an alert.
				exception = e;
				cancel(true);
			}
			return null;
		}
	}		

}
