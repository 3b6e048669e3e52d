/*
 * Formats a Date with a caller-given SimpleDateFormat pattern, using a new formatter per call.
 */
package com.eltevel.utils.lang;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/**
	 * 按格式输出日期
	 */
	public static String dateToString(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
