/*
 * Lets the user log in with a phone number and password, then opens the screen chosen by the
 * toActivity extra. On submit, the password is hashed with ServiceManage.string2MD5 and sent to
 * the login URL. A handler created at that moment receives the reply, saves the name and hash for
 * later silent logins, and requests user info with itself. When that reply arrives, the activity
 * finishes and toActivityFuc starts the destination. Other controls clear the phone field, toggle
 * password visibility, open registration or password recovery, and go back.
 */
package com.valvarex.pay4u.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvarex.pay4u.R;
import com.valvarex.pay4u.service.LoginUser;
import com.valvarex.pay4u.service.ServiceManage;
import com.valvarex.pay4u.service.URLConstants;
import com.valvarex.pay4u.utils.Constants;
import com.valvarex.pay4u.utils.HttpUtils;
import com.valvarex.pay4u.utils.PreferencesUtils;
import com.valvarex.pay4u.view.MyProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {
	private static String TAG = "LoginActivity";
	private Context mContext;
	private EditText mPhone;
	private EditText mPasswd;
	private ImageView mClearTextImg;
	private ImageView mShowPwImg;
	private TextView mFindPwdTv;
	private Button mSubmit;
	private View mPhoneDivider;
	private View mPwDivider;
	private LinearLayout mShowPwLL;
	/**
	 * Created and shown in onCreate before the layout is set; each submit shows it again, and any
	 * handler message cancels it.
	 */
	private MyProgressDialog mProgressDialog;
	private TextView mBack;
	private TextView mRegeistTv, maccount, title;
	/**
	 * Destination code read from the toActivity extra; -1 when absent, which toActivityFuc leaves
	 * unmatched.
	 */
	private int toActivityType;;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mProgressDialog = MyProgressDialog.show(mContext, "", mContext.getString(R.string.user_loging), true);
		setContentView(R.layout.activity_login_layout);
		initView();
	}

	private void initView() {
		mBack = (TextView) this.findViewById(R.id.title_back_btn);
		mBack.setOnClickListener(this);
		title = (TextView) this.findViewById(R.id.ty_title_tv);
		// 注册布局显示
		mRegeistTv = (TextView) this.findViewById(R.id.tv_use_rule);
		mRegeistTv.setVisibility(View.VISIBLE);
		mRegeistTv.setOnClickListener(this);
		// 修改标题，按钮样式
		title.setText("用户登录");
		mRegeistTv.setText("注册");
		mRegeistTv.setTextColor(getResources().getColor(R.color.black));

		// 登陆逻辑
		maccount = (TextView) this.findViewById(R.id.account_number);
		mSubmit = (Button) this.findViewById(R.id.activity_login_submit_btn);
		mPhone = (EditText) this.findViewById(R.id.activity_login_phone_et);
		mPasswd = (EditText) this.findViewById(R.id.activity_login_pw_et);
		mFindPwdTv = (TextView) this.findViewById(R.id.activity_login_find_pw_tv);
		mPhoneDivider = this.findViewById(R.id.phone_llr_line);
		mPwDivider = this.findViewById(R.id.pwd_llr_line);
		mClearTextImg = (ImageView) this.findViewById(R.id.activity_clear_text_tv);

		mShowPwImg = (ImageView) this.findViewById(R.id.activity_showpw_img);
		mShowPwLL = (LinearLayout) this.findViewById(R.id.activity_showpw_ll);
		mClearTextImg.setOnClickListener(this);
		mShowPwLL.setOnClickListener(this);
		mSubmit.setOnClickListener(this);
		mFindPwdTv.setOnClickListener(this);
		// 标记密码是否隐藏：4 为隐藏，0 为显示
		mPasswd.setTag(Integer.valueOf(4));

		// Shows the clear button only while the phone field holds text.
		mPhone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					mClearTextImg.setVisibility(View.VISIBLE);
				} else {
					mClearTextImg.setVisibility(View.GONE);
				}
			}
		});

		// Whichever field gains focus gets the red divider and the other turns grey; nothing
		// changes on focus loss.
		mPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.i(TAG, "mPhone hasFous-->" + hasFocus);
				if (hasFocus) {
					mPhoneDivider.setBackgroundResource(R.color.divider_red);
					mPwDivider.setBackgroundResource(R.color.divider_grey);
				}
			}
		});

		mPasswd.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.i(TAG, "mPasswd hasFous-->" + hasFocus);
				if (hasFocus) {
					mPhoneDivider.setBackgroundResource(R.color.divider_grey);
					mPwDivider.setBackgroundResource(R.color.divider_red);
				}
			}
		});
		try {
			// getIntExtra returns -1 when the extra is missing, so a plain launch starts no screen
			// after login.
			toActivityType = getIntent().getIntExtra("toActivity", -1);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.tv_use_rule) {
			startActivity(new Intent(this, RegeistActivity.class));

		} else if (viewId == R.id.activity_login_find_pw_tv) {
			// Finishing first keeps this login screen off the back stack once the recovery screen
			// opens.
			this.finish();
			startActivity(new Intent(this, FindPassWordActivity.class));

		} else if (viewId == R.id.activity_login_submit_btn) {
			// The fields are not validated here; empty values are sent as they are.
			String phoneNumber = mPhone.getText().toString();
			String password = mPasswd.getText().toString();

			mProgressDialog.show();
			try {
				// A new handler replaces the field on every submit. Inside it, handler names that
				// field, so the user-info request is answered by the newest handler.
				handler = new Handler() {
					public void handleMessage(android.os.Message msg) {
						if (mProgressDialog != null) {
							// Cancelled for every message, so the user-info request runs with no
							// spinner.
							mProgressDialog.cancel();
						}

						if (msg.what == 0) {
							JSONObject reply = (JSONObject) msg.obj;
							try {
								String errorCode = reply.getString("error");
								// "1" means success with the user id in message; any other value
								// shows the wrong-credentials toast.
								if ("1".equals(errorCode)) {
									String uid = reply.getString("message");
									LoginUser.getInstance().setLoginFlag(true);
									System.out.println("+++++++++++++++登陆成功" + uid);
									// 保存用户名和密码
									PreferencesUtils.saveUserName(mPhone.getText().toString());
									PreferencesUtils.saveUserPwd(ServiceManage
											.string2MD5(mPasswd.getText().toString()));

									ServiceManage.getInstance().getUserInfo(uid, handler);
								} else {
									Toast.makeText(mContext, "用户名或密码错误", Toast.LENGTH_LONG).show();
									System.out.println("+++++++++++++++登录失败");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else if (msg.what == ServiceManage.MSG_USER_INFO) {

							// finish comes before toActivityFuc; startActivity still works from a
							// finishing activity, so the destination replaces this screen.
							finish();
							toActivityFuc();
						} else {
							// Any other what value is treated as a network failure.
							Toast.makeText(mContext, Constants.ERROR_网络连接失败, Toast.LENGTH_LONG).show();
						}
					};

				};
				// Only the hash leaves the device, under both password keys, matching the body
				// LoadingActivity builds.
				String md5passwprd = ServiceManage.string2MD5(password);
				JSONObject jsob = new JSONObject();
				jsob.put("userid", phoneNumber);
				jsob.put("lgId", phoneNumber);
				jsob.put("lgPassword", md5passwprd);
				jsob.put("password", md5passwprd);

				Map<String, Object> paramsMap = new HashMap<String, Object>();
				paramsMap.put("a", 1);
				paramsMap.put("v", 2);
				paramsMap.put("m", 1);
				paramsMap.put("i", jsob.toString());

				HttpUtils.getInstance().getJsonContent(handler, URLConstants.LOGIN_URL, paramsMap);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (viewId == R.id.activity_clear_text_tv) {
			mPhone.setText("");
		} else if (viewId == R.id.activity_showpw_ll) {
			// The tag holds an Integer, and equals(4) boxes 4 to Integer, so this compares by
			// value: 4 means hidden, 0 means shown.
			if (mPasswd.getTag().equals(4)) {
				mPasswd.setTag(Integer.valueOf(0));
				mShowPwImg.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.showpwd_on));
				mPasswd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				Editable text = mPasswd.getText();
				// After the input type changes, the selection is set to the end so typing
				// continues after the last character.
				Selection.setSelection(text, text.length());
			} else {
				mShowPwImg.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.showpwd_off));
				mPasswd.setTag(Integer.valueOf(4));
				mPasswd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
				Editable text = mPasswd.getText();
				Selection.setSelection(text, text.length());
			}
		} else if (viewId == R.id.title_back_btn) {
			// The keyboard is hidden after finish, using the clicked view's window token.
			this.finish();
			// 隐藏输入法
			InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Null until the first submit builds it in onClick.
	 */
	private Handler handler = null;

	/**
	 * 登陆成功后跳转的逻辑
	 */
	public void toActivityFuc() {
		// Maps the login destination to a screen. TO_HOME_ACTVITY opens UserInfoActivity and
		// TO_USERINFO_ACTIVITY opens CaptureActivity. -1 or any unknown code starts nothing, so
		// the handler's finish alone returns the user to the previous screen.
		switch (toActivityType) {
		case Constants.TO_HOME_ACTVITY: {
			startActivity(new Intent(this, UserInfoActivity.class));
			break;
		}
		case Constants.TO_DETAIL_TICKET_ACTVITY: {
			startActivity(new Intent(this, ListMainActivity.class));
			break;
		}
		case Constants.TO_USERINFO_ACTIVITY: {
			startActivity(new Intent(this, CaptureActivity.class));
			break;
		}
		default:
			break;
		}
	}
}
