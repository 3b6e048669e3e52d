package com.valvarex.pay4u.service;

/**
 * The API server's endpoints. Each request posts the parameters a, v, m and i (a JSON text); the
 * replies are JSON objects.
 */
public class URLConstants {
	/** The server's base address, from the setting pay4u.server. */
	public static final String BASE_URL = System.getProperty("pay4u.server", "http://127.0.0.1:8080/");

	/** Login: error "1" and the user id as message. */
	public static final String LOGIN_URL = BASE_URL + "login.action";
	/** A user's profile by id. */
	public static final String USER_INFO_URL = BASE_URL + "userInfo.action";
	/** Whether a phone is registered: error "1" and the user id, or message "1043" for an unknown phone. */
	public static final String CHECK_USER_URL = BASE_URL + "checkUser.action";
	public static final String RESGISTER_URL = BASE_URL + "register.action";
	public static final String UPDATE_PASSWORD_URL = BASE_URL + "updatePassword.action";
	public static final String UPDATE_INFO_URL = BASE_URL + "updateInfo.action";
	/** Takes the head image's bytes as the request body and answers its URL. */
	public static final String UPLOAD_HEAD_URL = BASE_URL + "uploadHead.action";
	/** The user's coupons, a page of pageSize after the cursor sid ("0" for the first page). */
	public static final String CARD_LIST_URL = BASE_URL + "cardList.action";
	/** One of the user's coupons by cardId. */
	public static final String CARD_INFO_URL = BASE_URL + "cardInfo.action";
	/** Claims the coupon of a campaign by activeId (the campaign page leads here). */
	public static final String CARD_SAOMA_URL = BASE_URL + "cardSaoma.action";
	/** The campaign page that a scanned QR code opens, with ?activeId=... */
	public static final String QR_CHECK_URL = BASE_URL + "qrCheck.action";
}
