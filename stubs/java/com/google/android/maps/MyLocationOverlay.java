// Stand-in for the Google Maps v1 add-on's MyLocationOverlay: takes LocationManager's last known
// fix (GPS, else network) when enabled and draws a dot there.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;

public class MyLocationOverlay extends Overlay {

	private final Context context;
	private final MapView mapView;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean enabled;
	private Location fix;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.context = context;
		this.mapView = mapView;
		paint.setColor(0xFF2A7FFF);
	}

	public boolean enableMyLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// The fix is read once and no updates follow, unlike the add-on, which keeps listening.
		fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (fix == null)
			fix = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		enabled = true;
		mapView.invalidate();
		return fix != null;
	}

	public void disableMyLocation() {
		enabled = false;
		mapView.invalidate();
	}

	public boolean isMyLocationEnabled() {
		return enabled;
	}

	public boolean runOnFirstFix(Runnable runnable) {
		// With no fix the runnable is dropped; the add-on queues it for the first fix.
		if (getMyLocation() == null)
			return false;
		runnable.run();
		return true;
	}

	public GeoPoint getMyLocation() {
		return enabled && fix != null ? new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6)) : null;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint me = getMyLocation();
		if (me == null || shadow)
			return;
		Point p = mapView.getProjection().toPixels(me, null);
		canvas.drawCircle(p.x, p.y, 8 * context.getResources().getDisplayMetrics().density, paint);
	}
}
