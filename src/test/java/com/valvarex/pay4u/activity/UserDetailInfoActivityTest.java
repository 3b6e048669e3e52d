/*
 * Checks the profile editor that the personal centre opens from its avatar: nickname, sex, address
 * and the ID number, which the screen masks until its row is tapped. openProfile registers an
 * account with an ID number through the raw API, logs in, then opens the centre and the editor. It
 * keeps the start request and the user id in fields for later assertions. Saves are verified by
 * reading the user back from the server and, for the nickname, by handing the editor's result to
 * the centre. popup and button find controls in the popup window shown last.
 */
package com.valvarex.pay4u.activity;

import static com.valvarex.pay4u.activity.UserInfoActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.valvarex.pay4u.ApiTestSupport;
import com.valvarex.pay4u.R;
import com.valvarex.pay4u.service.ServiceManage;
import com.valvarex.pay4u.service.URLConstants;
import com.valvarex.pay4u.view.CityPicker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserDetailInfoActivityTest {
	/**
	 * 18 characters; the screen shows the first 14 followed by four asterisks.
	 */
	private static final String ID = "110101199003071234";
	private LoadingActivity home;
	private UserInfoActivity centre;
	/**
	 * Kept so the editor's result can be delivered to the centre with the same request intent.
	 */
	private ShadowActivity.IntentForResult request;
	/**
	 * Set by openProfile from the login and used to read the saved profile back from the server.
	 */
	private String uid;

	@Before
	public void setUp() throws Exception {
		ApiTestSupport.startServer();
		home = LoadingActivityTest.launch();
	}

	/** Registers and logs in a user with an ID number, then opens his profile from the centre's avatar. */
	private UserDetailInfoActivity openProfile(String phone) throws Exception {
		// The register request is sent directly so the account gets an idCard. The password is the
		// MD5 of pw, to match the plain login that follows.
		ApiTestSupport.request(URLConstants.RESGISTER_URL, "lgId", phone, "username", phone, "usernick", "老周",
				"password", ServiceManage.string2MD5("pw"), "idCard", ID);
		uid = ApiTestSupport.login(phone, "pw");
		centre = UserInfoActivityTest.openCentre(home);
		centre.findViewById(R.id.usercenter_newlayout_mymall_icon).performClick();
		request = shadowOf(centre).getNextStartedActivityForResult();
		return Robolectric.buildActivity(UserDetailInfoActivity.class, request.intent).setup().visible().get();
	}

	@Test
	public void profileSavesNicknameSexAndAddressWithTheMaskedIdAndTheCentreShowsThem() throws Exception {
		UserDetailInfoActivity edit = openProfile("13900000305");
		assertEquals("老周", text(edit, R.id.activity_utail_info_nickname_et));
		assertEquals("11010119900307****", text(edit, R.id.activity_utail_info_certicard_et));
		((EditText) edit.findViewById(R.id.activity_utail_info_nickname_et)).setText("周先生");
		edit.findViewById(R.id.activity_utail_info_gender_ll).performClick();
		button(popup(), "女").performClick();
		edit.findViewById(R.id.activity_utail_info_address_ll).performClick();
		ViewGroup address = popup();
		CityPicker picker = address.findViewById(R.id.citypicker);
		NumberPicker province = (NumberPicker) picker.getChildAt(0);
		// NumberPicker.setValue does not call the change listener, so the test calls onValueChange
		// itself to move the picker to province index 4.
		province.setValue(4);
		picker.onValueChange(province, 0, 4);
		button(address, "确定").performClick();
		// Province, city and district are joined with no separators.
		assertEquals("广东省广州市天河区", text(edit, R.id.activity_utail_info_address_et));

		// tv_use_rule is the save action; saving is asynchronous, so the test waits for the screen
		// to finish.
		edit.findViewById(R.id.tv_use_rule).performClick();
		ApiTestSupport.idleUntil(edit::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		JSONObject user = ((JSONObject) ApiTestSupport.request(URLConstants.USER_INFO_URL, "userId", uid).obj)
				.getJSONObject("message");
		assertEquals("周先生", user.getString("usernick"));
		assertEquals("2", user.getString("sex"));
		assertEquals("广东省广州市天河区", user.getString("address"));
		// The server keeps the full ID even though the screen showed it masked.
		assertEquals(ID, user.getString("idCard"));
		// The centre refreshes its name from the result code alone; null data is enough.
		shadowOf(centre).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertEquals("周先生", text(centre, R.id.user_name_tv));
	}

	@Test
	public void anIdNumberOf17DigitsAndALetterOtherThanXIsRefusedAndOneWithAnUppercaseXIsSaved() throws Exception {
		UserDetailInfoActivity edit = openProfile("13900000306");
		edit.findViewById(R.id.activity_utail_info_certicard_ll).performClick();
		EditText idCard = edit.findViewById(R.id.activity_utail_info_certicard_et);
		// Tapping the ID row focuses the field and unmasks it for editing.
		assertTrue(idCard.isFocused());
		assertEquals("the full number to edit", ID, idCard.getText().toString());
		// 17 digits and then a lowercase a are rejected on the screen, with a toast, and the
		// screen stays open.
		idCard.setText("11010119900307123a");
		edit.findViewById(R.id.tv_use_rule).performClick();
		assertEquals("请输入正确的身份证号", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());

		// Moving focus to the nickname row masks the ID field again.
		edit.findViewById(R.id.activity_utail_info_nickname_ll).performClick();
		assertTrue(edit.findViewById(R.id.activity_utail_info_nickname_et).isFocused());
		assertEquals("11010119900307****", idCard.getText().toString());

		edit.findViewById(R.id.activity_utail_info_certicard_ll).performClick();
		// A final uppercase X passes the check and is saved as typed.
		idCard.setText("11010119900307123X");
		edit.findViewById(R.id.tv_use_rule).performClick();
		ApiTestSupport.idleUntil(edit::isFinishing);
		assertEquals("11010119900307123X", ((JSONObject) ApiTestSupport.request(URLConstants.USER_INFO_URL, "userId",
				uid).obj).getJSONObject("message").getString("idCard"));
	}

	/** The content of the popup shown last. */
	private static ViewGroup popup() {
		// The popup must have been opened before this call, or the content of an earlier popup
		// comes back.
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return (ViewGroup) window.getContentView();
	}

	/** The button labelled text in group, found in depth. */
	private static Button button(ViewGroup group, String text) {
		// Depth-first over the children: a matching child is returned before anything nested
		// inside it, and null comes back when the tree has no match.
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof Button && text.equals(((Button) child).getText().toString())) {
				return (Button) child;
			}
			Button inside = child instanceof ViewGroup ? button((ViewGroup) child, text) : null;
			if (inside != null) {
				return inside;
			}
		}
		return null;
	}

}
