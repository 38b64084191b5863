/*
 * Shows the bundled terms page in a WebView under a custom action bar, with a progress bar visible
 * while a page loads. myWebClient keeps every followed link inside the same WebView. The back
 * arrow, the back key and the Back menu item all finish the activity, and the About item opens
 * AboutActivity.
 */
package org.torrolia.pamplona;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.markupartist.android.widget.ActionBar;

@SuppressLint("SetJavaScriptEnabled")
public class LegalActivity extends FragmentActivity{
	private ActionBar actionBar;
	ProgressBar bar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Android requires window features to be requested before setContentView.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.legal_layout);
	    	
		actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setHomeAction(new BackAction());
		actionBar.setTitle(R.string.terms_title);
		actionBar.addAction(new OptionsMenuAction());
        bar = (ProgressBar) findViewById(R.id.progressBar);
        WebView text = (WebView) findViewById(R.id.legalText);
        WebSettings webSettings = text.getSettings();
        webSettings.setJavaScriptEnabled(true);
        text.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Without this client the progress bar would never be shown or hidden, and links would not
        // stay in this view.
        text.setWebViewClient(new myWebClient());
        text.loadUrl("file:///android_asset/legalhtml.html");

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
	    case R.id.textAbout:
	      	Intent i = new Intent (this, AboutActivity.class);
	      	startActivity(i);
	      break;
	    case R.id.textBack:
			finish();
	      break;
	    }
	    // Returns false even for the two items it handles; the popup listener passes this value
	    // on.
	    return false;
	 }
	 
	 @Override
	 public void onBackPressed() {
		 // Finishes instead of stepping back through WebView history, so the key leaves the screen
		 // even after a link was followed.
		 finish();
	 	
	 }
	
	 class BackAction implements ActionBar.Action {

	      public int getDrawable() {
	            return R.drawable.ic_back;
	        }

	      public void performAction(View view) {
	        	finish();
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
   		// PopupMenu exists from Honeycomb on; older devices, or a popup that fails, get the
   		// standard options menu.
   		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
   		{
     	  try {
     		    PopupMenu popupMenu = new PopupMenu(LegalActivity.this, v);
     		    popupMenu.inflate(R.menu.menu_about_back);
     		    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
     		      @Override
     		      public boolean onMenuItemClick(MenuItem item) {
     		    	return onOptionsItemSelected(item);
     		      }
     		    });
     		    popupMenu.show();
     	  } catch (Exception e) {
     		  LegalActivity.this.openOptionsMenu();
     	  }
   		} else
   		  LegalActivity.this.openOptionsMenu();
   	 }
	}
    public class myWebClient extends WebViewClient
    {  	
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	bar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {

            // Loading the URL here and returning true keeps each navigation in this WebView
            // instead of handing it to another app.
            view.loadUrl(url);

            return true;

        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        	// Hides the bar shown in onPageStarted once the page has finished loading.
        	bar.setVisibility(View.GONE);

        }
     }
}
