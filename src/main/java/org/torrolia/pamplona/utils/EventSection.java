/*
 * Turns a date string with year, month and day separated by dashes into a Calendar and formats it
 * back either as a section heading or in short form; it always reports itself as a section.
 */
package org.torrolia.pamplona.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;

import org.torrolia.pamplona.R;

public class EventSection implements Sectionable {
	
	private Calendar date;

	public EventSection(String date) {
		String[] fullDate = date.split("-");
		this.date = Calendar.getInstance();
        // Calendar months start at zero, so a month part of 03 becomes index 2, which is March.
        // The time of day keeps the current time from getInstance.
        this.date.set(Integer.parseInt(fullDate[0]), Integer.parseInt(fullDate[1]) -1, Integer.parseInt(fullDate[2]));
	}
	
	/**
	 * gets the full date in Section format.
	 * In the following format <day>,<date>
	 */
	public String getDate(Context context) {
		// EEEE gives the full weekday name.
		CharSequence weekday = DateFormat.format("EEEE", date);
		CharSequence formattedDate = DateFormat.format(context.getResources().getString(R.string.date_section_format), date);
		return weekday.toString() + "," + formattedDate.toString();
	}
	
	public String getShortDate() {
		return DateFormat.format("yyyy-MM-dd", date).toString();
	}

	@Override
	public boolean isSection() {
		return true;
	}

}
