/*
 * MapView with one extra field holding a popup layout; setPopup and getPopup only store and return
 * it, and this class never adds that layout or shows it.
 */
package org.torrolia.pamplona.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.google.android.maps.MapView;

/**
 * MapView that keeps the one popup view reused for every tapped pin.
 */
public class MyMapView extends MapView {
	/**
	 * Null until setPopup is called.
	 */
	private LinearLayout popup;

	public MyMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPopup(LinearLayout popup) {
		this.popup = popup;
	}

	public LinearLayout getPopup() {
		return popup;
	}
}
