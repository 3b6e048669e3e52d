/*
 * Drives the QR scan flow: CaptureActivity gets a camera answer holding a generated QR picture,
 * and the test follows the intents it starts into WebInfoActivity and InfoMainActivity. Pages,
 * coupon names and the card list come from the API server that ApiTestSupport.startServer runs,
 * with users registered and logged in there. The second test calls the web view's client by hand,
 * through onPageFinished and shouldOverrideUrlLoading, as the view would, and decodes the script
 * URL the page is given. scan repeats the home-screen path from the scan button to the opened
 * page.
 */
package com.valvarex.pay4u.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.valvarex.pay4u.ApiTestSupport;
import com.valvarex.pay4u.R;
import com.valvarex.pay4u.service.ServiceManage;
import com.valvarex.pay4u.service.URLConstants;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	@Test
	public void aQrCodeInThePictureOpensItsPageAndNoCodeGivesAToast() throws Exception {
		ApiTestSupport.startServer();
		// QR_CHECK_URL with an activeId is the form the scan accepts; a code on another host is
		// rejected further down this class.
		String code = URLConstants.QR_CHECK_URL + "?activeId=1";
		CaptureActivity capture = Robolectric.setupActivity(CaptureActivity.class);
		// createQRImage draws the code at 300 by 300 pixels, and answerCamera writes it into the
		// file the camera intent asked for.
		ApiTestSupport.answerCamera(capture, ServiceManage.getInstance().createQRImage(code, 300, 300));
		Intent next = shadowOf(capture).getNextStartedActivity();
		assertEquals(WebInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(code, next.getStringExtra("result"));
		// A good scan passes the text on in the extra result and finishes the capture screen.
		assertTrue(capture.isFinishing());

		capture = Robolectric.setupActivity(CaptureActivity.class);
		// An all-white picture holds no code, so no screen starts and only a toast is shown.
		Bitmap blank = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		blank.eraseColor(Color.WHITE);
		ApiTestSupport.answerCamera(capture, blank);
		assertNull(shadowOf(capture).getNextStartedActivity());
		assertEquals("未发现二维码，请重新扫描", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aScannedCampaignOpensItsPageWithTheUsersDataAndItsClaimOpensTheCoupon() throws Exception {
		ApiTestSupport.startServer();
		LoadingActivity home = LoadingActivityTest.launch();
		String uid = ApiTestSupport.register("13900000303", "pw303", "小张");
		ApiTestSupport.login("13900000303", "pw303");
		String code = URLConstants.QR_CHECK_URL + "?activeId=2";
		WebView web = scan(home, code).findViewById(R.id.webview);
		// The expected address adds v, a, m and i, where i is the URL-encoded JSON of the user id
		// and the activeId 2 taken from the scanned code.
		String url = code + "&v=1&a=app&m=1&i="
				+ URLEncoder.encode("{\"userId\":\"" + uid + "\",\"activeId\":\"2\"}", "UTF-8");
		assertEquals(url, shadowOf(web).getLastLoadedUrl());

		// the page the stand-in serves at that address, and its claim link
		Scanner page = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A");
		// Only the first href on the page is used; it is relative and is joined to BASE_URL before
		// it is given to the client.
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page.next());
		assertTrue(link.find());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The client is told the page has finished, as the view would tell it, and the looper run
		// lets the resulting load take place.
		client.onPageFinished(web, url);
		shadowOf(Looper.getMainLooper()).idle();
		// The last loaded URL is a javascript: call to setFeature; the regex keeps only its
		// argument, a Base64 JSON of the logged-in user's profile.
		String feature = shadowOf(web).getLastLoadedUrl().replaceAll("javascript:setFeature\\('(.*)'\\)", "$1");
		JSONObject user = new JSONObject(new String(java.util.Base64.getDecoder().decode(feature), "UTF-8"));
		assertEquals("小张", user.getString("usernick"));
		assertEquals("13900000303", user.getString("mobile"));

		// Following the claim link through the client starts InfoMainActivity with activeId 2
		// instead of loading the link.
		client.shouldOverrideUrlLoading(web, URLConstants.BASE_URL + link.group(1));
		Intent intent = shadowOf((Activity) web.getContext()).getNextStartedActivity();
		assertEquals(InfoMainActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("2", intent.getStringExtra("activeId"));
		final InfoMainActivity info = Robolectric.buildActivity(InfoMainActivity.class, intent).setup().get();
		final TextView name = info.findViewById(R.id.acitivi_info_mian_name_tv);
		// The name is filled in from a server reply, so the looper runs until the text is no
		// longer empty.
		ApiTestSupport.idleUntil(() -> name.getText().length() > 0);
		assertEquals("鲜榨果汁8折", name.getText().toString());
		assertEquals(View.INVISIBLE, info.findViewById(R.id.img_tiket_status).getVisibility());
		// After the detail has opened, the user's card list holds a coupon from campaign 2's
		// business as its first entry.
		JSONObject list = (JSONObject) ApiTestSupport.request(URLConstants.CARD_LIST_URL, "userId", uid, "sid", "0").obj;
		assertEquals("鲜果坊", list.getJSONObject("message").getJSONArray("data").getJSONObject(0).getString("businessName"));

		// A code on another host, even with a valid activeId, loads no URL and ends in a toast.
		WebInfoActivity other = scan(home, "http://example.com/?activeId=2");
		assertNull(shadowOf((WebView) other.findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals("请确认扫描二维码是否正确", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aDetailWithNoCouponToFetchShowsNoProgressDialog() throws Exception {
		ApiTestSupport.startServer();
		ApiTestSupport.register("13900000400", "pw400", "小周");
		ApiTestSupport.login("13900000400", "pw400");
		// Two details with no coupon source are opened, one with only initType 1 and one with no
		// extras; the latest toast and the absence of any dialog show that neither made a request.
		Robolectric.buildActivity(InfoMainActivity.class, new Intent().putExtra("initType", 1)).setup();
		Robolectric.buildActivity(InfoMainActivity.class).setup();
		assertEquals("缺少卡券来源", ShadowToast.getTextOfLatestToast());
		assertNull("no request, no dialog", ShadowDialog.getLatestDialog());
	}

	/** Scans a picture of a QR code of text from the home screen: the page the scan opens. */
	private static WebInfoActivity scan(LoadingActivity home, String text) throws Exception {
		// With a user logged in, the scan button starts CaptureActivity, and its intent is used to
		// build the capture screen.
		home.findViewById(R.id.activity_loading_scan_img).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
		ApiTestSupport.answerCamera(capture, ServiceManage.getInstance().createQRImage(text, 300, 300));
		// The intent that CaptureActivity started after the scan becomes the WebInfoActivity this
		// method returns.
		return Robolectric.buildActivity(WebInfoActivity.class, shadowOf(capture).getNextStartedActivity()).setup()
				.get();
	}
}
