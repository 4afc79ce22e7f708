/*
 * Static checks on strings plus a text timestamp source. isEncoded looks for a percent escape, and
 * isMediaId accepts only all-digit strings that also parse as an int. Both timestamp methods
 * format local time through one fixed pattern; currentTimestamp is timestampWithOffset with zero
 * days.
 */
package com.pribenix.upnp.log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Checks on the strings that name files and objects, and the text timestamps of the browse
 * cache. Timestamps share one fixed-width format so that they order correctly as text.
 */
public class EncodingChecks {

	private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * True when the string holds a URI escape (% and two hex digits).
	 */
	public static boolean isEncoded(String value) {
		if (value != null) {
			// The bound i + 2 < length keeps both hex digits inside the string, so a trailing "%4"
			// is not taken as an escape.
			for (int i = 0; i + 2 < value.length(); i++) {
				if (value.charAt(i) == '%' && Character.digit(value.charAt(i + 1), 16) >= 0
						&& Character.digit(value.charAt(i + 2), 16) >= 0)
					return true;
			}
		}
		return false;
	}

	/**
	 * True when the string is a media id: decimal digits that fit an int.
	 */
	public static boolean isMediaId(String value) {
		if (value == null || value.isEmpty())
			return false;
		for (int i = 0; i < value.length(); i++) {
			if (!Character.isDigit(value.charAt(i)))
				return false;
		}
		// The digit loop admits any length; parseInt then rejects values past Integer.MAX_VALUE,
		// so "2147483648" gives false.
		try {
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static String currentTimestamp() {
		return timestampWithOffset(0);
	}

	/**
	 * The time now moved by the given number of days.
	 */
	public static String timestampWithOffset(int days) {
		Calendar calendar = Calendar.getInstance();
		// Negative days move back, and add rolls over months and years: -1 on the first of a month
		// gives the last day of the month before.
		calendar.add(Calendar.DAY_OF_MONTH, days);
		// A new formatter is made per call, with Locale.US fixing the digits the pattern prints.
		return new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US).format(calendar.getTime());
	}
}
