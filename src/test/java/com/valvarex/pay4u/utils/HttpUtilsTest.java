/*
 * Sends raw requests through ApiTestSupport.request to the local API server and checks how replies
 * reach the handler. A server answer, whether success or refusal, comes as what 0 with a
 * JSONObject in obj, and the error field inside it tells the outcome. A request to a port nobody
 * listens on must give a what that is neither 0 nor the 1000 that getUserInfo sends.
 */
package com.valvarex.pay4u.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.valvarex.pay4u.ApiTestSupport.request;

import android.os.Message;

import com.valvarex.pay4u.ApiTestSupport;
import com.valvarex.pay4u.service.ServiceManage;
import com.valvarex.pay4u.service.URLConstants;

import java.net.ServerSocket;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

	@Before
	public void startServer() throws Exception {
		ApiTestSupport.startServer();
	}

	static JSONObject reply(Message msg) {
		// Fails the test unless the message is a server reply, then hands back its JSON.
		assertEquals(0, msg.what);
		return (JSONObject) msg.obj;
	}

	@Test
	public void registerThenLoginRepliesAsWhatZero() throws Exception {
		String phone = "13900000001";
		String md5 = ServiceManage.string2MD5("secret1");
		// Before registration, the check answers error "0" with message "1043".
		JSONObject unknown = reply(request(URLConstants.CHECK_USER_URL, "lgId", phone));
		assertEquals("0", unknown.getString("error"));
		assertEquals("1043", unknown.getString("message"));

		String uid = reply(request(URLConstants.RESGISTER_URL, "lgId", phone, "password", md5, "usernick", "Ann"))
				.getString("message");
		JSONObject known = reply(request(URLConstants.CHECK_USER_URL, "lgId", phone));
		// After registration, the same check flips to error "1" and returns the new id as message.
		assertEquals("1", known.getString("error"));
		assertEquals(uid, known.getString("message"));
		assertTrue("a registered id is longer than 6", uid.length() > 6);

		// Both id keys and both password keys are sent, and the password goes as its MD5 digest.
		JSONObject login = reply(request(URLConstants.LOGIN_URL, "userid", phone, "lgId", phone, "lgPassword", md5,
				"password", md5));
		assertEquals("1", login.getString("error"));
		assertEquals(uid, login.getString("message"));
		// A refused login still arrives as what 0; only error "0" marks the refusal.
		JSONObject wrong = reply(request(URLConstants.LOGIN_URL, "lgId", phone, "lgPassword",
				ServiceManage.string2MD5("other")));
		assertEquals("0", wrong.getString("error"));
	}

	@Test
	public void deadServerIsAnotherWhatThanReplyOrUserInfo() throws Exception {
		// Binding port 0 takes a free port, and closing it at once leaves that port with no
		// listener, so the request cannot connect.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		Message msg = request("http://127.0.0.1:" + port + "/login.action", "lgId", "13900000002");
		assertNotEquals(0, msg.what);
		assertNotEquals(1000, msg.what);
	}
}
