package com.valvarex.pay4u.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {

	/** Decodes a picture's bytes; null if they hold none. */
	public static Bitmap byteToBitmap(byte[] b) {
		return b == null ? null : BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	/** The bitmap as JPEG bytes, the form in which a head image is uploaded. */
	public static byte[] bitmapToByte(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
