/*
 * Collects an SMS verification code for the phone number passed in the intent, then starts
 * InputUserDetailActivity with the nickname, phone and password it was given once the SMS SDK
 * reports the code as accepted. onCreate initialises the SDK, builds the event handler (which also
 * starts the resend countdown), registers it and requests a code for country code 86. SDK
 * callbacks set isGetVerifyCode, which gates submission, and post toast requests to the
 * main-thread handler. A shared Timer runs CodeDelayTimer every second against mDelayTime, and
 * onDestroy unregisters the handler and cancels both timers.
 */
package com.valvarex.pay4u.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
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
import com.valvarex.pay4u.utils.Constants;
import com.valvarex.pay4u.utils.MyImageView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 填写验证码
 */
public class GetVerifyCodeActivity extends Activity implements
	View.OnClickListener {

	private String TAG = "GetVerifyCodeActivity";
	/**
	 * Message codes that dispatchMessage below maps to the failure and success toasts.
	 */
	private static int MSG_SHOW_ERROR_TOAST = 1000;
	private static int MSG_SHOW_SUCCESS_TOAST = 1001;
	private EventHandler eventHandler;
	private TextView mBack;
	private Button mNextStep;
	private TextView mPhoneNumberTv;
	private EditText mVCodeEt;
	private TextView mTimeLeftTv;
	private TextView mVerifyCodeTv;
	private Context mContext;
	private TextView title;
	private boolean isGetVerifyCode = false;
	private String phoneNumber;
	private String nickName;
	private String password;
	private MyImageView mIcon;
	private TextView mRegeistTv;
	private Timer mTimer;
	private CodeDelayTimer mCodeTimer;
	private int mDelayTime;

	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that constructs
	 * the activity, and toasts requested from SDK callbacks are shown there.
	 */
	private final Handler handler = new Handler()
	{
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			if (msg.what == MSG_SHOW_ERROR_TOAST) {
				Toast.makeText(mContext, "验证失败，请确认后重试", Toast.LENGTH_LONG)
						.show();
			} else if (msg.what == MSG_SHOW_SUCCESS_TOAST) {
				Toast.makeText(mContext, "验证成功", Toast.LENGTH_LONG).show();
			}
		};
	};

	private void initEventHandler() {
		// Only RESULT_COMPLETE counts as success, and any other result for either event posts the
		// failure toast. A completed submit starts the next screen with the same extra keys this
		// activity read, and a completed code request unlocks submission.
		eventHandler = new EventHandler() {
			@Override
			public void afterEvent(int event, int result, Object data) {
				if (result == SMSSDK.RESULT_COMPLETE) {
					// 回调完成
					if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
						// 提交验证码成功
						handler.sendEmptyMessage(MSG_SHOW_SUCCESS_TOAST);
						Intent intent = new Intent(GetVerifyCodeActivity.this, InputUserDetailActivity.class);
						intent.putExtra("nickName", nickName);
						intent.putExtra("phone", phoneNumber);
						intent.putExtra("mPasswd", password);
						startActivity(intent);
					} else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
						isGetVerifyCode = true;
						Log.i(TAG, "获取验证码成功");
					}
				} else {
					Log.i(TAG, "失败了");
					handler.sendEmptyMessage(MSG_SHOW_ERROR_TOAST);
				}
			}
		};
		// The countdown starts as soon as the handler is built, before a code is requested and
		// even when no phone number was supplied.
		showFetchAuthcodeTime();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_verify_code_layout);
		// The SDK must be initialised before registerEventHandler and getVerificationCode are
		// called below.
		SMSSDK.initSDK(this, Constants.APP_KEY, Constants.MOB_KEY); // 使用短信接口
		initEventHandler();
		// Without a phone extra no code is requested, so isGetVerifyCode stays false and the
		// submit button only asks the user to wait.
		if (getIntent() != null
				&& getIntent().getStringExtra("phone") != null) {
			Log.i(TAG, "接受验证码手机-->"
					+ getIntent().getStringExtra("phone"));
			nickName = getIntent().getStringExtra("nickName");
			phoneNumber = getIntent().getStringExtra("phone");
			password=getIntent().getStringExtra("mPasswd");
			// Registering before the request lets the result of getVerificationCode reach
			// eventHandler.
			SMSSDK.registerEventHandler(eventHandler); // 注册短信回调
			SMSSDK.getVerificationCode("86", phoneNumber);// 获得验证码，国家代码+手机号
		} else {
			Toast.makeText(mContext, "缺少正确手机号 ，请稍候重试",
					Toast.LENGTH_LONG).show();
		}
		initView();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		mBack = (TextView) findViewById(R.id.title_back_btn);
		mNextStep = (Button) findViewById(R.id.activity_vcode_submit_btn);
		mBack.setOnClickListener(this);
		mNextStep.setOnClickListener(this);
		title = (TextView) findViewById(R.id.ty_title_tv);
		mVCodeEt = (EditText) findViewById(R.id.acvitivy_findpw_check_code_et);
		mTimeLeftTv = (TextView) findViewById(R.id.activity_vcode_notice_tv);
		mTimeLeftTv.setOnClickListener(this);
		mPhoneNumberTv = (TextView) findViewById(R.id.activity_vcode_phone_tv);
		mVerifyCodeTv = (TextView) findViewById(R.id.activity_vcode_hint_tv);
		SpannableString ss = new SpannableString("我们已经发送验证码到您的手机");
		int color = Color.RED;
		ForegroundColorSpan span = new ForegroundColorSpan(color);
		// Colours the characters at indices 6, 7 and 8 of the hint red, since the span end of 9 is
		// exclusive.
		ss.setSpan(span, 6, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mVerifyCodeTv.setText(ss);
		title.setText("填写验证码");
		mPhoneNumberTv.setText("+86  " + phoneNumber);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back_btn:

			// The keyboard is hidden through the clicked view's window token after finish() has
			// been requested.
			finish();
			InputMethodManager imm = (InputMethodManager) v.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
			break;
		case R.id.activity_vcode_submit_btn:

			// A submit is sent only after the SDK has confirmed the code was sent and the field is
			// non-empty.
			if (!isGetVerifyCode) {
				Toast.makeText(mContext, "请耐心等待验证码", Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(mVCodeEt.getText().toString())) {
				Toast.makeText(mContext, "请输入验证码", Toast.LENGTH_SHORT).show();
				return;
			} else if (isGetVerifyCode) {
				// 提交验证码
				String code = mVCodeEt.getText().toString();
				SMSSDK.submitVerificationCode("86", phoneNumber, code);
			}
			break;
		case R.id.activity_vcode_notice_tv:

			// A resend is allowed only when the label shows the idle text, which CodeDelayTimer
			// writes when the countdown runs out. The countdown restarts before the new request.
			if (mTimeLeftTv.getText().equals("发送验证码")) {
				Toast.makeText(mContext, "请耐心等待验证码", Toast.LENGTH_SHORT).show();
				showFetchAuthcodeTime();
				SMSSDK.getVerificationCode("86", phoneNumber);
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Unregistering stops SDK callbacks from starting activities or posting toasts after
			// this screen is gone.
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

	/**
	 * 启动定时任务
	 */
	public void showFetchAuthcodeTime() {
		// Reuses the Timer if one is running and resets the count to 60. It cancels any earlier
		// task so that two tasks never decrement mDelayTime together, and the first tick comes
		// after 1000 ms, then every 1000 ms.
		if (mTimer == null)
			mTimer = new Timer();
		mDelayTime = 60;
		if (mCodeTimer != null)
			mCodeTimer.cancel();
		mCodeTimer = new CodeDelayTimer();
		mTimer.schedule(mCodeTimer, 1000, 1000);
	}

	/**
	 * Mirrors a view's focus onto its parent's selected state.
	 */
	class OnForceListener implements View.OnFocusChangeListener {

		public OnForceListener() {
			super();
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				((View) v.getParent()).setSelected(true);
			} else {
				((View) v.getParent()).setSelected(false);
			}

		}
	}

	/**
	 * Runs on the Timer thread, posts the label update to the UI thread, then decrements the
	 * count. When the posted check sees zero or less, it writes the idle text and cancels and
	 * nulls both the task and the Timer, so the next showFetchAuthcodeTime builds a fresh Timer.
	 */
	class CodeDelayTimer extends TimerTask {

		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mDelayTime > 0) {
						mTimeLeftTv.setText(String.valueOf(mDelayTime)
								+ "秒后重新发送");
					} else {
						mTimeLeftTv.setText("发送验证码");
						mCodeTimer.cancel();
						mCodeTimer = null;
						mTimer.cancel();
						mTimer = null;
					}
				}
			});
			mDelayTime -= 1;
		}
	}

}
