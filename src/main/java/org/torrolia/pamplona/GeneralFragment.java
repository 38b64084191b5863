/*
 * Shows the current user's general interests as a numbered list of sliders and sends each slider
 * change to the server. onCreateView either draws the static generalPref directly or, when it is
 * not the same list object as CurrentUser's preferences, runs LoadGeneralTask. That task fetches
 * the interests only when the user's list is empty, puts them into fixed slots and then draws
 * generalPref on the UI thread. Releasing a slider stores the new value on its UserPreference,
 * posts it from a separate thread and removes the cached interests answer. The session string
 * built once in onCreateView is shared by the task and the slider listeners. Failures and a
 * cancelled wait dialog return to MainFragment.
 */
package org.torrolia.pamplona;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.torrolia.pamplona.domain.CurrentUser;
import org.torrolia.pamplona.domain.UserPreference;
import org.torrolia.pamplona.utils.ServerErrorException;
import org.torrolia.pamplona.utils.ViewUtils;

public class GeneralFragment extends Fragment{
    public static final String APP_PREFERENCES =  "AppPrefs";
	public static final String APP_PREFERENCES_UK="uk";
	public static final String APP_PREFERENCES_AVATAR="avatar";
	public static final String APP_PREFERENCES_USER_ID = "user_id";
	public static final String CURRENT_USER = "user";
	public static final String SESSION = "session";
	protected static final String USER_ID_ATTR = "&user_id=";
	protected static final String UK_ATTR = "&uk=";
	private static final String GENERAL_INTERESTS_REQ = "usuario_intereses_generales";
	private static final String EDIT_GENERAL_INTERESTS_REQ = "editar_intereses_generales";
	/**
	 * Host activity captured in onCreateView; it is the Context for dialogs, toasts, requests and
	 * every fragment transaction here.
	 */
	private FragmentActivity fa;
	private RelativeLayout ll;
	private LinearLayout ln;
	private Resources resources;
	private ActionBar actionBar;
	private SharedPreferences mAppSettings;
	/**
	 * Query suffix appended to both requests; it is also part of the session cache key removed
	 * after an edit.
	 */
	private String sessionString;
	/**
	 * Static, so it outlives the fragment: later instances draw this list without reloading it
	 * while it is the current user's list.
	 */
	static ArrayList<UserPreference> generalPref = null;
	
	/**
	 * Created in onPreExecute and dismissed in onPostExecute, or early when the server reports an
	 * error.
	 */
	ProgressDialog pleaseWaitDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		fa = super.getActivity();
		ll = (RelativeLayout) inflater.inflate(R.layout.general_interests,
	            container, false);
		resources = getResources();
		ln = (LinearLayout) ll.findViewById(R.id.general_pref);
		mAppSettings = this.getActivity().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		
		// Must follow the mAppSettings assignment, because getSessionString reads from it.
		sessionString = getSessionString();
		
		actionBar = (ActionBar) ll.findViewById(R.id.actionbar);
		actionBar.setTitle(resources.getString(R.string.general_preferences));
		actionBar.setHomeAction( new BackAction());
		actionBar.addAction(new OptionsMenuAction());
		
