/*
 * Stand-in for com.dropbox.client2.RESTUtility (Dropbox SDK v1, not served): reads the dates that
 * DropboxAPI.Entry.modified holds ("Sat, 21 Aug 2010 22:31:20 +0000").
 */
package com.dropbox.client2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RESTUtility {
	static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

	static String formatDate(long time) {
		SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(time));
	}

	/** The date, or null when the text is not in the service's date format. */
	public static Date parseDate(String date) {
		try {
			return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
		} catch (ParseException e) {
			return null;
		}
	}
}
