package com.valvarex.pay4u.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.valvarex.pay4u.service.LoginUser;

/**
 * What the app remembers between starts: the last user's name (phone), the MD5 of the password,
 * the URL of the head image, and whether the first-run guide is still to be shown. Kept in the
 * shared preferences of LoginUser's base context.
 */
public class PreferencesUtils {
	private static final String PREFS = "pay4u";
	private static final String KEY_USER_NAME = "user_name";
	private static final String KEY_USER_PWD = "user_pwd";
	private static final String KEY_USER_HEADER = "user_header";
	private static final String KEY_FIRST_LOGIN = "first_login";

	private static SharedPreferences prefs() {
		return LoginUser.getInstance().getBaseContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static String getUserName() {
		return prefs().getString(KEY_USER_NAME, "");
	}

	public static void saveUserName(String name) {
		prefs().edit().putString(KEY_USER_NAME, name).commit();
	}

	/** The MD5 of the password, as ServiceManage.string2MD5 gives it. */
	public static String getUserPwd() {
		return prefs().getString(KEY_USER_PWD, "");
	}

	public static void saveUserPwd(String md5) {
		prefs().edit().putString(KEY_USER_PWD, md5).commit();
	}

	public static String getUserHeader() {
		return prefs().getString(KEY_USER_HEADER, "");
	}

	public static void saveUserHeader(String url) {
		prefs().edit().putString(KEY_USER_HEADER, url).commit();
	}

	/** True until the guide has been dismissed. */
	public static boolean isFirstLogin() {
		return prefs().getBoolean(KEY_FIRST_LOGIN, true);
	}

	public static void saveIsFirstLogin(boolean first) {
		prefs().edit().putBoolean(KEY_FIRST_LOGIN, first).commit();
	}
}
