/*
 * Checks with Robolectric that SMSSDK issues a code for a phone number and then answers submitted
 * codes. The handler records each callback as "event:result". The issued code is read from the
 * last message logged under the SMSSDK tag. The main looper is idled so that queued callbacks run
 * before the list is read.
 */
package cn.smssdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SMSSDKTest {

	@Test
	public void acceptsTheCodeItIssuedAndRefusesAnother() {
		final List<String> events = new ArrayList<String>();
		EventHandler handler = new EventHandler() {
			@Override
			public void afterEvent(int event, int result, Object data) {
				events.add(event + ":" + result);
			}
		};
		SMSSDK.registerEventHandler(handler);
		SMSSDK.getVerificationCode("86", "13800000000");
		shadowOf(Looper.getMainLooper()).idle();
		List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("SMSSDK");
		String text = sms.get(sms.size() - 1).msg;
		// The issued code is taken as the last four characters of the logged text.
		String code = text.substring(text.length() - 4);
		// Adds one modulo 10000 and pads to four digits, so the result always differs from the
		// code; for example, "9999" gives "0000".
		String other = String.format("%04d", (Integer.parseInt(code) + 1) % 10000);

		SMSSDK.submitVerificationCode("86", "13800000000", other);
		SMSSDK.submitVerificationCode("86", "13800000000", code);
		SMSSDK.submitVerificationCode("86", "13800000000", code);
		shadowOf(Looper.getMainLooper()).idle();
		SMSSDK.unregisterEventHandler(handler);
		// One callback for the request, then one for each submit in call order: the other code,
		// the code, and the code again.
		assertEquals("[2:-1, 3:0, 3:-1, 3:0]", events.toString());
	}
}
