// Stand-in for the madvertise SDK's MadvertiseView: requests no ad (no network) and reports to
// its listener that none was loaded.
package de.madvertise.android.sdk;

import android.content.Context;
import android.widget.FrameLayout;

public class MadvertiseView extends FrameLayout {

	public interface MadvertiseViewCallbackListener {
		void onLoaded(boolean succeed, MadvertiseView view);
		void onError(Exception exception);
		void onIllegalHttpStatusCode(int statusCode, String message);
		void onAdClicked();
		void onApplicationPause();
		void onApplicationResume();
	}

	public MadvertiseView(Context context) {
		super(context);
	}

	public void setMadvertiseViewCallbackListener(final MadvertiseViewCallbackListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onLoaded(false, MadvertiseView.this);
			}
		});
	}
}
