/*
 * Second login screen for a user whose account name and avatar are already stored in
 * PreferencesUtils, so only the password is typed. Submitting hashes the password with
 * ServiceManage.string2MD5 and posts it through HttpUtils. One Handler receives both the login
 * reply and the follow-up user-info reply, so a successful login triggers a second request before
 * the screen closes. After user info arrives, the screen finishes and toActivityFuc opens the
 * activity chosen by the "toActivity" extra read in setView. Other links open password recovery or
 * the full login screen, which receives the same extra.
 */
package com.valvarex.pay4u.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvarex.pay4u.R;
import com.valvarex.pay4u.service.LoginUser;
import com.valvarex.pay4u.service.ServiceManage;
import com.valvarex.pay4u.service.URLConstants;
import com.valvarex.pay4u.utils.Constants;
import com.valvarex.pay4u.utils.HttpUtils;
import com.valvarex.pay4u.utils.MyImageView;
import com.valvarex.pay4u.utils.PreferencesUtils;
import com.valvarex.pay4u.view.MyProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginSecondActivity extends Activity implements
		View.OnClickListener {
	private static String TAG = LoginSecondActivity.class.getSimpleName();

	private MyProgressDialog mProgressDialog;

	private MyImageView mHeaderImg;
	private EditText mPasswd;
	private TextView mRegeistTv;
	private TextView mFindPwdTv;
	private Button mSubmit;
	private ImageView mClearTextImg;
	private TextView mBack;
	private TextView title;
	private View mPwDivider;

	private TextView maccount;

	/**
	 * Destination code from the "toActivity" extra. It is -1 when the extra is absent, which
	 * matches no case in toActivityFuc, so nothing opens after login.
	 */
	private int toActivityType;
	private Context mContext;
	/**
	 * Kept in a field because the reply handler passes itself to getUserInfo, so the user-info
	 * reply arrives at the same handler. Each submit replaces it.
	 */
	private Handler handler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		// Created before the layout and reused: submit shows it again and every message the
		// handler receives cancels it.
		mProgressDialog = MyProgressDialog.show(mContext, "",
				mContext.getString(R.string.user_loging), true);

		setContentView(R.layout.activity_second_login_layout);

		initView();
		setView();
	}

	/**
	 * Fills the account name and avatar from stored preferences and reads the destination code, so
	 * it must run after initView has bound the views.
	 */
	private void setView() {
		maccount.setText(PreferencesUtils.getUserName());
		mHeaderImg.setImage(PreferencesUtils.getUserHeader());
		try {
			toActivityType = getIntent().getIntExtra("toActivity", -1);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void initView() {

		mBack = (TextView) findViewById(R.id.title_back_btn);
		mBack.setOnClickListener(this);
		title = (TextView) findViewById(R.id.ty_title_tv);
		mRegeistTv = (TextView) findViewById(R.id.tv_use_rule);
		mRegeistTv.setVisibility(View.VISIBLE);
		mRegeistTv.setOnClickListener(this);
		title.setText("登录");
		mRegeistTv.setText("切换帐号");
		mRegeistTv.setTextColor(getResources().getColor(R.color.black));

		mPasswd = (EditText) findViewById(R.id.activity_login_pw_et);
		maccount = (TextView) findViewById(R.id.user_name_tv);
		mFindPwdTv = (TextView) findViewById(R.id.activity_login_find_pw_tv);
		mClearTextImg = (ImageView) findViewById(R.id.activity_showpw_img);
		mHeaderImg = (MyImageView) findViewById(R.id.usercenter_newlayout_mymall_icon);
		mPwDivider = findViewById(R.id.pwd_llr_line);

		mSubmit = (Button) findViewById(R.id.activity_login_submit_btn);
		mSubmit.setOnClickListener(this);

		mFindPwdTv.setOnClickListener(this);
		mClearTextImg.setOnClickListener(this);
		mPasswd.setTag(Integer.valueOf(4));
		// Colours the divider under the password field red while it has focus and grey otherwise.
		mPasswd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.i(TAG, "mPasswd hasFous-->" + hasFocus);
				if (hasFocus) {
					mPwDivider.setBackgroundResource(R.color.divider_red);
				} else {
					mPwDivider.setBackgroundResource(R.color.divider_grey);
				}
			}
		});
		mPasswd.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear icon shows only while there is text; clicking it empties the field,
				// which hides the icon again.
				if (s.length() > 0) {
					mClearTextImg.setVisibility(View.VISIBLE);
				} else {
					mClearTextImg.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.activity_login_find_pw_tv: // ---------------------------------------------------->找回密码
			startActivity(new Intent(this, FindPassWordActivity.class));
			finish();
			break;
		case R.id.activity_login_submit_btn: // ---------------------------------------------------->登录
			// The account comes from the stored name shown on screen, not from user input.
			final String phoneNumber = maccount.getText().toString();
			final String password = mPasswd.getText().toString();

			mProgressDialog.show();

			try {
				handler = new Handler() {
					public void handleMessage(Message msg) {

						if (mProgressDialog != null) {
							mProgressDialog.cancel();
						}
						// Code 0 carries the login reply as a JSONObject. An error value of "1"
						// means success, and "message" then holds the user id.
						if (msg.what == 0) {
							JSONObject reply = (JSONObject) msg.obj;
							try {
								String errorCode = reply.getString("error");
								if ("1".equals(errorCode)) {
									String uid = reply.getString("message");
									LoginUser.getInstance().setLoginFlag(true);
									System.out.println("+++++++++++++++登陆成功"
											+ uid);
									// Passes this same handler, so the user-info reply comes back
									// here as MSG_USER_INFO and finishes the flow below.
									ServiceManage.getInstance().getUserInfo(
											uid, handler);
									// Stores the MD5 of the password field's current text.
									PreferencesUtils
											.saveUserPwd(ServiceManage
													.string2MD5(mPasswd
															.getText()
															.toString()));

								} else {
									// Any other error value is reported as a wrong name or
									// password, and the screen stays open.
									Toast.makeText(mContext,
											"用户名或密码错误",
											Toast.LENGTH_LONG).show();
									System.out.println("+++++++++++++++登录失败");

								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else if (msg.what == ServiceManage.MSG_USER_INFO) {
							// finish only schedules closing, so toActivityFuc can still start the
							// next screen from this activity.
							LoginSecondActivity.this.finish();
							toActivityFuc();
						} else {
							// Any other message code is treated as a network failure.
							Toast.makeText(mContext,
									Constants.ERROR_网络连接失败,
									Toast.LENGTH_LONG).show();
						}

					}
				};
				// The same hash is sent under both password keys, and the account under both id
				// keys.
				String md5passwprd = ServiceManage.string2MD5(password);
				JSONObject jsob = new JSONObject();
				jsob.put("userid", phoneNumber);
				jsob.put("lgId", phoneNumber);
				jsob.put("lgPassword", md5passwprd);
				jsob.put("password", md5passwprd);

				// The JSON body travels as the i parameter, next to fixed values for a, v and m.
				Map<String, Object> paramsMap = new HashMap<String, Object>();
				paramsMap.put("a", 1);
				paramsMap.put("v", 2);
				paramsMap.put("m", 1);
				paramsMap.put("i", jsob.toString());

				HttpUtils.getInstance().getJsonContent(handler,
						URLConstants.LOGIN_URL, paramsMap);
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		case R.id.activity_showpw_img: // ---------------------------------------------------->清除文本
			mPasswd.setText("");
			break;
		case R.id.title_back_btn:
			// Finishes first, then hides the soft keyboard using the clicked view's window token.
			this.finish();
			// 点击返回时隐藏软键盘
			InputMethodManager imm = (InputMethodManager) v.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
			break; // 切换帐号
		case R.id.tv_use_rule:
			// Switching account forwards the destination code so the full login screen can route
			// the same way.
			startActivity(new Intent(this, LoginActivity.class).putExtra(
					"toActivity", toActivityType));
			finish();

			break;
		}

	}

	/**
	 * Maps the destination code to the next activity; any other code, including -1, starts
	 * nothing.
	 */
	public void toActivityFuc() {
		switch (toActivityType) {
		case Constants.TO_HOME_ACTVITY:
			Intent intent1 = new Intent(this, UserInfoActivity.class);
			startActivity(intent1);
			break;
		case Constants.TO_DETAIL_TICKET_ACTVITY:
			startActivity(new Intent(this, ListMainActivity.class));
			break;
		case Constants.TO_USERINFO_ACTIVITY:
			startActivity(new Intent(this, CaptureActivity.class));
			break;
		}

	}

}
