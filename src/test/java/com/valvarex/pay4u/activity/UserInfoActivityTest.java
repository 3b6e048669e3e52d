/*
 * Tests the personal centre: the user's name and phone, the cache size and its clearing, the rows
 * that open other screens, and logout behind a confirmation dialog. Each test starts the API
 * server and the home screen and logs a user in through the API, then opens the centre with
 * openCentre, which UserDetailInfoActivityTest also uses. After logout, the home screen is rebuilt
 * from the intent the centre started, to check that the wallet icon now leads to the re-login
 * screen.
 */
package com.valvarex.pay4u.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.valvarex.pay4u.ApiTestSupport;
import com.valvarex.pay4u.R;
import com.valvarex.pay4u.service.LoginUser;
import com.valvarex.pay4u.utils.PreferencesUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {
	private LoadingActivity home;

	@Before
	public void setUp() throws Exception {
		ApiTestSupport.startServer();
		home = LoadingActivityTest.launch();
	}

	/** The personal centre, opened from the home screen's avatar. */
	static UserInfoActivity openCentre(LoadingActivity home) {
		home.findViewById(R.id.title_logo).performClick();
		// Built from the started intent, so the centre receives whatever extras the home screen
		// put on it.
		return Robolectric.buildActivity(UserInfoActivity.class, shadowOf(home).getNextStartedActivity()).setup()
				.get();
	}

	@Test
	public void centreShowsTheUserClearsTheCacheLeadsOnAndLogsOutAfterTheConfirmation() throws Exception {
		ApiTestSupport.register("13900000304", "pw304", "老陈");
		ApiTestSupport.login("13900000304", "pw304");
		File cached = new File(home.getCacheDir(), "pictures.bin");
		FileOutputStream out = new FileOutputStream(cached);
		// 1536 KiB of zeros, 1.5 MiB, which the centre shows as 1.5M.
		out.write(new byte[1536 * 1024]);
		out.close();

		final UserInfoActivity centre = openCentre(home);
		assertEquals("老陈", text(centre, R.id.user_name_tv));
		assertEquals("13900000304", text(centre, R.id.user_phone_tv));
		assertEquals("1.5M", text(centre, R.id.memory_textview));
		centre.findViewById(R.id.user_info_clear_memory_ll).performClick();
		// Clearing completes after the click returns, so the test waits for the label to read
		// 0.0M; the file must then be gone.
		ApiTestSupport.idleUntil(() -> "0.0M".equals(text(centre, R.id.memory_textview)));
		assertFalse(cached.exists());

		// Links and screens pair by index, so both arrays must keep the same order and length. The
		// avatar and its row both open the profile editor.
		int[] links = { R.id.user_info_ticket_ll, R.id.usercenter_newlayout_mymall_icon,
				R.id.usercenter_newlayout_mymall_ll, R.id.user_info_about_us_rl };
		Class<?>[] screens = { ListMainActivity.class, UserDetailInfoActivity.class, UserDetailInfoActivity.class,
				AboutActivity.class };
		for (int i = 0; i < links.length; i++) {
			centre.findViewById(links[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
		}

		centre.findViewById(R.id.user_info_login_ll).performClick();
		// Clicking logout only shows the dialog; nothing changes until the positive button is
		// pressed.
		assertTrue("still logged in until confirmed", LoginUser.getInstance().getLoginFlag());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The logout work is posted to the main looper; idling runs it before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(centre).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), start.getComponent().getClassName());
		// The flags must equal CLEAR_TOP exactly, with no other flag set.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, start.getFlags());
		assertFalse(LoginUser.getInstance().getLoginFlag());
		assertNull(LoginUser.getInstance().getUserModel());
		// Logout empties the saved password but keeps the saved phone, which is why the wallet
		// icon opens the re-login screen next.
		assertEquals("", PreferencesUtils.getUserPwd());
		LoadingActivity again = Robolectric.buildActivity(LoadingActivity.class, start).setup().get();
		again.findViewById(R.id.activity_loading_wallet_img).performClick();
		assertEquals(LoginSecondActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Also used by UserDetailInfoActivityTest; the view must be a TextView.
	 */
	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
