package com.valvarex.pay4u.utils;

import java.util.Locale;

public class URLUtil {

	/** Whether a file name or URL names a picture (jpg, jpeg, png, gif, bmp). */
	public static boolean isValidateImgUrl(String url) {
		return url != null && url.toLowerCase(Locale.US).matches(".*\\.(jpg|jpeg|png|gif|bmp)");
	}
}
