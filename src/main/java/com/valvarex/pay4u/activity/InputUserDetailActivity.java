/*
 * Lets a new user add optional sex, email and address, then sends the registration request
 * together with the nickname, phone number and password that arrived in the launching Intent.
 * onCreate reads those extras and wires the views. onClick either opens a picker popup, closes the
 * screen, or builds the request JSON and hands it to HttpUtils. The reply comes back through a
 * Handler created for that request. On success it sets the login flag, asks ServiceManage for the
 * user info, and opens LoadingActivity. The two inner popup classes write their choice straight
 * into the outer activity's mSex or mAddress views.
 */
package com.valvarex.pay4u.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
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
import com.valvarex.pay4u.utils.Util;
import com.valvarex.pay4u.view.AlertSexPopupWindow;
import com.valvarex.pay4u.view.BetterPopupWindow;
import com.valvarex.pay4u.view.CityPicker;
import com.valvarex.pay4u.view.MyProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InputUserDetailActivity extends Activity implements View.OnClickListener{
	private TextView mBack,title;
	private TextView mSex,mAddress;
	private EditText mEmail;
	private Button mSubmit;
	private TextView mRegeistTv;
	private Context mContext;
	private TextView maccount;
	
	/**
	 * Filled once by getLoginInfo from the Intent extras and read only when a request is built, so
	 * they are null if the launcher omitted an extra.
	 */
	private String nickName,phoneNumber,password;
    private LayoutInflater inflater;
	/**
	 * Reassigned each time an AddressPopupWindow inflates its layout; its confirm handler reads
	 * the area name from whichever picker was created last.
	 */
	private CityPicker cityPicker;
	private MyProgressDialog mProgressDialog;
	/**
	 * Replaced with a new Handler on every submit, so each request carries its own reply callback.
	 */
	private Handler handler = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// The progress dialog object is created here and kept; the submit path calls show() on it
		// again and the reply handler cancels it.
		mProgressDialog = MyProgressDialog.show(mContext, "",
				mContext.getString(R.string.user_regeisting), true);
		 inflater = getLayoutInflater();
		setContentView(R.layout.activity_input_userinfo_layout);
		getLoginInfo();
		initView();
	}

	/**
	 * Keys are "nickName", "phone" and "mPasswd"; the password is hashed only at submit time.
	 */
	private void getLoginInfo(){
		nickName = getIntent().getStringExtra("nickName");
		phoneNumber = getIntent().getStringExtra("phone");
		password = getIntent().getStringExtra("mPasswd");
	}
	
	private void initView(){
		mBack = (TextView) findViewById(R.id.title_back_btn);
		mBack.setOnClickListener(this);
		title = (TextView) findViewById(R.id.ty_title_tv);
		mRegeistTv = (TextView) findViewById(R.id.tv_use_rule) ;
		// The tv_use_rule view is reused as a "skip" action: it is made visible, and onClick
		// routes it through the same case as the submit button.
		mRegeistTv.setVisibility(View.VISIBLE);
		mRegeistTv.setOnClickListener(this);
		title.setText("填写个人信息");
		mRegeistTv.setText("跳过");
		mRegeistTv.setTextColor(getResources().getColor(R.color.black));
		
		maccount = (TextView) findViewById(R.id.account_number);
		
		mSubmit = (Button) findViewById(R.id.activity_login_submit_btn);
		
		mSex = (TextView) findViewById(R.id.activity_inuserinfo_sex_et);
		mAddress = (TextView) findViewById(R.id.activity_inuserinfo_address_et);
		mEmail = (EditText) findViewById(R.id.activity_inuserinfo_email_et);
		// Only the sex field gets the focus listener, so only its parent row toggles selected
		// state with focus.
		OnForceListener listener = new OnForceListener();
		mSex.setOnFocusChangeListener(listener);
		
		
		mSex.setOnClickListener(this);
		mAddress.setOnClickListener(this);
		mSubmit.setOnClickListener(this);
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
	case R.id.activity_inuserinfo_sex_et:
		// The keyboard is hidden before the sex popup opens so it does not stay over the popup.
		Util.hideInput(mSex);
		AlertSexPopupWindow mAlertSexPopupWindow =new AlertSexPopupWindow(this);
		mAlertSexPopupWindow.showPopupWindow();
		break;
	case R.id.activity_inuserinfo_address_et:
		// The popup is anchored to mAddress with zero offsets; confirming it writes the picked
		// area name back into mAddress.
		new AddressPopupWindow(mAddress)
				.showResetPwdDropDown(0, 0);
		Util.hideInput(mAddress);
		break;
	case R.id.activity_login_submit_btn:
	// Falls through from submit, so "skip" still sends a registration, just without the optional
	// fields the user left blank.
	case R.id.tv_use_rule:
		//提交到平台
		mProgressDialog.show();
		try {
			// handleMessage runs on the thread that created this Handler (the UI thread here), so
			// it can touch views and show toasts. A what of 0 is treated as a reply whose obj is a
			// JSONObject.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (mProgressDialog != null) {
						mProgressDialog.cancel();
					}
					if (msg.what == 0) {

						JSONObject reply = (JSONObject) msg.obj;
						try {
							String errorCode = reply.getString("error");
							// An "error" value of "1" is the success case, and "message" then
							// holds the new user's uid.
							if ("1".equals(errorCode)){
								String uid = reply.getString("message");
								System.out.println("+++++++++++++++注册成功"+uid);
								LoginUser.getInstance().setLoginFlag(true);
								ServiceManage.getInstance().getUserInfo(uid,null);
								
								Intent intent =new Intent(InputUserDetailActivity.this,LoadingActivity.class);
								// With FLAG_ACTIVITY_CLEAR_TOP, any activities above an existing
								// LoadingActivity in the task are finished.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								Toast.makeText(mContext, "恭喜您，注册成功", Toast.LENGTH_LONG).show();
							}else if (msg.what == ServiceManage.MSG_USER_INFO){
								System.out.println("+++++++++++++++更新图片"+PreferencesUtils.getUserHeader());
							}else{
								Toast.makeText(mContext, "注册失败", Toast.LENGTH_LONG).show();
								System.out.println("+++++++++++++++注册失败");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						

					} else {
						// Any non-zero what is reported as a network failure.
						Toast.makeText(mContext, Constants.ERROR_网络连接失败,
								Toast.LENGTH_LONG).show();
					}
				}
			};
			// The same hash is sent under both password keys, just as the phone number is sent
			// under both lgId and username below.
			String md5passwprd = ServiceManage.string2MD5(password);
		
			JSONObject jsob = new JSONObject();
			jsob.put("lgId", phoneNumber);
			jsob.put("username", phoneNumber);
			jsob.put("usernick", nickName);
			jsob.put("lgPassword", md5passwprd);
			jsob.put("password", md5passwprd);
			// The avatar URL is sent only when LoginUser already holds one.
			if (LoginUser.getInstance().getHeadUrl() != null){
				jsob.put("userimg", LoginUser.getInstance().getHeadUrl());
			}
			// The displayed text maps to a code: "男" gives "1", "女" gives "2", and "保密" gives "0".
			// Any other non-empty text leaves the sex key out entirely.
			if (!TextUtils.isEmpty(mSex.getText().toString())) {
				if (mSex.getText().toString().equalsIgnoreCase("女")) {
					jsob.put("sex", "2");
				}else if(mSex.getText().toString().equalsIgnoreCase("男")){
					jsob.put("sex", "1");
				}else if(mSex.getText().toString().equalsIgnoreCase("保密")){
					jsob.put("sex", "0");
				}
			}
			// Email and address are sent as typed, only when non-empty and without format checks.
			if (!TextUtils.isEmpty(mEmail.getText().toString())) {
				jsob.put("email", mEmail.getText().toString());
			}
			if (!TextUtils.isEmpty(mAddress.getText().toString())) {
				jsob.put("address", mAddress.getText().toString());
			}
			// The outer parameters are the fixed values a=1, v=2, m=2, with the whole JSON body
			// serialized as a string under i.
			Map<String, Object> paramsMap = new HashMap<String, Object>();
			paramsMap.put("a",1);
			paramsMap.put("v",2);
			paramsMap.put("m",2);
			paramsMap.put("i",jsob.toString());
			
			HttpUtils.getInstance().getJsonContent(handler, URLConstants.RESGISTER_URL,
					paramsMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		break;
	case R.id.title_back_btn:
		// The keyboard is hidden only if the input method reports itself active, using the clicked
		// view's window token.
		finish();
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm.isActive()){//如果开启
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		break;
		default:
			break;
		}
	}
	
	/**
	 * Uses the activity's inflater field, so it relies on onCreate having set that field before
	 * the popup is created.
	 */
	public class AddressPopupWindow extends BetterPopupWindow implements View.OnClickListener {
		
		public AddressPopupWindow(View anchor) {
			super(anchor);
		
		}

		@Override
		protected void onCreate() {
			// inflate layout
			
			View view = inflater.inflate(R.layout.popup_address_menu, null);
			
			// init basic info view
			cityPicker = (CityPicker) view.findViewById(R.id.citypicker);
			
			Button sureButton = (Button) view.findViewById(R.id.sure);
			Button cancleButton = (Button) view.findViewById(R.id.cancel);
			
			sureButton.setOnClickListener(this);
			// Tags tell the two buttons apart in the shared onClick: 0 means confirm and 1 means
			// cancel. They are parsed back from the tag's string form.
			sureButton.setTag(0);
			cancleButton.setOnClickListener(this);
			cancleButton.setTag(1);
			
			setContentView(view);
		}

		@Override
		public void onClick(View v) {
			if (v instanceof Button) {
				Button b = (Button) v;
				int tag = Integer.parseInt(b.getTag().toString().trim());

				if (tag == 0) {
					// 确定
					mAddress.setText(cityPicker.getAreaName());
					dismiss();
				} else if (tag == 1) {
					// 取消
					dismiss();
				}
			}
		}
		
	}
	
	
	/**
	 * Builds its menu in code instead of from the layout content: three buttons tagged 0 (male), 1
	 * (female) and 2 (cancel), each dismissing the popup.
	 */
	public class CategoryPopupWindow extends BetterPopupWindow implements View.OnClickListener {
		
		public CategoryPopupWindow(View anchor) {
			super(anchor);
		
		}

		@Override
		protected void onCreate() {
			// inflate layout
			LayoutInflater inflater = (LayoutInflater) this.anchor.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup root = (ViewGroup) inflater.inflate(R.layout.popup_sub_menu, null);
			// Removes whatever popup_sub_menu contains so that only the three buttons added below
			// appear, on that layout's root and background.
			root.removeAllViews();
			LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// setMargins takes pixels, so each button gets 20 px on every side regardless of
			// screen density.
			btnParams.setMargins(20, 20, 20, 20);

			Button btnMale = new Button(this.anchor.getContext());
			btnMale.setText("男");
			btnMale.setGravity(Gravity.CENTER);
			btnMale.setTextSize(12.5f);
			btnMale.setTextColor(getResources().getColor(R.color.black));
			btnMale.setTag(0);
			btnMale.setBackgroundResource(R.drawable.btn_reset_pwd_bg);
			btnMale.setOnClickListener(this);

			Button btnFemale = new Button(this.anchor.getContext());
			btnFemale.setText("女");
			btnFemale.setTextColor(getResources().getColor(R.color.black));
			btnFemale.setGravity(Gravity.CENTER);
			btnFemale.setTextSize(12.5f);
			btnFemale.setTag(1);
			btnFemale.setBackgroundResource(R.drawable.btn_reset_pwd_bg);
			btnFemale.setOnClickListener(this);

			Button btnCancle = new Button(this.anchor.getContext());
			btnCancle.setText("取消");
			btnCancle.setTextColor(getResources().getColor(R.color.black));
			btnCancle.setGravity(Gravity.CENTER);
			btnCancle.setTextSize(12.5f);
			btnCancle.setTag(2);
			btnCancle.setBackgroundResource(R.drawable.btn_reset_pwd_bg);
			btnCancle.setOnClickListener(this);

			root.setBackgroundResource(R.drawable.bg_reset_password);
			root.addView(btnMale, btnParams);
			root.addView(btnFemale, btnParams);
			root.addView(btnCancle, btnParams);
			setContentView(root);
		}

		@Override
		public void onClick(View v) {
			if (v instanceof Button) {
				Button b = (Button) v;
				// For example, a tap on btnFemale yields tag 1, which writes "女" into mSex and
				// closes the popup.
				int tag = Integer.parseInt(b.getTag().toString().trim());

				if (tag == 0) {
					mSex.setText("男");
					
					dismiss();

				} else if (tag == 1) {
					mSex.setText("女");
					dismiss();
				} else if (tag == 2) {
					// 取消
					dismiss();
				}
			}
		}
		
	}
	/**
	 * Public, so other classes holding this activity can set the sex text that the submit path
	 * later maps to a code.
	 */
	public void setSex(String sex){
		mSex.setText(sex);
	}
	
	/**
	 * Reads the current mSex text rather than the argument and returns "1", "2", "0", or "" for
	 * anything else, matching the mapping used when submitting.
	 */
	public String getSexNum(String sex){
		return mSex.getText().toString().equalsIgnoreCase("男")?"1":mSex.getText().toString().equalsIgnoreCase("女")?"2":mSex.getText().toString().equalsIgnoreCase("保密")?"0": "";
	}
	/**
	 * Mirrors focus onto the parent view's selected state so a selector on the row can react to
	 * focus.
	 */
	class OnForceListener implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			if (hasFocus) {
				((View) v.getParent()).setSelected(true);
			} else{
			    ((View) v.getParent()).setSelected(false);
			}
		}

	}
	
}
