/*
 * Parses date strings and turns millisecond spans into rounded day and hour counts or a short
 * caption.
 */
package com.syvilia.licmgmt.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date Utils
 *
 */
public class DateUtils {

	private static final long HALF_HOUR = 30*60*1000;
	
	public static Date convert(String dateString, String format) {
		Date result = null; 
        try {
			SimpleDateFormat f = new SimpleDateFormat(format);
			// A parse failure prints the stack trace and returns null, so callers must check for
			// null.
			result = f.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
        return result;
	}
	
	public static long getDaysFromMillis(long millis) {
		// Adding half an hour rounds hours to the nearest hour. Days round up only within the
		// final half hour: 84,600,000 ms gives 86,400,000 and so 1 day.
		return (millis+HALF_HOUR)/(1000*60*60*24);  
	}

	public static long getHoursFromMillis(long millis) {
		return (millis+HALF_HOUR)/(1000*60*60);  
	}
	
	public static String getDaysHoursText(long millis) {
		long days = getDaysFromMillis(millis);
		if (days>=7) {
			return ""+days + " days";
		}
		String daysCaption = (days==1)?"day":"days";
		// Example: 90,000,000 ms gives 1 day and 25 % 24 = 1 hour, so the text is "1 day 1 hour".
		long hours = getHoursFromMillis(millis)%24;
		String hoursCaption = (hours==1)?"hour":"hours";
		if (days>=1) {		
			return ""+days+" "+daysCaption+" "+hours+" "+hoursCaption;
		} else {
			return ""+hours+" "+hoursCaption;
		}
	}

}
