/*
 * Tests the home screen, LoadingActivity, as the launcher starts it: the three-page guide on first
 * run, a silent login from a saved name and password, and where its four buttons lead in each
 * login state. Other screen tests in this package use launch to reach the home screen. opened
 * clicks the buttons in BUTTONS order and records each started screen's simple class name with its
 * toActivity extra, or -1 if there is none, or none when nothing starts.
 */
package com.valvarex.pay4u.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.valvarex.pay4u.ApiTestSupport;
import com.valvarex.pay4u.R;
import com.valvarex.pay4u.service.LoginUser;
import com.valvarex.pay4u.service.ServiceManage;
import com.valvarex.pay4u.utils.PreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {
	/** pay, wallet, avatar, scan */
	private static final int[] BUTTONS = { R.id.activity_loading_pay4u_img, R.id.activity_loading_wallet_img,
			R.id.title_logo, R.id.activity_loading_scan_img };

	@Before
	public void setUp() throws Exception {
		ApiTestSupport.startServer();
	}

	/** Starts the app as the launcher does. */
	static LoadingActivity launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.valvarex.pay4u");
		assertEquals(LoadingActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(LoadingActivity.class, intent).setup().visible().get();
	}

	@Test
	public void firstRunShowsTheGuideUntilTheEnterButtonOnPage3() {
		// Page 3 is index 2; the pager moves there, back to 0 and to 2 again, with the looper run
		// after each move.
		ViewPager pager = launch().findViewById(R.id.viewpager);
		assertEquals(3, pager.getAdapter().getCount());
		for (int page : new int[] { 2, 0, 2 }) {
			pager.setCurrentItem(page, false);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("pages 1 and 2 only", 2, pager.getChildCount());
		View enter = null;
		// If more than one page view shows the enter button, the assertion inside the loop fails.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View button = pager.getChildAt(i).findViewById(R.id.btn_click_enter);
			if (button.getVisibility() == View.VISIBLE) {
				assertNull("one enter button, on page 3", enter);
				enter = button;
			}
		}
		// Entering hides the pager, and the next launch builds no pager at all, so the guide shows
		// only on the first run.
		enter.performClick();
		assertEquals(View.GONE, pager.getVisibility());
		assertNull("no guide at the next start", launch().findViewById(R.id.viewpager));
	}

	@Test
	public void savedUserIsLoggedInSilentlyWithHisProfile() throws Exception {
		String uid = ApiTestSupport.register("13900000101", "pw101", "阿明");
		// Only the name and the MD5 of the password are saved here; the launch itself does the
		// login.
		PreferencesUtils.saveUserName("13900000101");
		PreferencesUtils.saveUserPwd(ServiceManage.string2MD5("pw101"));
		launch();
		// The login finishes through replies handled on the main looper, so the looper runs until
		// the flag is set.
		ApiTestSupport.idleUntil(() -> LoginUser.getInstance().getLoginFlag());
		assertEquals(uid, LoginUser.getInstance().getUserModel().getUserid());
		assertEquals("阿明", LoginUser.getInstance().getUserModel().getUsernick());
	}

	@Test
	public void buttonsOpenTheLoginScreensUntilLoggedIn() throws Exception {
		LoadingActivity home = launch();
		// Logged out with no saved name, every button opens LoginActivity: pay with no toActivity,
		// wallet with 1, avatar with 0 and scan with 2.
		assertEquals("LoginActivity:-1 LoginActivity:1 LoginActivity:0 LoginActivity:2", opened(home));
		// Once a name is saved, the same buttons lead to LoginSecondActivity with the same extras.
		PreferencesUtils.saveUserName("13900000102");
		assertEquals("LoginSecondActivity:-1 LoginSecondActivity:1 LoginSecondActivity:0 LoginSecondActivity:2",
				opened(home));
		ApiTestSupport.register("13900000102", "pw102", "阿红");
		ApiTestSupport.login("13900000102", "pw102");
		// Once logged in, pay and wallet open the list, the avatar opens the profile and scan
		// opens the capture screen, none of them with toActivity.
		assertEquals("ListMainActivity:-1 ListMainActivity:-1 UserInfoActivity:-1 CaptureActivity:-1", opened(home));
	}

	/** Clicks each button; the screens started, with their extra toActivity. */
	private static String opened(LoadingActivity home) {
		StringBuilder opened = new StringBuilder();
		for (int id : BUTTONS) {
			home.findViewById(id).performClick();
			Intent next = shadowOf(home).getNextStartedActivity();
			// replaceAll removes everything up to the last dot, leaving the simple class name.
			opened.append(opened.length() > 0 ? " " : "").append(next == null ? "none"
					: next.getComponent().getClassName().replaceAll(".*\\.", "") + ":" + next.getIntExtra("toActivity", -1));
		}
		return opened.toString();
	}
}
