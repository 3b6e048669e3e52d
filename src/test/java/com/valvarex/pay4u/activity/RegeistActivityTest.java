/*
 * Walks registration through its three screens under Robolectric against the local API server:
 * phone, password, nickname and avatar first, then the SMS code, then sex, address and e-mail. The
 * avatar goes from the camera to the crop screen to an upload. The crop screen's result intent is
 * handed back to the first screen explicitly, and the upload is checked by downloading the image
 * from the URL stored in LoginUser. A second test feeds the crop screen an album picture from the
 * Gallery content provider defined here, whose cursor comes from an in-memory SQLite database.
 * That test checks that the screen's managed cursors survive leaving the screen and coming back.
 */
package com.valvarex.pay4u.activity;

import static com.valvarex.pay4u.activity.LoginActivityTest.awaitToast;
import static com.valvarex.pay4u.activity.LoginActivityTest.next;
import static com.valvarex.pay4u.activity.LoginActivityTest.smsCode;
import static com.valvarex.pay4u.activity.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.valvarex.pay4u.ApiTestSupport;
import com.valvarex.pay4u.R;
import com.valvarex.pay4u.model.UserModel;
import com.valvarex.pay4u.service.LoginUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Registration: step 1 with the avatar (camera, crop, upload), step 2 the SMS code, step 3 the profile. */
@RunWith(RobolectricTestRunner.class)
public class RegeistActivityTest {

	@Before
	public void setUp() throws Exception {
		ApiTestSupport.startServer();
	}

