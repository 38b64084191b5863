// Stand-in for the Google Maps v1 add-on's MapView: no tiles; a plain background under its
// overlays, a centre and span kept by its MapController, a linear projection, children placed at
// their GeoPoint, and taps handed to the overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		public GeoPoint point;
		public int alignment;

		/**
		 * Only the GeoPoint form exists here; the add-on can also place a child at fixed view
		 * pixels.
		 */
		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	GeoPoint center = new GeoPoint(0, 0);
	int latSpan = 180000000, lonSpan = 360000000;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFEDE9E0);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	/** Microdegrees per pixel: the span fits the view on both axes. */
	private double scale() {
		double s = Math.max(latSpan / (double) Math.max(getHeight(), 1), lonSpan / (double) Math.max(getWidth(), 1));
		return s > 0 ? s : 1;
	}

	public Projection getProjection() {
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null)
					out = new Point();
				double s = scale();
				// Latitude maps linearly here, unlike the add-on's Mercator projection, so
				// north–south positions away from the centre differ from the real map.
				out.set(getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - center.getLongitudeE6()) / s),
						getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - center.getLatitudeE6()) / s));
				return out;
			}

			public GeoPoint fromPixels(int x, int y) {
				double s = scale();
				return new GeoPoint(center.getLatitudeE6() + (int) Math.round((getHeight() / 2 - y) * s),
						center.getLongitudeE6() + (int) Math.round((x - getWidth() / 2) * s));
			}
		};
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			p.set(0, 0);
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				getProjection().toPixels(lp.point, p);
				int hg = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK, vg = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
				p.offset(hg == Gravity.CENTER_HORIZONTAL ? -w / 2 : hg == Gravity.RIGHT ? -w : 0,
						vg == Gravity.CENTER_VERTICAL ? -h / 2 : vg == Gravity.BOTTOM ? -h : 0);
			}
			child.layout(p.x, p.y, p.x + w, p.y + h);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (Overlay overlay : overlays)
			overlay.draw(canvas, this, false, getDrawingTime());
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every ACTION_UP counts as a tap and nothing pans, unlike the add-on, where a drag
		// scrolls the map instead of reaching the overlays as a tap.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint point = getProjection().fromPixels((int) event.getX(), (int) event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--)
				if (overlays.get(i).onTap(point, this))
					break;
		}
		return true;
	}
}
