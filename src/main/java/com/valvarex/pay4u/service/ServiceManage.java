package com.valvarex.pay4u.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.valvarex.pay4u.model.UserModel;
import com.valvarex.pay4u.utils.HttpUtils;
import com.valvarex.pay4u.utils.PreferencesUtils;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's services: the user's profile, the password digest, the user as JSON, and the bar and
 * QR codes of a coupon.
 */
public class ServiceManage {
	private static final String TAG = "ServiceManage";
	/** What a caller's handler gets once getUserInfo has stored the profile. */
	public static final int MSG_USER_INFO = 1000;
	private static final String[] USER_KEYS = { "userid", "username", "usernick", "userimg", "usercode", "sex",
			"address", "mobile", "idCard" };
	private static final ServiceManage instance = new ServiceManage();

	private ServiceManage() {
	}

	public static ServiceManage getInstance() {
		return instance;
	}

	/**
	 * Fetches the profile of user uid and keeps it in LoginUser, with the id even when the fetch
	 * fails; a fetched head image URL is saved in the preferences. Then handler, if given, gets what
	 * 1000.
	 */
	public void getUserInfo(final String uid, final Handler handler) {
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("a", 1);
		paramsMap.put("v", 1);
		paramsMap.put("m", 1);
		JSONObject requestJson = new JSONObject();
		try {
			requestJson.put("userId", uid);
		} catch (JSONException e) {
			Log.e(TAG, "getUserInfo: " + e);
		}
		paramsMap.put("i", requestJson.toString());
		HttpUtils.getInstance().getJsonContent(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				UserModel model = new UserModel();
				model.setUserid(uid);
				if (msg.what == 0) {
					try {
						JSONObject reply = (JSONObject) msg.obj;
						if ("1".equals(reply.getString("error"))) {
							JSONObject user = reply.getJSONObject("message");
							model.setUsername(text(user, "username"));
							model.setUsernick(text(user, "usernick"));
							model.setUserimg(text(user, "userimg"));
							model.setUsercode(text(user, "usercode"));
							model.setSex(text(user, "sex"));
							model.setAddress(text(user, "address"));
							model.setMobile(text(user, "mobile"));
							model.setIdCard(text(user, "idCard"));
							PreferencesUtils.saveUserHeader(model.getUserimg() == null ? "" : model.getUserimg());
						}
					} catch (JSONException e) {
						Log.e(TAG, "getUserInfo: " + e);
					}
				}
				LoginUser.getInstance().setUserModel(model);
				if (handler != null) {
					handler.sendEmptyMessage(MSG_USER_INFO);
				}
			}
		}, URLConstants.USER_INFO_URL, paramsMap);
	}

	private static String text(JSONObject o, String key) throws JSONException {
		return o.isNull(key) ? null : String.valueOf(o.get(key));
	}

	/**
	 * The MD5 digest of s as 32 lower-case hex digits: the form in which passwords are sent and
	 * saved.
	 */
	public static String string2MD5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The user as the server's JSON; a null field is written as JSON null.
	 */
	public static JSONObject modelToJsont(UserModel model) {
		String[] values = { model.getUserid(), model.getUsername(), model.getUsernick(), model.getUserimg(),
				model.getUsercode(), model.getSex(), model.getAddress(), model.getMobile(), model.getIdCard() };
		JSONObject json = new JSONObject();
		try {
			for (int k = 0; k < USER_KEYS.length; k++) {
				json.put(USER_KEYS[k], values[k] == null ? JSONObject.NULL : values[k]);
			}
		} catch (JSONException e) {
			Log.e(TAG, "modelToJsont: " + e);
		}
		return json;
	}

	/**
	 * A QR code of content, black on white, at least width x height; null if it cannot be made.
	 */
	public Bitmap createQRImage(String content, int width, int height) {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.MARGIN, 1);
		return toBitmap(content, BarcodeFormat.QR_CODE, width, height, hints);
	}

	/**
	 * A CODE_128 barcode of contents; with displayCode the digits are drawn beneath it.
	 */
	public Bitmap creatBarcode(Context context, String contents, int desiredWidth, int desiredHeight,
			boolean displayCode) {
		Bitmap barcode = toBitmap(contents, BarcodeFormat.CODE_128, desiredWidth, desiredHeight, null);
		if (!displayCode || barcode == null) {
			return barcode;
		}
		Bitmap code = creatCodeBitmap(contents, barcode.getWidth(), desiredHeight / 3, context);
		Bitmap both = Bitmap.createBitmap(barcode.getWidth(), barcode.getHeight() + code.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(both);
		canvas.drawBitmap(barcode, 0, 0, null);
		canvas.drawBitmap(code, 0, barcode.getHeight(), null);
		return both;
	}

	/**
	 * The text contents centred in black on a white width x height bitmap.
	 */
	public Bitmap creatCodeBitmap(String contents, int width, int height, Context context) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(height / 2f);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(contents, width / 2f, (height - paint.ascent() - paint.descent()) / 2f, paint);
		return bitmap;
	}

	private static Bitmap toBitmap(String contents, BarcodeFormat format, int width, int height,
			Map<EncodeHintType, Object> hints) {
		try {
			BitMatrix matrix = new MultiFormatWriter().encode(contents, format, width, height, hints);
			int w = matrix.getWidth();
			int h = matrix.getHeight();
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
			return bitmap;
		} catch (WriterException | IllegalArgumentException e) {
			Log.e(TAG, format + " of " + contents + ": " + e);
			return null;
		}
	}
}
