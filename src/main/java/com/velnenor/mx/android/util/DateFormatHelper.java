package com.velnenor.mx.android.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatHelper {

	public static String convertToDateFormat(long time) {
		String dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
		Date date = new Date(time);
		// Uses the default locale and time zone.
		SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
		// Use "Z" in SimpleDateFormat for GMT offset. *Z* is timezone and Z looks to be "+0100" and "-0100"
		String date_ISO8601 = dateFormatter.format(date);
		// convert date to ISO8601 format
		String date_ISO8601_GMT = date_ISO8601.substring(0,
				date_ISO8601.length() - 2)
				+ ":"
				+ date_ISO8601.substring(date_ISO8601.length() - 2);
		return date_ISO8601_GMT;
	}
}
