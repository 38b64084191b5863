/*
 * Touch listener that records the horizontal distance between a press and its release. A caller
 * sets it on a view and reads swipeDetected from a click handler, which runs after UP.
 */
package org.torrolia.pamplona.widget;

import android.view.MotionEvent;
import android.view.View;

/**
 * Notes whether the last touch, from DOWN to UP, moved sideways far enough to be a swipe. It
 * never consumes the events, so clicks and long clicks still reach the list.
 */
public class SwipeDetector implements View.OnTouchListener {
	private static final int MIN_DISTANCE = 100;
	private float downX;
	private boolean swiped;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			// Reset on each DOWN, so the previous gesture's result is not carried over.
			swiped = false;
			break;
		case MotionEvent.ACTION_UP:
			// Only horizontal distance counts, in pixels: from x 20 to x 140 is 120 and a swipe;
			// from x 20 to x 110 is 90 and not one. Vertical movement is ignored.
			swiped = Math.abs(event.getX() - downX) > MIN_DISTANCE;
			break;
		}
		// Returning false leaves the events to the view's own handling.
		return false;
	}

	public boolean swipeDetected() {
		return swiped;
	}
}
