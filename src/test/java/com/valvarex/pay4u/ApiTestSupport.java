package com.valvarex.pay4u;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvarex.pay4u.server.ApiServer;
import com.valvarex.pay4u.service.LoginUser;
import com.valvarex.pay4u.service.ServiceManage;
import com.valvarex.pay4u.service.URLConstants;
import com.valvarex.pay4u.utils.HttpUtils;
import com.valvarex.pay4u.utils.PreferencesUtils;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * For the app's tests: one API stand-in per test JVM (URLConstants reads pay4u.server once), a
 * fresh session, users registered and logged in at the stand-in, the main looper run until a
 * condition holds, the camera's answer and QR codes read back.
 */
public class ApiTestSupport {

	/** Starts the stand-in once, and clears what app singletons keep from an earlier test. */
	public static synchronized void startServer() throws Exception {
		if (System.getProperty("pay4u.server") == null) {
			ApiServer server = new ApiServer(0);
			server.start();
			System.setProperty("pay4u.server", server.getBaseUrl());
		}
		LoginUser user = LoginUser.getInstance();
		user.setLoginFlag(false);
		user.setUserModel(null);
		user.setHeadUrl(null);
		user.setBaseContext(RuntimeEnvironment.getApplication());
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
	}

	/** Posts i (keys and values) as the screens do and returns the reply's message. */
	public static Message request(String url, String... keysAndValues) throws Exception {
		JSONObject i = new JSONObject();
		for (int k = 0; k < keysAndValues.length; k += 2) {
			i.put(keysAndValues[k], keysAndValues[k + 1]);
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("a", 1);
		params.put("v", 2);
		params.put("m", 1);
		params.put("i", i.toString());
		Recorder handler = new Recorder();
		HttpUtils.getInstance().getJsonContent(handler, url, params);
		return handler.await(1);
	}

	/** Registers a user as the last registration step does; returns the user id. */
	public static String register(String phone, String password, String nick) throws Exception {
		JSONObject reply = (JSONObject) request(URLConstants.RESGISTER_URL, "lgId", phone, "username", phone,
				"usernick", nick, "password", ServiceManage.string2MD5(password)).obj;
		return reply.getString("message");
	}

	/**
	 * Logs a user in as the login screen does: name and password saved, flag set, profile fetched.
	 * Returns the user id.
	 */
	public static String login(String phone, String password) throws Exception {
		String md5 = ServiceManage.string2MD5(password);
		JSONObject reply = (JSONObject) request(URLConstants.LOGIN_URL, "lgId", phone, "lgPassword", md5).obj;
		assertEquals("login of " + phone, "1", reply.getString("error"));
		PreferencesUtils.saveUserName(phone);
		PreferencesUtils.saveUserPwd(md5);
		LoginUser.getInstance().setLoginFlag(true);
		Recorder handler = new Recorder();
		ServiceManage.getInstance().getUserInfo(reply.getString("message"), handler);
		handler.await(1);
		return reply.getString("message");
	}

	/** Runs the main looper until condition holds; fails after 30 s. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("not so after 30 s");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Answers the camera request activity made last with picture, written into the file asked for. */
	public static void answerCamera(Activity activity, Bitmap picture) throws Exception {
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
		shadow.getNextStartedActivity(); // the same request, from the list of plain starts
		Uri file = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		FileOutputStream out = new FileOutputStream(file.getPath());
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
	}

	/** The text of the QR code in bitmap, read with zxing. */
	public static String readQr(Bitmap bitmap) throws Exception {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		return new QRCodeMultiReader()
				.decodeMultiple(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))))[0]
				.getText();
	}

	/** Records copies of the messages it gets. */
	public static class Recorder extends Handler {
		public final List<Message> got = new ArrayList<Message>();

		public Recorder() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			got.add(Message.obtain(msg));
		}

		/** Runs the main looper until n messages have come, and returns the last. */
		public Message await(final int n) throws Exception {
			idleUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return got.size() >= n;
				}
			});
			return got.get(n - 1);
		}
	}
}
