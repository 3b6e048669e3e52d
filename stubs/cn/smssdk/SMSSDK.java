package cn.smssdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SMS verification SDK (not served, and it would text real phones). It makes a
 * four-digit code per phone and logs it under the tag "SMSSDK" in place of sending an SMS; a
 * submitted code is checked against it and used up once it matches. The registered handlers get
 * each outcome on the main looper.
 */
public class SMSSDK {
	public static final int RESULT_COMPLETE = -1;
	public static final int RESULT_ERROR = 0;
	public static final int EVENT_GET_VERIFICATION_CODE = 2;
	public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;

	private static final String TAG = "SMSSDK";
	private static final List<EventHandler> handlers = new CopyOnWriteArrayList<EventHandler>();
	private static final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	private static final SecureRandom random = new SecureRandom();

	public static void initSDK(Context context, String appKey, String appSecret) {
		Log.i(TAG, "initSDK appKey=" + appKey);
	}

	public static void registerEventHandler(EventHandler handler) {
		if (!handlers.contains(handler)) {
			handlers.add(handler);
		}
	}

	public static void unregisterEventHandler(EventHandler handler) {
		handlers.remove(handler);
	}

	/** Makes a code for the phone and "sends" it: the log line is the SMS. */
	public static void getVerificationCode(String country, String phone) {
		if (phone == null || phone.trim().isEmpty()) {
			afterEvent(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR, new IllegalArgumentException("手机号为空"));
			return;
		}
		String code = String.format("%04d", random.nextInt(10000));
		codes.put(country + " " + phone, code);
		Log.i(TAG, "SMS to +" + country + " " + phone + ": 您的验证码是 " + code);
		afterEvent(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, phone);
	}

	/** Checks code against the last one made for the phone. */
	public static void submitVerificationCode(String country, String phone, String code) {
		boolean ok = code != null && codes.remove(country + " " + phone, code);
		afterEvent(EVENT_SUBMIT_VERIFICATION_CODE, ok ? RESULT_COMPLETE : RESULT_ERROR,
				ok ? phone : new IllegalArgumentException("验证码错误"));
	}

	private static void afterEvent(final int event, final int result, final Object data) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (EventHandler handler : handlers) {
					handler.afterEvent(event, result, data);
				}
			}
		});
	}
}
