/*
 * Renders bit strings at a fixed width and shortens integers to a grouped "K" form. Every
 * formatBinary overload funnels into the (String, StringBuilder, int) version, which defaults to a
 * width of 8 and creates a new builder when none is passed. Shorter input is left-padded with
 * zeros, and longer input keeps only its rightmost digits.
 */
package com.eltevel.utils.web;

import java.text.DecimalFormat;

import org.apache.commons.lang.StringUtils;

public class FormatUtil {

	public static String formatBinary(byte i) {
		return formatBinary(i, (StringBuilder) null).toString();
	}

	public static String formatBinary(byte i, int iWidth) {
		return formatBinary(i, (StringBuilder) null, iWidth).toString();
	}

	public static String formatBinary(String binaryStr) {
		return formatBinary(binaryStr, (StringBuilder) null).toString();
	}

	public static String formatBinary(String binaryStr, int iWidth) {
		return formatBinary(binaryStr, (StringBuilder) null, iWidth).toString();
	}

	public static StringBuilder formatBinary(byte i, StringBuilder strBuilder) {
		return formatBinary(i, strBuilder, 8);
	}

	public static StringBuilder formatBinary(byte i, StringBuilder strBuilder, int iWidth) {
		// A negative byte widens to an int with 32 binary digits. For example, -1 becomes 32 ones,
		// and truncating to 8 leaves "11111111".
		return formatBinary(Integer.toBinaryString(i), strBuilder, iWidth);
	}

	public static StringBuilder formatBinary(String binaryStr, StringBuilder strBuilder) {
		return formatBinary(binaryStr, strBuilder, 8);
	}

	public static StringBuilder formatBinary(String binaryStr, StringBuilder strBuilder, int iWidth) {
		// Null or empty input appends nothing. If no builder was passed, null is returned.
		if (binaryStr != null && binaryStr.length() >= 1) {
			if (strBuilder == null) {
				strBuilder = new StringBuilder();
			}

			if (binaryStr.length() == iWidth) {
				strBuilder.append(binaryStr);
			} else if (binaryStr.length() < iWidth) {
				StringBuilder tempBuilder = new StringBuilder();
				tempBuilder.append(binaryStr);

				// This branch is reached only when the input is shorter than the width, so at
				// least one zero is added. For example, "101" at width 8 becomes "00000101".
				do {
					tempBuilder.insert(0, "0");
				} while (tempBuilder.length() < iWidth);

				strBuilder.append(tempBuilder);
			} else if (binaryStr.length() > iWidth) {
				// Keeps the rightmost iWidth characters, for example "1101" at width 2 becomes
				// "01".
				strBuilder.append(binaryStr.substring(binaryStr.length() - iWidth));
			}
		}

		return strBuilder;
	}
	
	/*
	 * 格式化数字显示 
	 * 格式化后长度达到len时以***K显示
	 */
	public static String formatNum(int num, int len) {

		// len grows by one for each grouping comma the format adds, so the comparison is
		// effectively against the digit count.
		len = num > 999 ? len + 1 : len;
		len = num > 999999 ? len + 1 : len;
		DecimalFormat df = new DecimalFormat("###,###");
		String prettyNum = df.format(num);
		if (prettyNum.length() >= len) {
			// Rounds to the nearest thousand using the hundreds digit. For example,
			// formatNum(12567, 5) gives len 6 and "12,567", the hundreds digit is 5, so it formats
			// 13567 and returns "13K". formatNum(12345, 5) returns "12K".
			prettyNum = num / 100 % 10 > 4 ? df.format(num + 1000) : prettyNum;
			// Drops only the last group, so "1,234,567" becomes "1,234K".
			prettyNum = StringUtils.substringBeforeLast(prettyNum, ",") + "K";
		}

		return prettyNum;
	}
}