		try{
			if (CurrentUser.getInstance()!=null){
				// A reference comparison: a different list object with the same entries still
				// triggers a reload, and only the same object is redrawn directly.
				if (generalPref != CurrentUser.getInstance().getPreferences())
					new LoadGeneralTask().execute();
				else
					showList(generalPref);
			}
		}catch (Exception e){
				// Any exception thrown while deciding, starting the task or drawing the list
				// replaces this screen with MainFragment.
				Fragment f = new MainFragment();
		      	  fa.getSupportFragmentManager().beginTransaction()
		      	    .replace(R.id.content, f)
		      	    .commit();
		}
        return ll;
	}
	
	 public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		 inflater.inflate(R.menu.menu_about_back, menu);
	 }

	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	 // Without this call the fragment's onCreateOptionsMenu is not invoked.
	 setHasOptionsMenu(true);
	    
	 }
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.textAbout:
	      	Fragment f = new AboutFragment();
	      	  fa.getSupportFragmentManager().beginTransaction()
	      	    .replace(R.id.content, f)
	      	    .commit();
	      break;
	    case R.id.textBack:
	      	Fragment mf = new MainFragment();
		      	  fa.getSupportFragmentManager().beginTransaction()
		      	    .replace(R.id.content, mf)
		      	    .commit();
	      break;
	    }
	    // Returns false for every item, including the two it handles; the popup menu listener
	    // passes this value on.
	    return false;
	 }
	 /**
	  * Missing keys fall back to "Not set"; for example uk "abc" and user id "42" give
	  * "&uk=abc&user_id=42".
	  */
	 String getSessionString(){
	 	  String uk = mAppSettings.getString(APP_PREFERENCES_UK, "Not set");
	       String userId = mAppSettings.getString(APP_PREFERENCES_USER_ID, "Not set");
			return (UK_ATTR + uk + USER_ID_ATTR + userId);
	 }
	 
	 
	 /**
	  * Appends a bold label and a slider to the general_pref layout for each entry, in list order
	  * and numbered from 1. An empty list adds nothing and leaves generalPref unchanged.
	  */
	 public void showList(ArrayList<UserPreference> prefList){
		 final Context context = fa;
		 for (int i = 0; i < prefList.size(); i++){
			 	final UserPreference pref = prefList.get(i);
				TextView tv = new TextView(context);
				tv.setTextColor(getResources().getColor(R.color.label_text));
				tv.setTypeface(null, Typeface.BOLD);
				tv.setText((i+1) + ". " + pref.getName());
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lp.setMargins(10,10,0,0);
				SeekBar sb = new SeekBar(context);
				ln.addView(tv, lp);
				// The slider spans 0..400 and shows value100times minus 100, so stored values
				// 100..500 fill it; for example 250 is drawn at 150.
				sb.setMax(400);
				sb.setProgress(pref.getValue100times() - 100);

				sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){ 
				        @Override 
				        public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				        } 

				        @Override 
				        public void onStartTrackingTouch(SeekBar seekBar) {
				        	
				        } 

				        @Override 
				        public void onStopTrackingTouch(final SeekBar seekBar) {
				        	// Offline, nothing is stored or sent; only a toast is shown.
				        	if (MainFragment.isNetworkAvailable(fa)) {
				        		// For example, a release at 230 stores 330, and the bar is then
				        		// reset from the stored value so it shows what the setter kept.
				        		pref.setValue100times(seekBar.getProgress() + 100);
				        		seekBar.setProgress(pref.getValue100times() - 100);
				        		
					        	// The request runs off the UI thread and its answer is ignored. A
					        	// ServerErrorException is only printed, so the new value stays set
					        	// locally either way.
					        	Thread thread = new Thread(new Runnable(){
									@Override
									public void run() {
										try {
											MainFragment.getJson(fa, EDIT_GENERAL_INTERESTS_REQ,  
													"&interes_id=" + pref.getId() + 
													"&valor=" + pref.getValue() +
													sessionString, false, false);
											// The session's cached interests are stale now.
											MenuActivity.sessionCache.remove(GENERAL_INTERESTS_REQ + sessionString);
										} catch (ServerErrorException e) {
											e.printStackTrace();
										}

									}
				        		});
				        		thread.start();
				        	} else
				        	{
			        		    Toast.makeText(fa, R.string.no_connection,Toast.LENGTH_SHORT).show();
			        		}
				        } 
				}); 

				ln.addView(sb, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				// Assigned on each pass, so after the loop generalPref is the list just drawn.
				generalPref = prefList;
		 }
		 
	 }
	 
	@SuppressLint("NewApi")
	class OptionsMenuAction implements ActionBar.Action{
          @Override
          public int getDrawable() {
    			return R.drawable.pattern;
          }
          
          @TargetApi(Build.VERSION_CODES.HONEYCOMB)
          @Override
          public void performAction(View v) {
    		// PopupMenu exists from Honeycomb on, so it is used only above GINGERBREAD_MR1; older
    		// devices, or a popup that fails, get the activity's options menu.
    		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
    		{
              try {
            	    PopupMenu popupMenu = new PopupMenu(fa, v);
            	    popupMenu.inflate(R.menu.menu_about_back);
            	    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            	      @Override
            	      public boolean onMenuItemClick(MenuItem item) {
            	    	return onOptionsItemSelected(item);
            	      }
            	    });
            	    popupMenu.show();
              } catch (Exception e) {
        		  fa.openOptionsMenu();
        	  }
    		} else
      		  fa.openOptionsMenu();
          }
          

	}
	class BackAction implements ActionBar.Action {

	        public int getDrawable() {
		        return R.drawable.ic_menu;
	        }

	        public void performAction(View view) {
	        	// Toggles the shared side panel between its actions and the content.
	        	if (MenuActivity.viewActionsContentView.isActionsShown())
	        		MenuActivity.viewActionsContentView.showContent();
	        	else
	        		MenuActivity.viewActionsContentView.showActions();
	        }
	
	}
	
	/**
	 * Loads the interests into CurrentUser's preference list behind a cancellable wait dialog. A
	 * failure sets exception or error and then cancels the task.
	 */
	private class LoadGeneralTask extends AsyncTask<Void, Void, ArrayList<UserPreference>> {
		/**
		 * Set before cancel so that onCancelled can show the server's error text.
		 */
		private ServerErrorException exception = null;

		/**
		 * Marks a missing or unreadable answer, which leads to the connection toast and a return
		 * to MainFragment.
		 */
		private boolean error = false;
	    @Override
	    protected void onCancelled() {
	    	// After cancel(true), AsyncTask calls this instead of onPostExecute; a stored server
	    	// error is shown as an alert, a missing answer goes through onPostExecute's cancelled
	    	// branch. Back on the wait dialog (neither set) has already left this screen.
	    	if (exception != null)
	    		ViewUtils.showAlert(exception.getError(), fa, false);
	    	else if (error)
	    		onPostExecute(null);
	        super.onCancelled();
	        
	    }
	    
	    @Override
	    protected void onPostExecute(ArrayList<UserPreference> prefList) {
	        // Draws the static generalPref, not the argument; the fetch path sets both to the same
	        // list.
	        if (!isCancelled()) {
	        	showList(generalPref);
	        }
	        else {
	        	if (exception != null)
	        		ViewUtils.showAlert(exception.getError(), fa, true);
	        	else if (error) {
		        	Toast.makeText(fa, fa.getResources().getString(R.string.no_connection_title), Toast.LENGTH_SHORT).show();   	       
		        	Fragment f = new MainFragment();
		        	fa.getSupportFragmentManager().beginTransaction()
		        	  .replace(R.id.content, f)
		        	  .commit();
	        		}
	        }
	        // Runs in both branches, so the wait dialog closes whatever the outcome.
	        pleaseWaitDialog.dismiss();
	        
	    }

	    @Override
	    protected void onPreExecute() {
	    	pleaseWaitDialog = ProgressDialog.show(fa, getResources().getString(R.string.wait), 
	    			getResources().getString(R.string.wait_extended), true, true);
	    	// Only the back key can cancel the dialog; touches outside it are ignored.
	    	pleaseWaitDialog.setCanceledOnTouchOutside(false);
	        pleaseWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

	            public void onCancel(DialogInterface dialog) {
	                // Stops the background work, then leaves for MainFragment with the actions
	                // panel shown.
	                LoadGeneralTask.this.cancel(true);
	            	Fragment f = new MainFragment();
	  	          	fa.getSupportFragmentManager().beginTransaction()
	  	          	  .replace(R.id.content, f).commit();
	            	MenuActivity.viewActionsContentView.showActions();
	            }
	        });
	        

	    }

	    @Override
	    protected ArrayList<UserPreference> doInBackground(Void... params) {
			try {
				// The fetched entries are added to this list in place.
				ArrayList<UserPreference> prefList = CurrentUser.getInstance().getPreferences();
				
				// A list that already has entries skips the request, and the method returns null.
				if (prefList.isEmpty()) {
					String result = MainFragment.getJson(fa, GENERAL_INTERESTS_REQ,
							sessionString, false, true);
				if (result != null) {
		    		// Ids 1..9 each go to a fixed slot, e.g. id 9 first and id 7 second. Unknown
		    		// ids are dropped. An id that never arrives leaves an empty slot, which is
		    		// skipped.
		    		UserPreference[] up = new UserPreference[9]; 
		    		
		  	    	JSONArray jsonArray = new JSONArray(result);
		  	    	
		  	    	for (int i=0; i < jsonArray.length(); i++) {
		  	    		JSONObject jsonObject = jsonArray.getJSONObject(i);
		  	    		UserPreference p = new UserPreference(Integer.parseInt(jsonObject.getString("id")), jsonObject.getString("nombre"),
		  	    				jsonObject.getString("nombre_campo"), jsonObject.getString("descripcion"),
		  	    				jsonObject.getString("color"), Double.parseDouble(jsonObject.getString("valor")));
		  	    		// Each interest id has a fixed display position
		  	    		switch (p.getId()) {
		  	    			case 1 : up[2] = p; break;
		  	    			case 2 : up[3] = p; break;
		  	    			case 3 : up[7] = p; break;
		  	    			case 4 : up[6] = p; break;
		  	    			case 5 : up[5] = p; break;
		  	    			case 6 : up[4] = p; break;
		  	    			case 7 : up[1] = p; break;
		  	    			case 8 : up[8] = p; break;
		  	    			case 9 : up[0] = p; break;		  	    			
		  	    		}
		  	    	}
		  	    	// Filled slots are appended in slot order. For example, if ids 9, 7 and 1
		  	    	// arrive in any order, the list becomes id 9, id 7, id 1.
		  	    	for (UserPreference p: up)
		  	    		if (p != null)
		  	    			prefList.add(p);
		  	    	
		  	    	// generalPref now refers to the same object as the CurrentUser list that was
		  	    	// filled.
		  	    	generalPref = prefList;
		  	    	return prefList;
				}
				else {
					// A null response marks the error and cancels; onCancelled then shows the
					// connection toast and returns to MainFragment.
					error = true;
					this.cancel(true);
				}
				}
			} catch (ServerErrorException e) {
				e.printStackTrace();
				pleaseWaitDialog.dismiss();
				exception = e;
				cancel(true);
			} catch (JSONException e) {
				e.printStackTrace();
				// An answer that cannot be read is handled as a missing one.
				error = true;
				cancel(true);
			}
			// Reached on a JSON or server error (both cancel the task), or when the user's list
			// already had entries.
			return null;
	    }

	}

}
