/*
 * Gives the current year, in the device's default time zone, as a decimal string.
 */
package org.torrolia.pamplona.utils;

import java.util.Calendar;

public class ActualYear {

	public static String getYear() {
		return Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
	}
}
