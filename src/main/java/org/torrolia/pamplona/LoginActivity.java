package org.torrolia.pamplona;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.torrolia.pamplona.utils.ActualYear;

public class LoginActivity extends FragmentActivity {

    /**
     * Intent extra key under which another screen passes the username to prefill.
     */
    public static final String USER = "email";

    /**
     * Passed to PostLoginActivity as the "req" extra; the request itself is made there.
     */
    private static final String LOGIN_REQ = "login_android";	

	private String user = "";

    static boolean advertising = true;

    SharedPreferences mAppSettings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Without this extra, user stays empty and the username field starts blank.
		Bundle extras = this.getIntent().getExtras();
		if (extras != null){
			if (extras.containsKey(USER)){
				user = extras.getString(USER);
			}
		}
        setContentView(R.layout.login);
        // Must run after setContentView, since it looks up views of the login layout.
        fillFields();
	}

    /**
     * Creates the menu with the action bar items
     * @param menu Android-specific menu
     * @return Required return type by Android
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_login, menu);
		return true; // Needed by Android
	}

    /**
     * Listener for menu items
     *
     * @param item Android-specific item
     * @return Required return type by Android
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.textAbout: {
                Intent aboutIntent = new Intent(this, AboutActivity.class);
                startActivity(aboutIntent);
                break;
            }
            case R.id.textRegistration: {
                Intent registrationIntent = new Intent(getBaseContext(), RegisterActivity.class);
                startActivity(registrationIntent);
                break;
            }
            case R.id.textLegal: {
                Intent legalIntent = new Intent(getBaseContext(), LegalActivity.class);
                startActivity(legalIntent);
                break;
            }
        }

        // Returns true whether or not the item matched one of the cases.
        return true;

    }

    /**
     * Prepares the UI
     */
	private void fillFields() {
        TextView userET = (TextView) findViewById(R.id.login_username);
        userET.setText(user);
        TextView copyRight = (TextView) findViewById(R.id.copyright);
        // The year comes from ActualYear each time the screen is created.
        copyRight.setText("Examplesoft \u00A9 " + ActualYear.getYear());

        // Keeps the soft keyboard closed when the screen opens, even if the username field takes
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

    /**
     * Click listener
     *
     * @param v View
     */
	public void onLoginButton(View v) {
        if (MainFragment.isNetworkAvailable(LoginActivity.this)) {
            TextView userET = (TextView) findViewById(R.id.login_username);
            EditText passET = (EditText) findViewById(R.id.login_pass);
            String user = userET.getText().toString();
            String pass = passET.getText().toString();
            // Both fields must be non-empty; whitespace alone still passes this check.
            if (!user.equals("") && !pass.equals("")) {
                Intent intent = new Intent(LoginActivity.this, PostLoginActivity.class);
                intent.putExtra("req", LOGIN_REQ);
                intent.putExtra("user", user);
                intent.putExtra("pass", pass);
                startActivity(intent);
                // finish takes the login screen off the back stack, so back from PostLoginActivity
                // does not return here.
                finish();
            } else {
                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.fill_register), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_connection_title), Toast.LENGTH_SHORT).show();
        }
    }
}
