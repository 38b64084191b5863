// Stand-in for the AdWhirl SDK's AdWhirlLayout: an empty banner slot that fetches no ads (no
// network); a rollover finds no further network and clears the slot.
package com.adwhirl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AdWhirlLayout extends RelativeLayout {

	public interface AdWhirlInterface {
		void adWhirlGeneric();
	}

	public AdWhirlManager adWhirlManager = new AdWhirlManager();
	/**
	 * Never called in this stub; AdWhirl calls adWhirlGeneric when its generic network comes up in
	 * the rotation.
	 */
	private AdWhirlInterface adWhirlInterface;

	public AdWhirlLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdWhirlInterface(AdWhirlInterface i) {
		adWhirlInterface = i;
	}

	public void rollover() {
		adWhirlManager.rollovers++;
		removeAllViews();
	}

	public void rotateThreadedDelayed() {
		postDelayed(new Runnable() {
			public void run() {
				rollover();
			}
		}, 30000);
	}
}
