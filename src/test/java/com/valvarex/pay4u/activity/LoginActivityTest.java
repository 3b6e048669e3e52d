/*
 * Drives the login screens through Robolectric against the local API server that ApiTestSupport
 * starts before each test. It checks both what the screens do and the state they leave in
 * LoginUser and PreferencesUtils. Each test moves from screen to screen by taking the intent one
 * activity started and building the next activity from it, so no real task stack runs. The static
 * helpers type, awaitToast, next and smsCode are shared with the registration tests. smsCode reads
 * the verification code from the log lines that the SMSSDK class writes under its tag instead of
 * texting a phone.
 */
package com.valvarex.pay4u.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Login, quick re-login of the saved user and password reset. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test so each one finds the API server up. Each test registers its own
		// phone number, so accounts do not clash between tests.
		ApiTestSupport.startServer();
	}

	@Test
	public void wrongPasswordGivesAToastAndTheRightOneGoesOnToTheScreenAsked() throws Exception {
		// The returned user id is compared with the logged-in model after the second attempt.
		String uid = ApiTestSupport.register("13900000201", "pw201", "小李");
		LoadingActivity home = LoadingActivityTest.launch();
		// With nobody logged in, the scan icon leads to the login screen, whose intent is replayed
		// next. After login, the flow continues to the scanner screen that this click asked for.
		home.findViewById(R.id.activity_loading_scan_img).performClick();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(home).getNextStartedActivity())
				.setup().get();
		type(login, R.id.activity_login_phone_et, "13900000201");
		// One character off from the registered password, so the server refuses it and the login
		// flag stays false.
		type(login, R.id.activity_login_pw_et, "pw200");
		login.findViewById(R.id.activity_login_submit_btn).performClick();
		// The toast only appears after the server reply, so the test idles until it shows instead
		// of checking at once.
		awaitToast("用户名或密码错误");
		assertFalse(LoginUser.getInstance().getLoginFlag());

		type(login, R.id.activity_login_pw_et, "pw201");
		login.findViewById(R.id.activity_login_submit_btn).performClick();
		// next waits for the login screen to finish and takes the last intent it started, which
		// must be the scanner screen the first click asked for.
		assertEquals(CaptureActivity.class.getName(), next(login).getComponent().getClassName());
		assertTrue(LoginUser.getInstance().getLoginFlag());
		assertEquals(uid, LoginUser.getInstance().getUserModel().getUserid());
		// Both preferences serve the quick re-login: the phone is kept as typed, the password only
		// as its MD5 digest.
		assertEquals("13900000201", PreferencesUtils.getUserName());
		assertEquals(ServiceManage.string2MD5("pw201"), PreferencesUtils.getUserPwd());
	}

	@Test
	public void savedUserLogsInWithHisPasswordOnlyOrSwitchesAccount() throws Exception {
		ApiTestSupport.register("13900000202", "pw202", "小王");
		// A saved user name is what makes the wallet icon open the re-login screen instead of the
		// full login screen.
		PreferencesUtils.saveUserName("13900000202");
		LoadingActivity home = LoadingActivityTest.launch();
		home.findViewById(R.id.activity_loading_wallet_img).performClick();
		Intent toSecond = shadowOf(home).getNextStartedActivity();
		LoginSecondActivity second = Robolectric.buildActivity(LoginSecondActivity.class, toSecond).setup().get();
		// The re-login screen shows the saved phone instead of asking for it, so only the password
		// is typed.
		assertEquals("13900000202", ((TextView) second.findViewById(R.id.user_name_tv)).getText().toString());
		type(second, R.id.activity_login_pw_et, "pw202");
		second.findViewById(R.id.activity_login_submit_btn).performClick();
		assertEquals(ListMainActivity.class.getName(), next(second).getComponent().getClassName());
		assertTrue(LoginUser.getInstance().getLoginFlag());
		assertEquals("小王", LoginUser.getInstance().getUserModel().getUsernick());
		assertEquals(ServiceManage.string2MD5("pw202"), PreferencesUtils.getUserPwd());

		// A fresh re-login screen from the same intent, since the first one has finished.
		second = Robolectric.buildActivity(LoginSecondActivity.class, toSecond).setup().get();
		TextView switchAccount = second.findViewById(R.id.tv_use_rule);
		assertEquals("切换帐号", switchAccount.getText().toString());
		switchAccount.performClick();
		Intent toLogin = shadowOf(second).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		// The default of -1 makes a missing toActivity extra fail the assertion.
		assertEquals(1, toLogin.getIntExtra("toActivity", -1));
		assertTrue(second.isFinishing());
	}

	@Test
	public void passwordIsResetWithTheSmsCodeThenTheNewOneLogsIn() throws Exception {
		ApiTestSupport.register("13900000203", "pw203", "小张");
		// Here the login screen is opened directly, without an intent from the home screen.
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login.findViewById(R.id.activity_login_find_pw_tv).performClick();
		ActivityController<FindPassWordActivity> controller = Robolectric
				.buildActivity(FindPassWordActivity.class, shadowOf(login).getNextStartedActivity()).setup();
		FindPassWordActivity find = controller.get();
		// An unregistered number must be turned away before any code is requested.
		type(find, R.id.acvitivy_findpw_input_phone_et, "13900000299");
		find.findViewById(R.id.acvitivy_findpw_get_code_tx).performClick();
		awaitToast("该手机号码未注册过，不能找回密码");

		type(find, R.id.acvitivy_findpw_input_phone_et, "13900000203");
		find.findViewById(R.id.acvitivy_findpw_get_code_tx).performClick();
		awaitToast("短信发送成功，请注意查收");
		final TextView getCode = find.findViewById(R.id.acvitivy_findpw_get_code_tx);
		// Waits until the get-code label has switched to its seconds countdown, which follows a
		// successful send.
		ApiTestSupport.idleUntil(() -> getCode.getText().toString().matches("\\d+秒后重新发送"));
		// SMSSDK keeps this code until a matching submit uses it up.
		type(find, R.id.acvitivy_findpw_check_code_et, smsCode("13900000203"));
		type(find, R.id.acvitivy_findpw_new_pwd_et, "new203");
		find.findViewById(R.id.activity_find_pwd_btn).performClick();
		// The intent the reset screen started when it finished is reused to open the login screen.
		Intent toLogin = next(find);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		// Takes the reset screen through destroy before the next screen is built, since SMSSDK's
		// handler list is static and outlives any screen left undestroyed.
		controller.destroy();

		login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		type(login, R.id.activity_login_phone_et, "13900000203");
		type(login, R.id.activity_login_pw_et, "new203");
		login.findViewById(R.id.activity_login_submit_btn).performClick();
		// The profile arrives from a later request than the login itself, so the test waits for
		// the model before reading the nickname.
		ApiTestSupport.idleUntil(() -> LoginUser.getInstance().getUserModel() != null);
		assertEquals("小张", LoginUser.getInstance().getUserModel().getUsernick());
	}

	/**
	 * Replaces the whole text of the EditText with this id. A ClassCastException follows if the
	 * view is another kind.
	 */
	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void awaitToast(final String text) throws Exception {
		// Only the latest toast is compared, so a different toast shown after the awaited one
		// hides it.
		ApiTestSupport.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits until activity finishes, and returns the screen it started last. */
	static Intent next(final Activity activity) throws Exception {
		// isFinishing turns true once the activity calls finish, which may come only after an
		// asynchronous server reply.
		ApiTestSupport.idleUntil(() -> activity.isFinishing());
		Intent next = null;
		// Each call removes one intent from the shadow's queue, so after the loop next holds the
		// last one and a later call finds none. The result is null when nothing was started.
		for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null;) {
			next = i;
		}
		return next;
	}

	/** The code the SMS stand-in sent to phone last, read from its log line. */
	static String smsCode(String phone) {
		// Stays null when no log line mentions phone.
		String code = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SMSSDK")) {
			// Each later matching line overwrites code, so the newest code for phone wins.
			if (item.msg.contains(phone)) {
				// SMSSDK ends each of its lines with the four-digit code, so the last four
				// characters are the code: a line ending in 0427 gives "0427".
				code = item.msg.substring(item.msg.length() - 4);
			}
		}
		return code;
	}
}
