/*
 * Opens the About screen after a launcher start, then reads its QR image back with zxing to check
 * the site address it encodes.
 */
package com.valvarex.pay4u.activity;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.valvarex.pay4u.ApiTestSupport;
import com.valvarex.pay4u.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void aboutShowsTheSiteAsAQrCode() throws Exception {
		ApiTestSupport.startServer();
		// launch also asserts that the package's launcher intent resolves to LoadingActivity.
		LoadingActivityTest.launch();
		ImageView qr = Robolectric.setupActivity(AboutActivity.class).findViewById(R.id.activity_loading_pay4u_ewm_img);
		assertEquals("http://www.company.example/", ApiTestSupport.readQr(((BitmapDrawable) qr.getDrawable()).getBitmap()));
	}
}
