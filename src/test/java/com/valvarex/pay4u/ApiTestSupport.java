package com.valvarex.pay4u;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valvarex.pay4u.server.ApiServer;

import java.util.ArrayList;
import java.util.List;

/**
 * One API stand-in per test JVM (URLConstants reads pay4u.server once), and a handler whose
 * messages the tests wait for on the main looper.
 */
public class ApiTestSupport {

	public static synchronized void startServer() throws Exception {
		if (System.getProperty("pay4u.server") == null) {
			ApiServer server = new ApiServer(0);
			server.start();
			System.setProperty("pay4u.server", server.getBaseUrl());
		}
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
		public Message await(int n) throws InterruptedException {
			long end = System.currentTimeMillis() + 15000;
			while (got.size() < n && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			if (got.size() < n) {
				throw new AssertionError("no message after 15 s");
			}
			return got.get(n - 1);
		}
	}
}
