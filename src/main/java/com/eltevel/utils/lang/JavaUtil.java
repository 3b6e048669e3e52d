/*
 * Prints a value to standard output, with null printed as "null".
 */
package com.eltevel.utils.lang;

public class JavaUtil {

	/**
	 * 调试输出到标准输出
	 */
	public static void debugPrint(Object value) {
		System.out.println(value);
	}
}
