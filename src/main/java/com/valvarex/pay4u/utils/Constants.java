package com.valvarex.pay4u.utils;

/**
 * Shared constants: where a login leads next (the extra "toActivity"), the SMS SDK's keys and the
 * texts of the common errors.
 */
public class Constants {
	/** After login: the personal centre. */
	public static final int TO_HOME_ACTVITY = 0;
	/** After login: the coupon list. */
	public static final int TO_DETAIL_TICKET_ACTVITY = 1;
	/** After login: the QR scan. */
	public static final int TO_USERINFO_ACTIVITY = 2;

	/** The SMS verification SDK's app key and secret. */
	public static final String APP_KEY = "pay4u";
	public static final String MOB_KEY = "pay4u-secret";

	public static final String ERROR_网络连接失败 = "网络连接失败，请检查网络后重试";
	public static final String ERROR_数据请求发生异常 = "数据请求发生异常，请稍后重试";
}
