package com.valvarex.pay4u.utils;

import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Requests to the API server. Each request runs on a worker thread; its reply reaches the
 * caller's handler as what 0 with the parsed JSONObject, a failure as what -1 with the exception.
 */
public class HttpUtils {
	private static final String TAG = "HttpUtils";
	private static final int MSG_FAILURE = -1;
	private static final HttpUtils instance = new HttpUtils();

	private final ExecutorService executor = Executors.newCachedThreadPool();

	private HttpUtils() {
	}

	public static HttpUtils getInstance() {
		return instance;
	}

	/**
	 * Posts the parameters form-encoded to url and hands the JSON reply to handler.
	 */
	public void getJsonContent(final Handler handler, final String url, final Map<String, Object> params) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					StringBuilder form = new StringBuilder();
					for (Map.Entry<String, Object> e : params.entrySet()) {
						if (form.length() > 0) {
							form.append('&');
						}
						form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
								.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
					}
					String reply = post(url, "application/x-www-form-urlencoded; charset=UTF-8",
							form.toString().getBytes("UTF-8"));
					handler.obtainMessage(0, new JSONObject(reply)).sendToTarget();
				} catch (Exception e) {
					Log.e(TAG, url + " failed: " + e);
					handler.obtainMessage(MSG_FAILURE, e).sendToTarget();
				}
			}
		});
	}

	/**
	 * Posts body to url and returns the reply as UTF-8 text; a status other than 200 throws.
	 */
	static String post(String url, String contentType, byte[] body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", contentType);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " from " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				reply.write(buf, 0, n);
			}
			in.close();
			return reply.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
