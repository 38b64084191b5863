/*
 * Shows the festival programme as a list backed by ProgramAdapter, and tapping a row opens
 * ProgramInfoActivity with the row position. The action bar offers back, a PDF action and an
 * options action. The PDF action copies a bundled asset PDF into the app's files directory and
 * hands it to any viewer through an ACTION_VIEW intent. The activity is also the AdWhirl callback
 * target: adWhirlMAdvertise adds a MadvertiseView to the ad layout and moves the rotation on
 * according to its load results. The options popup and the system options menu both route through
 * onOptionsItemSelected, so the two menus behave alike.
 */
package org.torrolia.pamplona;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.markupartist.android.widget.ActionBar;

import de.madvertise.android.sdk.MadvertiseView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.torrolia.pamplona.utils.ProgramAdapter;

public class SanFerminActivity extends Activity implements AdWhirlLayout.AdWhirlInterface {

	private ActionBar actionBar;
	private AdWhirlLayout adWhirlLayout;
	ProgressBar bar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.programa);
		actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setHomeAction(new BackAction());
		actionBar.setTitle(R.string.programa_fiestas);
		actionBar.addAction(new PdfAction());
		actionBar.addAction(new OptionsMenuAction());
		bar = (ProgressBar) findViewById(R.id.progressBar);

		// 1000 * 60 * 5 = 300000 ms, which is a five-minute expiry for the AdWhirl configuration.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
        // Recovering the layout
        adWhirlLayout = (AdWhirlLayout) findViewById(R.id.multi_publi);
        // Registers this activity as the interface object the ad layout calls back into during
        // rotation.
        adWhirlLayout.setAdWhirlInterface(this);

        ListView programList = (ListView) findViewById(R.id.my_program_list);
        
        // Add the simple adapter to the list view
        ProgramAdapter adapter = new ProgramAdapter(this);
        programList.setAdapter(adapter);
        
        programList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				Intent i = new Intent(getBaseContext(), ProgramInfoActivity.class);
				// The position is passed as "date", so the first row sends 0, the second sends 1,
				// and so on.
				i.putExtra("date", position);
				startActivity(i);
			}
		});
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_about_back, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
	        switch (item.getItemId()) {
	        case R.id.textAbout:
	            i = new Intent(SanFerminActivity.this, AboutActivity.class);
	            startActivity(i);
	            break;
	        case R.id.textBack:
	        	this.finish();
	            break;
	        }
	        // Returns false even after handling an item; the popup listener passes this value back
	        // unchanged.
	        return false;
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
	
	@SuppressLint("NewApi")
	class OptionsMenuAction implements ActionBar.Action {

		@Override
		public int getDrawable() {
			return R.drawable.pattern;
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void performAction(View v) {
			// PopupMenu exists from Honeycomb (API 11), so versions above GINGERBREAD_MR1 try it.
			// Older versions, and any exception raised while building the popup, fall back to the
			// options menu inflated from the same menu_about_back resource.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
				try{
					PopupMenu popupMenu = new PopupMenu(SanFerminActivity.this, v);
					popupMenu.inflate(R.menu.menu_about_back);
					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Delegates to onOptionsItemSelected so that About and Back do the
							// same thing from the popup as from the options menu.
							return onOptionsItemSelected(item);
						}
					});
					popupMenu.show();
				}
				catch(Exception e){
					openOptionsMenu();
				}
			}
			else{
				openOptionsMenu();		
			}		
		}
		
	}

	class PdfAction implements ActionBar.Action {

		@Override
		public int getDrawable() {
			return R.drawable.ic_pdf_2;
		}
		@Override
		public void performAction(View v) {
			try {
				// CopyReadAssets catches its own copy errors, but an ActivityNotFoundException
				// from startActivity when no app can open a PDF reaches this catch and shows the
				// no_pdf toast.
				CopyReadAssets();
			} catch (Exception e){
				Toast.makeText(SanFerminActivity.this, R.string.no_pdf, Toast.LENGTH_SHORT).show();    
			}
		}
	}

	
	@Override
	public void adWhirlGeneric() {
	}

	/**
	 * Adds a MadvertiseView centred in the ad layout. Errors, bad HTTP status codes and loads
	 * without a new creative call rollover() to move to the next network. A new creative resets
	 * the rollover and schedules the next rotation.
	 */
	public void adWhirlMAdvertise() {
        MadvertiseView madvertiseView = new MadvertiseView(this);
        // Position layout view containing
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        adWhirlLayout.addView(madvertiseView, params);
        madvertiseView.setMadvertiseViewCallbackListener(new MadvertiseView.MadvertiseViewCallbackListener() {

            @Override
            public void onError(Exception e) {
                adWhirlLayout.rollover();
            }

            @Override
            public void onIllegalHttpStatusCode(int httpStatusCode, String responseBody) {
                adWhirlLayout.rollover();
            }

            @Override
            public void onLoaded(boolean receivedNewCreative, MadvertiseView madvertiseView) {
                if (receivedNewCreative) {
                        adWhirlLayout.adWhirlManager.resetRollover();
                        adWhirlLayout.rotateThreadedDelayed();
                        
                } else
                        adWhirlLayout.rollover();

            }

            @Override
            public void onApplicationResume() {
            }

            @Override
            public void onApplicationPause() {
            }

            @Override
            public void onAdClicked() {
            }
        });
	}
	
	@Override
	public void onBackPressed() {
		// Finishes directly, which closes this screen just as the back action and the Back menu
		// item do.
		finish();
	}

	private void CopyReadAssets() {
	    AssetManager assetManager = getAssets();

	    // Points at the same path that openFileOutput writes to and that the view intent's URI
	    // names below.
	    File file = new File(getFilesDir(), "programa_2013.pdf");
	    
	    try {
	        InputStream in = assetManager.open("programa_2013.pdf");
	        OutputStream out = openFileOutput(file.getName(), Context.MODE_WORLD_READABLE);
	        copyFile(in, out);
	        in.close();
	        out.flush();
	        out.close();
	    } catch (Exception e) {
	        // A failed copy is only logged, and the viewer intent is still sent for whatever file
	        // is already at that path.
	        Log.e("tag", e.getMessage());
	    }

	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setDataAndType(Uri.parse("file://" + getFilesDir() + "/programa_2013.pdf"), "application/pdf");
	    startActivity(intent);
	    }

	private void copyFile(InputStream in, OutputStream out) throws IOException {
	    // Copies in 1024-byte chunks until read returns -1, writing only the bytes actually read;
	    // a 2500-byte file is written as 1024, 1024 and 452 bytes.
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	  }
	
}
