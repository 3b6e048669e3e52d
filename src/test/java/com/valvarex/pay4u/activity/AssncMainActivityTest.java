/*
 * Clicks AssncMainActivity's button, which starts a background task, and runs the main looper
 * until the end text shows. It then checks that the bar reached 100 and that the text ends with
 * the expected number.
 */
package com.valvarex.pay4u.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvarex.pay4u.ApiTestSupport;
import com.valvarex.pay4u.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssncMainActivityTest {

	@Test
	public void countsTo100AndShowsItsEndText() throws Exception {
		AssncMainActivity screen = Robolectric.setupActivity(AssncMainActivity.class);
		TextView text = screen.findViewById(R.id.tv1);
		ProgressBar bar = screen.findViewById(R.id.pBar1);
		screen.findViewById(R.id.btn1).performClick();
		// The start text is already shown right after the click, before the looper has run.
		assertEquals("开始执行异步操作！", text.getText().toString());
		ApiTestSupport.idleUntil(() -> text.getText().toString().startsWith("异步操作执行结束"));
		assertEquals(100, bar.getProgress());
		// the loop leaves i at 110, and 1000 is the task's parameter
		assertEquals("异步操作执行结束1110", text.getText().toString());
	}
}
