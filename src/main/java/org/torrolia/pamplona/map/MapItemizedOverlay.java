/*
 * Holds event markers for a MyMapView and reacts to taps on them. A tap fills the map's single
 * shared popup with the event name, anchors it above the marker and pans the map before animating
 * it in. Touching the popup stores the event in TripFragment.currentEvent, finishes the hosting
 * activity and puts an EventFragment into the content container. Both draw overrides pass false
 * for shadow.
 */
package org.torrolia.pamplona.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.ArrayList;

import org.torrolia.pamplona.EventFragment;
import org.torrolia.pamplona.R;
import org.torrolia.pamplona.TripFragment;
import org.torrolia.pamplona.domain.Event;
import org.torrolia.pamplona.widget.MyMapView;

public class MapItemizedOverlay extends ItemizedOverlay {

	private ArrayList<EventOverlayItem> mOverlays = new ArrayList<EventOverlayItem>();
	Context mContext;
	MyMapView map;
	String sessionString;
	
	public MapItemizedOverlay(Drawable defaultMarker, Context context, MyMapView map, String session) {
		// boundCenter places the marker image so its centre sits on the geographic point.
		super(boundCenter(defaultMarker));
		mContext = context;
		this.map = map;
		sessionString = session;
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, false);
	}
	
	@Override
    public boolean draw(Canvas canvas, MapView mapView,
          boolean shadow, long when) {
		return super.draw(canvas, mapView, false, when);
	}
	
	public void addOverlay(EventOverlayItem overlay) {
		mOverlays.add(overlay);
		// populate must run after every change so the base overlay rebuilds its items through size
		// and createItem.
		populate();
	}
	
	@Override
	protected boolean onTap(int index) {
		displayEventPopup(index);
		// Returning false reports the tap as not consumed.
		return false;
	}

	private void displayEventPopup(int index) {
		final LinearLayout popup = map.getPopup();
		EventOverlayItem eoi = mOverlays.get(index);
		final Event event = eoi.getEvent();
		// The listener is replaced on every tap, so touching the popup opens the event tapped most
		// recently.
		popup.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				TripFragment.currentEvent = event;
				((Activity)mContext).finish();
				Fragment f = new EventFragment();
				TripFragment.fa.getSupportFragmentManager()
								 .beginTransaction()
								 .replace(R.id.content, f)
					             .commitAllowingStateLoss();
				return false;
			}

		});
		// The popup is one shared view, so it is taken off the map before being re-added with the
		// new anchor, and stays hidden until the pan ends.
		map.removeView(popup);
		popup.setVisibility(View.GONE);
		TextView eventTitle = (TextView)popup.findViewById(R.id.map_event_title);
		eventTitle.setText(event.getName());
		MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, eoi.getPoint(), MapView.LayoutParams.BOTTOM_CENTER);
		popup.setLayoutParams(params);
		map.addView(popup);
		// Measuring with UNSPECIFIED gives the popup's natural height before layout, which the
		// offset below needs.
		popup.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		Runnable r = new Runnable() {
			@Override
			public void run() {
				Animation growFromBottom = AnimationUtils.loadAnimation(mContext, R.anim.grow_from_bottom);
				popup.setVisibility(View.VISIBLE);
				popup.startAnimation(growFromBottom);
			}
		};
		Projection projection = map.getProjection();
		Point p = new Point();
		projection.toPixels(eoi.getPoint(), p);
		// The popup sits bottom-centred on the marker and grows upward. With the marker at pixel
		// (200, 400) and a popup 120 high, the target becomes (200, 340), the popup's vertical
		// midpoint.
		p.offset(0,-(popup.getMeasuredHeight()/2));
		GeoPoint target = projection.fromPixels(p.x, p.y);
		// The runnable runs after the pan, so the popup appears and grows only once the map has
		// settled.
		map.getController().animateTo(target, r);
	}
}
