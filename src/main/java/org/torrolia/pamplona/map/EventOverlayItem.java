/*
 * Map marker that keeps its Event, using the event name with HTML markup stripped as the snippet.
 */
package org.torrolia.pamplona.map;

import android.text.Html;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import org.torrolia.pamplona.domain.Event;

public class EventOverlayItem extends OverlayItem {

	private Event event;
	
	public EventOverlayItem(GeoPoint point, String title, Event event) {
		super(point, title, Html.fromHtml(event.getName()).toString());
		this.event = event;
	}

	public Event getEvent() {
		return event;
	}
}
