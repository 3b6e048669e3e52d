package com.valvarex.pay4u.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class Base64Util {

	/**
	 * The Base64 of s's UTF-8 bytes on one line, fit to stand inside a JavaScript string.
	 */
	public static String getBase64(String s) {
		try {
			return Base64.encodeToString(s.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