	@Test
	public void registrationInThreeStepsMakesTheAccountWithItsAvatarAndLogsIn() throws Exception {
		// An existing account; its number is tried later to reach the already-registered check.
		ApiTestSupport.register("13900000204", "pw204", "老用户");
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		// On the login screen this id is the link to registration.
		login.findViewById(R.id.tv_use_rule).performClick();
		RegeistActivity step1 = Robolectric.buildActivity(RegeistActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().visible().get();
		type(step1, R.id.activity_regeisst_phone_et, "13900000205");
		type(step1, R.id.activity_regeist_pw_et, "pw205");
		step1.findViewById(R.id.activity_regeist_submit_btn).performClick();
		// The missing nickname is caught on the screen before any request, so the toast is checked
		// at once without waiting.
		assertEquals("请填写昵称", ShadowToast.getTextOfLatestToast());

		// the avatar: a camera picture, turned twice on the crop screen, then cropped and uploaded
		step1.findViewById(R.id.usercenter_newlayout_mymall_icon).performClick();
		popupButton("拍照").performClick();
		// A 400x600 portrait picture is delivered as the camera's answer; the rotation checks
		// below track its orientation.
		ApiTestSupport.answerCamera(step1, Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888));
		// The camera result makes the first screen start the crop screen for a result.
		ShadowActivity.IntentForResult toCrop = shadowOf(step1).getNextStartedActivityForResult();
		ActivityController<ModifyCropNewActivity> cropper = Robolectric
				.buildActivity(ModifyCropNewActivity.class, toCrop.intent).setup().visible();
		ModifyCropNewActivity crop = cropper.get();
		ImageView cropView = crop.findViewById(R.id.iv_headimg_crop);
		crop.findViewById(R.id.bt_headimg_revolve).performClick();
		// One turn swaps width and height: 400x600 becomes 600x400.
		assertEquals("600x400", size(((BitmapDrawable) cropView.getDrawable()).getBitmap()));
		cropper.pause().stop().restart().start().resume(); // the user leaves the screen and comes back
		crop.findViewById(R.id.bt_headimg_revolve).performClick();
		// The second turn must build on the first even after the stop and restart, giving 400x600
		// again. A rotation state that was reset on return would leave 600x400.
		assertEquals("400x600", size(((BitmapDrawable) cropView.getDrawable()).getBitmap()));
		crop.findViewById(R.id.bt_headimg_submit).performClick();
		assertTrue(crop.isFinishing());
		// Robolectric does not route results between separately built activities, so the crop
		// screen's result intent is delivered to the first screen here, which starts the upload.
		shadowOf(step1).receiveResult(toCrop.intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
		// The upload finishes asynchronously; its URL lands in LoginUser.
		ApiTestSupport.idleUntil(() -> LoginUser.getInstance().getHeadUrl() != null);
		String headUrl = LoginUser.getInstance().getHeadUrl();
		InputStream uploaded = new URL(headUrl).openStream();
		// The server holds the cropped 320x320 square, not the 400x600 original.
		assertEquals("320x320", size(BitmapFactory.decodeStream(uploaded)));
		uploaded.close();

		type(step1, R.id.activity_regeist_nick_name_et, "小赵");
		type(step1, R.id.activity_regeisst_phone_et, "13900000204");
		step1.findViewById(R.id.activity_regeist_submit_btn).performClick();
		// The number from the first register call is refused before any code is sent.
		awaitToast("号码已经注册过，请换一个号码试试");
		type(step1, R.id.activity_regeisst_phone_et, "13900000205");
		step1.findViewById(R.id.activity_regeist_submit_btn).performClick();
		awaitToast("已发送验证码到您的手机，请注意查收");

		// step 2: a wrong code, then the one the SMS stand-in sent
		ActivityController<GetVerifyCodeActivity> controller = Robolectric
				.buildActivity(GetVerifyCodeActivity.class, shadowOf(step1).getNextStartedActivity()).setup();
		GetVerifyCodeActivity step2 = controller.get();
		// The code is logged once SMSSDK handles the request, so the test waits until a line for
		// this phone exists.
		ApiTestSupport.idleUntil(() -> smsCode("13900000205") != null);
		String code = smsCode("13900000205");
		// The wrong code can never equal the real one: it is 0000, or 1111 when the real code is
		// 0000.
		type(step2, R.id.acvitivy_findpw_check_code_et, code.equals("0000") ? "1111" : "0000");
		step2.findViewById(R.id.activity_vcode_submit_btn).performClick();
		awaitToast("验证失败，请确认后重试");
		// SMSSDK removes a code only on a match, so the real code is still valid after the failed
		// try.
		type(step2, R.id.acvitivy_findpw_check_code_et, code);
		step2.findViewById(R.id.activity_vcode_submit_btn).performClick();
		awaitToast("验证成功");
		// The intent is taken before destroy so step 3 can be built from it.
		Intent toStep3 = shadowOf(step2).getNextStartedActivity();
		controller.destroy();

		// step 3: sex, address and e-mail, then the account is made
		InputUserDetailActivity step3 = Robolectric.buildActivity(InputUserDetailActivity.class, toStep3).setup()
				.visible().get();
		step3.findViewById(R.id.activity_inuserinfo_sex_et).performClick();
		// This choice is stored as sex "2" in the final assertion.
		popupButton("女").performClick();
		step3.findViewById(R.id.activity_inuserinfo_address_et).performClick();
		// Confirming the address picker untouched keeps its initial selection, which is the
		// address asserted below.
		popupButton("确定").performClick();
		type(step3, R.id.activity_inuserinfo_email_et, "zhao@example.com");
		step3.findViewById(R.id.activity_login_submit_btn).performClick();
		awaitToast("恭喜您，注册成功");
		Intent toStart = shadowOf(step3).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), toStart.getComponent().getClassName());
		assertTrue(LoginUser.getInstance().getLoginFlag());
		ApiTestSupport.idleUntil(() -> LoginUser.getInstance().getUserModel() != null);
		UserModel user = LoginUser.getInstance().getUserModel();
		// One joined string compares five fields in the order nickname, phone, sex, address, image
		// URL. The image must be the URL uploaded in step 1.
		assertEquals("小赵 13900000205 2 北京市东城区 " + headUrl, user.getUsernick() + " " + user.getMobile() + " "
				+ user.getSex() + " " + user.getAddress() + " " + user.getUserimg());
		// The new account must also log in through the plain API with the password from step 1.
		ApiTestSupport.login("13900000205", "pw205");
	}

	@Test
	public void anAlbumPictureIsCroppedAfterTheUserLeftTheCropScreenAndCameBack() throws Exception {
		// A 400x600 PNG in a temporary file is the album's one picture.
		File file = File.createTempFile("album", ".png");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Gallery.path = file.getPath();
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		Uri uri = Uri.parse("content://gallery/1");
		// Opening the URI's stream is answered with the same file's bytes.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri,
				new FileInputStream(file));
		ActivityController<ModifyCropNewActivity> cropper = Robolectric.buildActivity(ModifyCropNewActivity.class,
				new Intent().putExtra("HeadImageTypeKey", 202).putExtra("HeadImageUriKey", uri)).setup().visible();
		// Android requeries the cursors a screen manages when it comes back: none may be closed
		for (Cursor managed : shadowOf(cropper.get()).getManagedCursors()) {
			assertFalse("a managed cursor closed", managed.isClosed());
		}
		// The same leave-and-return as in the first test; cropping must still work after it.
		cropper.pause().stop().restart().start().resume();
		cropper.get().findViewById(R.id.bt_headimg_submit).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(cropper.get()).getResultCode());
		// The cropped image comes back as a byte array under imageByte and decodes to the same
		// 320x320 square the upload gets.
		byte[] image = shadowOf(cropper.get()).getResultIntent().getByteArrayExtra("imageByte");
		assertEquals("320x320", size(BitmapFactory.decodeByteArray(image, 0, image.length)));
	}

	/** The album: its one picture's file, from an SQLite cursor as the media store answers. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider itself; the test sets it before the
		 * screen queries.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			// Returning true reports a successful load; nothing is prepared here.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Ignores uri, projection, selection and sort. Every query answers one row whose _data
			// column holds path, from a new in-memory database created with a null path.
			return SQLiteDatabase.create(null).rawQuery("select ? as _data", new String[] { path });
		}

		/**
		 * The provider only serves reads: type, insert, delete and update answer null or zero.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static String size(Bitmap bitmap) {
		// Gives width x height, for example "320x320", so a failed assertion shows both
		// dimensions.
		return bitmap.getWidth() + "x" + bitmap.getHeight();
	}

	/** The button labelled text in the popup shown last. */
	private static Button popupButton(String text) {
		// getTouchables lists the touchable views of the whole content tree, so nested buttons are
		// found too.
		ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView();
		for (View v : menu.getTouchables()) {
			if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
				return (Button) v;
			}
		}
		// Throwing instead of returning null makes a missing label fail with its text.
		throw new AssertionError("no button " + text);
	}
}
