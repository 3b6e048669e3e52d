/*
 * Tests ServiceManage against the local API server. getUserInfo fills LoginUser's model and the
 * saved header URL and reports to a handler with what 1000, even for an unknown id. The output of
 * createQRImage must decode back to its text, and string2MD5 must give the expected hex digest.
 * Accounts are made through a raw register request, which can also set the image URL.
 */
package com.valvarex.pay4u.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.valvarex.pay4u.ApiTestSupport;
import com.valvarex.pay4u.model.UserModel;
import com.valvarex.pay4u.utils.PreferencesUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceManageTest {

	@Before
	public void setUp() throws Exception {
		ApiTestSupport.startServer();
	}

	private static String register(String phone, String nick, String img) throws Exception {
		// Returns the new user id, which the register reply carries in message.
		return ((JSONObject) ApiTestSupport.request(URLConstants.RESGISTER_URL, "lgId", phone, "password",
				ServiceManage.string2MD5("pw"), "usernick", nick, "userimg", img).obj).getString("message");
	}

	@Test
	public void getUserInfoStoresTheProfileAndSends1000() throws Exception {
		String uid = register("13900000011", "小明", "http://127.0.0.1/img/head.jpg");
		ApiTestSupport.Recorder handler = new ApiTestSupport.Recorder();
		ServiceManage.getInstance().getUserInfo(uid, handler);
		assertEquals(1000, handler.await(1).what);
		UserModel user = LoginUser.getInstance().getUserModel();
		assertEquals(uid, user.getUserid());
		assertEquals("小明", user.getUsernick());
		assertEquals("13900000011", user.getMobile());
		// A JSON null address becomes Java null, not the string "null".
		assertNull("JSON null stays null", user.getAddress());
		assertEquals("http://127.0.0.1/img/head.jpg", PreferencesUtils.getUserHeader());

		// an unknown user: still 1000, and a model that keeps the id
		ServiceManage.getInstance().getUserInfo("42", handler);
		assertEquals(1000, handler.await(2).what);
		assertEquals("42", LoginUser.getInstance().getUserModel().getUserid());
		assertNull(LoginUser.getInstance().getUserModel().getUsernick());
		// Exactly two messages, so neither call sent an extra one.
		assertEquals(2, handler.got.size());
	}

	@Test
	public void qrImageReadsBackWithZxing() throws Exception {
		String text = URLConstants.QR_CHECK_URL + "?activeId=1";
		Bitmap qr = ServiceManage.getInstance().createQRImage(text, 240, 240);
		// The whole URL, query included, must survive encoding into the image and decoding back.
		assertEquals(text, ApiTestSupport.readQr(qr));
	}

	@Test
	public void string2MD5IsLowerCaseHexWithLeadingZeros() {
		// The MD5 of 123456 as 32 lowercase hex digits.
		assertEquals("e10adc3949ba59abbe56e057f20f883e", ServiceManage.string2MD5("123456"));
	}
}
