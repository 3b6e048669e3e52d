package com.eltevel.utils.lang;

public class TudouUtil {

	/**
	 * Whether this runs in the test environment: the system property test.env, false unless set
	 * to "true".
	 */
	public static boolean isTestEnv() {
		return Boolean.getBoolean("test.env");
	}
}
