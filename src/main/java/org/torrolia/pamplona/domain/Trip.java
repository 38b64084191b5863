/*
 * Represents a trip with an ID, a name, a city and start and end moments. The constructor parses
 * the date and hour text into Calendars, and formatted getters show them back. The Base64 image is
 * decoded at once and only the transient bitmap is kept, so it is absent after deserialization.
 * The city name is looked up lazily through Cache and remembered, and an event list can be
 * attached afterwards.
 */
package org.torrolia.pamplona.domain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;
import android.util.Base64;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

import org.torrolia.pamplona.utils.Cache;
import org.torrolia.pamplona.utils.Sectionable;

public class Trip implements Serializable {
	private static final long serialVersionUID = -3107120338139308787L;

	private int id;
	private String name;
	private String city;
	private int cityId;
	private Calendar startDate;
	private Calendar endDate;
	private transient Bitmap imageBM;
	private List<Sectionable> eventList;

	public Trip(int id, String name, String imageStr, String cityId,
			String startDate, String startHour, String endDate, String endHour) {
		this.id = id;
		this.name = name;
		// Throws NumberFormatException unless cityId is numeric text.
		this.cityId = Integer.parseInt(cityId);
		this.city = null;
		String[] s = startDate.split("-");
		String[] h = startHour.split(":");
		this.startDate = Calendar.getInstance();
		// Dates are "yyyy-MM-dd" and hours are "hours:minutes". The month is shifted to Calendar's
		// zero-based index, so "07" becomes 6. Seconds keep their value from the moment of
		// creation.
		this.startDate.set(Integer.parseInt(s[0]),
				Integer.parseInt(s[1]) - 1, Integer.parseInt(s[2]),
				Integer.parseInt(h[0]), Integer.parseInt(h[1]));
		s = endDate.split("-");
		h = endHour.split(":");
		this.endDate = Calendar.getInstance();
		this.endDate.set(Integer.parseInt(s[0]),
				Integer.parseInt(s[1]) - 1, Integer.parseInt(s[2]),
				Integer.parseInt(h[0]), Integer.parseInt(h[1]));
		if (imageStr != null) {
			byte[] b = Base64.decode(imageStr, Base64.DEFAULT);
			this.imageBM = BitmapFactory.decodeByteArray(b, 0, b.length);
		}
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Bitmap getImage() {
		return imageBM;
	}

	public String getStartDate() {
		return DateFormat.format("dd/MM/yyyy", startDate).toString();
	}

	public String getEndDate() {
		return DateFormat.format("dd/MM/yyyy", endDate).toString();
	}

	public String getStartHour() {
		return DateFormat.format("kk:mm", startDate).toString();
	}

	public String getEndHour() {
		return DateFormat.format("kk:mm", endDate).toString();
	}

	/**
	 * The first call stores what Cache.getCity returns. Because the field is not transient, the
	 * name is serialized with the trip. A null result is looked up again on the next call.
	 */
	public String getCity(Context context) {
		if (this.city == null) {
			this.city = Cache.getCity(this.cityId, context);
		}
		return this.city;
	}

	public int getCityId() {
		return this.cityId;
	}

	public void setEventList(List<Sectionable> eventList) {
		this.eventList = eventList;
	}

	public List<Sectionable> getEventList() {
		return eventList;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
