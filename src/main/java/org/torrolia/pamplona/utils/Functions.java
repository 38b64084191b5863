/*
 * Static helpers for text and dates: a URL slug for names and a whole-day difference between two
 * dates.
 */
package org.torrolia.pamplona.utils;

import java.text.Normalizer;
import java.util.Date;
import java.util.Locale;

public class Functions {

	/**
	 * URL form of a name: accents dropped, lower case, every run of other characters turned into
	 * one "-", no "-" at either end. "Plaza del Castillo, Pamplona" gives
	 * "plaza-del-castillo-pamplona"; null gives "".
	 */
	public static String makeSlug(String text) {
		if (text == null)
			return "";
		String s = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
		s = s.toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9]+", "-");
		return s.replaceAll("^-+|-+$", "");
	}

	/**
	 * Whole days from first to second; negative when second comes first.
	 */
	public static long daysBetween(Date first, Date second) {
		// Integer division truncates toward zero: 36 hours gives 1, and minus 36 hours gives -1.
		return (second.getTime() - first.getTime()) / (24L * 60 * 60 * 1000);
	}
}
