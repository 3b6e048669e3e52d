package com.valvarex.pay4u.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.valvarex.pay4u.ApiTestSupport;
import com.valvarex.pay4u.service.ServiceManage;
import com.valvarex.pay4u.service.URLConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	@Test
	public void aQrCodeInThePictureOpensItsPageAndNoCodeGivesAToast() throws Exception {
		ApiTestSupport.startServer();
		String code = URLConstants.QR_CHECK_URL + "?activeId=1";
		CaptureActivity capture = Robolectric.setupActivity(CaptureActivity.class);
		ApiTestSupport.answerCamera(capture, ServiceManage.getInstance().createQRImage(code, 300, 300));
		Intent next = shadowOf(capture).getNextStartedActivity();
		assertEquals(WebInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(code, next.getStringExtra("result"));
		assertTrue(capture.isFinishing());

		capture = Robolectric.setupActivity(CaptureActivity.class);
		Bitmap blank = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		blank.eraseColor(Color.WHITE);
		ApiTestSupport.answerCamera(capture, blank);
		assertNull(shadowOf(capture).getNextStartedActivity());
		assertEquals("未发现二维码，请重新扫描", ShadowToast.getTextOfLatestToast());
	}
}
