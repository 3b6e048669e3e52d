/*
 * Resets a forgotten password through clicks and callbacks. Tapping the get-code link first asks
 * the server whether the phone number is registered. Only a registered number starts a 60-second
 * countdown and an SMS code request through SMSSDK. Submitting hands the typed code to SMSSDK. Its
 * success callback, relayed through handler, posts an MD5 of the new password to the server and
 * opens the login screen on success. mCodeTimer doubles as the guard against repeated code
 * requests.
 */
package com.valvarex.pay4u.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.valvarex.pay4u.R;
import com.valvarex.pay4u.service.ServiceManage;
import com.valvarex.pay4u.service.URLConstants;
import com.valvarex.pay4u.utils.Constants;
import com.valvarex.pay4u.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPassWordActivity extends Activity implements
		android.view.View.OnClickListener {

	/**
	 * Message codes that afterEvent sends to handler; they carry no data, only which outcome to
	 * show.
	 */
	private static int MSG_SHOW_ERROR_TOAST = 1000;
	private static int MSG_SHOW_SUCCESS_TOAST = 1001;
	private static int MSG_VER_SUCCESS_TOAST = 1002;

	private Context mContext;
	private EditText mPhone;
	private EditText mVerifyCode;
	private EditText mPasswd;

	private TextView mBack;
	private TextView mGetCodeTv;
	private Button mSubmit;

	private EventHandler eventHandler;

	private TextView title;

	/**
	 * Seconds left in the resend countdown, set to 60 when it starts and decremented once per
	 * timer tick.
	 */
	private int mDelayTime;
	private Timer mTimer;
	/**
	 * Non-null while a countdown runs; onClick uses that to ignore further code requests, and the
	 * countdown clears it when finished.
	 */
	private CodeDelayTimer mCodeTimer;

	private Handler httphandler = null;

	private String TAG = "FindPassWordActivity";

	private boolean isGetVerifyCode = false;

	private String phoneNumber;
	private String msgcode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_find_password_layout);
		// The SDK is initialized and the handler registered before any request in onClick can
		// reach SMSSDK; onDestroy unregisters the same handler.
		SMSSDK.initSDK(this, Constants.APP_KEY, Constants.MOB_KEY);
		initEventHandler();
		SMSSDK.registerEventHandler(eventHandler);

		initView();
	}

	private void initView() {
		this.mBack = (TextView) findViewById(R.id.title_back_btn);
		this.mBack.setOnClickListener(this);

		this.title = (TextView) findViewById(R.id.ty_title_tv);
		this.title.setText("找回密码");
		this.mGetCodeTv = (TextView) findViewById(R.id.acvitivy_findpw_get_code_tx);
		this.mSubmit = (Button) findViewById(R.id.activity_find_pwd_btn);

		this.mPhone = (EditText) findViewById(R.id.acvitivy_findpw_input_phone_et);
		this.mPasswd = (EditText) findViewById(R.id.acvitivy_findpw_new_pwd_et);
		this.mVerifyCode = (EditText) findViewById(R.id.acvitivy_findpw_check_code_et);

		this.mSubmit.setOnClickListener(this);

		this.mGetCodeTv.setOnClickListener(this);

	}

	private void initEventHandler() {
		// afterEvent touches no views, it only posts codes to handler, whose Looper is the main
		// thread's because the field is built while the activity is constructed.
		eventHandler = new EventHandler() {
			@Override
			public void afterEvent(int event, int result, Object data) {
				Log.i(TAG, "result-->" + result);
				// Any result other than RESULT_COMPLETE, for either event, ends in the same
				// failure toast.
				if (result == SMSSDK.RESULT_COMPLETE) {
					if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) { // 提交验证码成功
						handler.sendEmptyMessage(MSG_VER_SUCCESS_TOAST);
					} else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
						isGetVerifyCode = true;
						Log.i(TAG, "获取验证码成功");
						handler.sendEmptyMessage(MSG_SHOW_SUCCESS_TOAST);
					}
				} else {
					Log.i(TAG, "失败了");
					handler.sendEmptyMessage(MSG_SHOW_ERROR_TOAST);
				}
			}

		};
	}

	@Override
	public void onClick(View v) {

		// Read on every click, so both the code request and the submit use the number as typed at
		// that moment.
		phoneNumber = mPhone.getText().toString();

		switch (v.getId()) {
		case R.id.title_back_btn:
			finish();

			// The keyboard is hidden through the clicked view's window token after finish() has
			// been requested.
			InputMethodManager imm = (InputMethodManager) v.getContext()
					.getSystemService(INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
			break;

		case R.id.acvitivy_findpw_get_code_tx:
			if (phoneNumber != null && !"".equals(phoneNumber)) {

				// A running countdown means a code was just requested; later clicks return early
				// until the countdown ends or the activity is destroyed.
				if (mCodeTimer != null) {
					Log.d(TAG, "多次点击 无效事件");
					return;
				}

				try {

					// Reads msg.what 0 as a JSONObject reply in msg.obj and any other value as a
					// network failure.
					Handler checkUserHandler = new Handler() {

						public void handleMessage(Message msg) {
							if (msg.what == 0) {

								JSONObject reply = (JSONObject) msg.obj;

								try {
									String errorCode = reply.getString("error");

									// Error "1" means the number exists and the message holds the
									// user id. Only an id longer than 6 characters starts the
									// countdown and the SMS request; a shorter one does nothing.
									if ("1".equals(errorCode)) { // 已经注册过
										String uid = reply.getString("message");

										if (uid.length() > 6) {

											Log.d(TAG, "获取验证码");
											showFetchAuthcodeTime();
											SMSSDK.getVerificationCode("86",
													phoneNumber);

										}
									} else {

										String code = reply.getString("message");

										// Code 1043 means the number is not registered; any other
										// message gets the generic data error toast.
										if ("1043".equals(code)) {

											Toast.makeText(
													mContext,
													"该手机号码未注册过，不能找回密码",
													Toast.LENGTH_SHORT).show();

										} else {

											Toast.makeText(
													mContext,
													Constants.ERROR_数据请求发生异常,
													Toast.LENGTH_SHORT).show();

										}

									}

								} catch (JSONException e) {
									e.printStackTrace();
								}

							} else {

								Toast.makeText(mContext,
										Constants.ERROR_网络连接失败,
										Toast.LENGTH_LONG).show();

							}
						}
					};

					// The phone number is wrapped as JSON under i, with a, v and m set to 1, 1, 1;
					// the password update later uses 1, 2, 3.
					JSONObject jsob = new JSONObject();
					jsob.put("lgId", mPhone.getText().toString());

					Map<String, Object> paramsMap = new HashMap<String, Object>();
					paramsMap.put("a", 1);
					paramsMap.put("v", 1);
					paramsMap.put("m", 1);
					paramsMap.put("i", jsob.toString());

					HttpUtils.getInstance().getJsonContent(checkUserHandler,
							URLConstants.CHECK_USER_URL, paramsMap);

				} catch (Exception e) {
				}

			} else {
				Toast.makeText(mContext, "手机号 密码不能为空", Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.activity_find_pwd_btn:
			if (phoneNumber != null && !"".equals(phoneNumber)) {
				String msgcode = mVerifyCode.getText().toString();

				if (msgcode != null && !"".equals(msgcode)) {

					// Only the code goes to SMSSDK here; the new password is read later, when the
					// success callback reaches handler.
					SMSSDK.submitVerificationCode("86", phoneNumber, msgcode);

				} else {
					Toast.makeText(mContext, "验证码不能为空", Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(mContext, "手机号 密码不能为空", Toast.LENGTH_SHORT).show();
			}

			break;
		}

	}

	@Override
	protected void onDestroy() {
		// Unregistering and cancelling both timer objects stops further SMS callbacks and
		// countdown ticks for this activity; exceptions are only printed.
		super.onDestroy();
		try {
			// 使用完EventHandler需注销，否则可能出现内存泄漏
			SMSSDK.unregisterEventHandler(eventHandler);
			if (mCodeTimer != null) {
				mCodeTimer.cancel();
				mCodeTimer = null;
			}
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 显示验证码获取的时间
	public void showFetchAuthcodeTime() {

		// Reuses an existing Timer; a new one is made after the countdown has cancelled and nulled
		// the old one.
		if (this.mTimer == null) {
			this.mTimer = new Timer();
		}

		mDelayTime = 60;
		mCodeTimer = new CodeDelayTimer();
		// Ticks every second after a one-second delay; each tick decrements mDelayTime, and the
		// tick whose posted check finds it at zero or below ends the countdown.
		mTimer.schedule(mCodeTimer, 1000, 1000);

	}

	/*
	 * 获取验证码倒计时
	 */
	class CodeDelayTimer extends TimerTask {

		@Override
		public void run() {

			// 运行在子线程，界面更新交给主线程

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					if (mDelayTime > 0) {

						mGetCodeTv.setText(mDelayTime + "秒后重新发送");
					} else {
						mGetCodeTv.setText("获取验证码");
						// Cancelling and nulling both fields lets the next code request build a
						// fresh Timer and lifts the repeat-click guard in onClick.
						mCodeTimer.cancel();
						mCodeTimer = null;
						mTimer.cancel();
						mTimer = null;

					}

				}
			});

			mDelayTime--;

		}
	}

	private final Handler handler = new Handler() { // 验证碼校驗結果回調

		@Override
		public void dispatchMessage(android.os.Message msg) {
			super.dispatchMessage(msg);

			if (msg.what == MSG_SHOW_ERROR_TOAST) {
				Toast.makeText(mContext, "验证失败，请确认后重试",
						Toast.LENGTH_LONG).show();
			} else if (msg.what == MSG_SHOW_SUCCESS_TOAST) {
				Toast.makeText(mContext, "短信发送成功，请注意查收", Toast.LENGTH_LONG)
						.show();
			} else if (msg.what == MSG_VER_SUCCESS_TOAST) {

				try {

					// A new httphandler replaces the field each time a code is verified; what 0 is
					// a JSON reply, anything else a network failure.
					httphandler = new Handler() {

						@Override
						public void handleMessage(Message msg) {

							if (msg.what == 0) {

								JSONObject reply = (JSONObject) msg.obj;

								try {
									String errorCode = reply.getString("error");

									// Error "1" means the password changed: the login screen opens
									// and this activity finishes; any other value only shows a
									// failure toast.
									if ("1".equals(errorCode)) { // 密码重置成功

										String uid = reply.getString("message");

										System.out.println("+++++++++++++++密码修改成功"
												+ uid);

										Toast.makeText(mContext, "密码修改成功",
												Toast.LENGTH_SHORT).show();
										Intent intent = new Intent(
												FindPassWordActivity.this,
												LoginActivity.class);
										startActivity(intent);

										finish();

									} else {

										Toast.makeText(mContext, "密码修改失败",
												Toast.LENGTH_SHORT).show();

										System.out
												.println("+++++++++++++++密码修改失败");

									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

							} else {
								Toast.makeText(mContext,
										Constants.ERROR_网络连接失败,
										Toast.LENGTH_LONG).show();
							}
						}

					};

					// Phone and new password are checked only after the SMS code has been
					// verified; an empty one stops the request with a toast.
					if (!TextUtils.isEmpty(mPhone.getText().toString())
							&& !TextUtils.isEmpty(mPasswd.getText().toString())) {

						// 请求后台接口，修改密码

						JSONObject jsob = new JSONObject();
						jsob.put("lgId", mPhone.getText().toString());

						// Only the MD5 digest of the new password is sent, under password, next to
						// the phone number under lgId.
						String md5passwprd = ServiceManage
								.string2MD5(mPasswd.getText().toString());
						jsob.put("password", md5passwprd);

						Map<String, Object> paramsMap = new HashMap<String, Object>();
						paramsMap.put("a", 1);
						paramsMap.put("v", 2);
						paramsMap.put("m", 3);
						paramsMap.put("i", jsob.toString());

						HttpUtils.getInstance().getJsonContent(httphandler,
								URLConstants.UPDATE_PASSWORD_URL, paramsMap);

					} else {
						Toast.makeText(mContext, "手机号 密码不能为空", Toast.LENGTH_SHORT)
								.show();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		};
	};

	/*
	 * 当EditText获焦时，选中其父视图
	 */
	class OnForceListener implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			// The parent is selected exactly while the child has focus; the parent must be a View
			// or the cast fails.
			if (hasFocus) {
				((View) v.getParent()).setSelected(true);
			} else {
				((View) v.getParent()).setSelected(false);
			}

		}

	}
}
