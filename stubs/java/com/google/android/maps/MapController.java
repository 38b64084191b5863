// Stand-in for the Google Maps v1 add-on's MapController: moves the MapView's centre and span
// at once (no animation).
package com.google.android.maps;

public class MapController {

	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public void animateTo(GeoPoint point) {
		map.center = point;
		map.requestLayout();
		map.invalidate();
	}

	public void animateTo(GeoPoint point, Runnable done) {
		animateTo(point);
		done.run();
	}

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		// The span is taken exactly here; the add-on snaps to the nearest zoom level that fits it.
		map.latSpan = latSpanE6;
		map.lonSpan = lonSpanE6;
		map.requestLayout();
		map.invalidate();
	}

	/** Zoom 1 spans the whole world (360 degrees) across the view; each level halves it. */
	public int setZoom(int zoom) {
		zoom = Math.max(1, Math.min(21, zoom));
		zoomToSpan(360000000 >> (zoom - 1), 360000000 >> (zoom - 1));
		return zoom;
	}
}
