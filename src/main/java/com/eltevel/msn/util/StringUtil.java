package com.eltevel.msn.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class StringUtil {

	/**
	 * Replaces every occurrence of find in src by repl, taken literally.
	 */
	public static String replaceString(String src, String find, String repl) {
		return src.replace(find, repl);
	}

	/**
	 * The SHA-1 digest of data in Base64, the form of msnobj's SHA1C and SHA1D.
	 */
	public static String sha1(byte[] data) throws NoSuchAlgorithmException {
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(data));
	}
}
