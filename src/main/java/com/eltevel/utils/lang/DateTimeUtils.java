/*
 * Formats a Date or Calendar as yyyy-MM-dd HH:mm:ss in the JVM's default time zone.
 */
package com.eltevel.utils.lang;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeUtils {

	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 日期转为 yyyy-MM-dd HH:mm:ss
	 */
	public static String date2StrDateTime(Date date) {
		// A new SimpleDateFormat is made per call because that class is not thread-safe.
		return new SimpleDateFormat(DATE_TIME_FORMAT).format(date);
	}

	public static String calendar2StrDateTime(Calendar calendar) {
		return date2StrDateTime(calendar.getTime());
	}
}
