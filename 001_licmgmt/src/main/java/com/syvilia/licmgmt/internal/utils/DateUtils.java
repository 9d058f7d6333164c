/*
 * Parses expiry timestamps written as "yyyy-MM-dd HH:mm" and turns millisecond durations into
 * rounded day and hour counts, which getDaysHoursText joins into short text.
 */
package com.syvilia.licmgmt.internal.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
	private final static SimpleDateFormat ACTUAL_EXPIRE_TIME_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Added before each integer division, so a duration within half an hour below a whole unit
	 * counts as that unit.
	 */
	private final static long HALF_HOUR = 1000 * 60 * 30;

	public static Date convertActualExpireTime(String dateAsString) {
		try {
			if (dateAsString == null || dateAsString.isEmpty()) {
				return null;
			}
			// Null or empty input yields null, and unparseable text becomes an unchecked
			// exception.
			return ACTUAL_EXPIRE_TIME_DATE_FORMAT.parse(dateAsString);
		} catch (ParseException e) {
			throw new RuntimeException("invalid parameters: " + e.getMessage());
		}
	}

	public static long getDaysFromMillis(long millis) {
		return (millis + HALF_HOUR) / (1000 * 60 * 60 * 24);
	}

	public static long getHoursFromMillis(long millis) {
		return (millis + HALF_HOUR) / (1000 * 60 * 60);
	}

	public static String getDaysHoursText(long millis) {
		long days = getDaysFromMillis(millis);
		if (days >= 7) {
			return days + " days";
		}
		String dayText = days == 1 ? "day" : "days";
		long hoursToGo = getHoursFromMillis(millis);
		// always get the remainder of hours after full days:
		hoursToGo = hoursToGo % 24;
		String hourText = hoursToGo == 1 ? "hour" : "hours";
		if (days >= 1) {
			// Example: 29 h 20 min rounds to 29 hours and 1 day, and 29 % 24 = 5 gives "1 day 5
			// hours".
			return days + " " + dayText + " " + hoursToGo + " " + hourText;
		} else {
			return hoursToGo + " " + hourText;
		}
	}

}
