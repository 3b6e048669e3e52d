/*
 * Turns a throwable's full stack trace, causes included, into a string for logging.
 */
package com.eltevel.utils.lang;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StrUtils {

	/**
	 * 异常的堆栈信息转为字符串
	 */
	public static String ex2Str(Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}
}
