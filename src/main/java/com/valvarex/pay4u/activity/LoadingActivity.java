/*
 * Serves as the launch screen. It configures the shared image loader and stores the screen size in
 * UIManager. When a user name and a stored password hash are both saved, it sends a login in the
 * background whose reply arrives on the handler. A successful reply triggers a user-info request
 * through the same handler, and only that second reply marks the user logged in and loads the
 * header image. The four buttons open the target screen when logged in; otherwise they open one of
 * two login screens, mostly with a toActivity code. A guide pager covers the screen on first
 * launch until a page is clicked.
 */
package com.valvarex.pay4u.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.valvarex.pay4u.R;
import com.valvarex.pay4u.adapter.NewGuideAdapter;
import com.valvarex.pay4u.service.LoginUser;
import com.valvarex.pay4u.service.ServiceManage;
import com.valvarex.pay4u.service.URLConstants;
import com.valvarex.pay4u.utils.Constants;
import com.valvarex.pay4u.utils.HttpUtils;
import com.valvarex.pay4u.utils.MyImageView;
import com.valvarex.pay4u.utils.PreferencesUtils;
import com.valvarex.pay4u.utils.UIManager;
import com.valvarex.pay4u.utils.ViewUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadingActivity extends Activity implements View.OnClickListener, NewGuideAdapter.OnPageClickListener {
	private MyImageView mIconHeader;
	private ImageView mPay4uImg;
	private ImageView mWalletImg;
	private ImageView mScanImg;
	/**
	 * Set only when the first-launch guide is inflated in initView; it stays null on later
	 * launches.
	 */
	private ViewPager mGuideViewPager; //引导页
	private MyImageView mLoadImage;
	private TextView mLogoTv;
	private TextView mScanText;
	private RelativeLayout mUpRl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: initVar stores the screen width that initView uses to size the logo, and
		// gives LoginUser its context before slientLogin runs.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loadding_main);
		initVar();
		initView();
		slientLogin();
	}

	private void initVar() {
		// Weak references let cached bitmaps be reclaimed under memory pressure, and cached images
		// are loaded on a fixed pool of three threads. ImageLoader is a singleton, so this
		// configuration applies to every later use in the app.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.memoryCache(new WeakMemoryCache()).taskExecutorForCachedImages(Executors.newFixedThreadPool(3))
				.build();
		ImageLoader.getInstance().init(config);
		// Passing the application context means the singleton holds no reference to this activity.
		LoginUser.getInstance().setBaseContext(getApplicationContext());
		// 获取设备分辨率
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		// Raw pixel sizes and density go into the UIManager singleton; initView halves the stored
		// width below.
		UIManager.getInstance().setHeight(dm.heightPixels);
		UIManager.getInstance().setWidth(dm.widthPixels);
		UIManager.getInstance().setDensity(dm.densityDpi);
		
	}

	/**
	 * 判断用户名和密码 进行静默登陆
	 */
	private void slientLogin() {
		// Silent login needs both values; with either one empty nothing is sent and the user stays
		// logged out.
		if (TextUtils.isEmpty(PreferencesUtils.getUserName()) || TextUtils.isEmpty(PreferencesUtils.getUserPwd())) {
			return;
		}
		String phoneNumber = PreferencesUtils.getUserName();
		// Despite the MD5 name, this is whatever LoginActivity saved, namely the string2MD5 hash
		// of the typed password, so it is sent without hashing again.
		String passwordMd5 = PreferencesUtils.getUserPwd();

		try {
			JSONObject jsob = new JSONObject();
			// The same id and hash go under two key pairs each, the same body LoginActivity builds
			// for a manual login.
			jsob.put("userid", phoneNumber);
			jsob.put("lgId", phoneNumber);
			jsob.put("lgPassword", passwordMd5);
			jsob.put("password", passwordMd5);
			Map<String, Object> paramsMap = new HashMap<String, Object>();
			paramsMap.put("a", 1);
			paramsMap.put("v", 2);
			paramsMap.put("m", 1);
			// The JSON body travels as the string value of parameter i, and the reply is handled
			// by the handler field below.
			paramsMap.put("i", jsob.toString());
			HttpUtils.getInstance().getJsonContent(handler, URLConstants.LOGIN_URL, paramsMap);
		} catch (Exception e) {
			// Any failure is only logged; the screen keeps working without a session.
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	private void initView() {
		mPay4uImg = (ImageView) this.findViewById(R.id.activity_loading_pay4u_img);
		mScanImg = (ImageView) this.findViewById(R.id.activity_loading_scan_img);
		mWalletImg = (ImageView) this.findViewById(R.id.activity_loading_wallet_img);
		mIconHeader = (MyImageView) this.findViewById(R.id.title_logo);
		mLogoTv = (TextView) this.findViewById(R.id.title_back_btn);
		mScanText = (TextView) this.findViewById(R.id.activity_loading_scan_tv);
		mUpRl = (RelativeLayout) this.findViewById(R.id.activity_loading_rl);
		ImageView mImg = (ImageView) this.findViewById(R.id.activity_loading_img);
		// Passes the 340 by 190 figures and half the screen width to ViewUtils, e.g. 540 on a
		// 1080-pixel-wide screen, so initVar must already have run.
		ViewUtils.scaleViewByWidth(mImg, 340, 190, UIManager.getInstance().getWidth() / 2);
		mImg.setImageResource(R.drawable.loadding_logo);
		mPay4uImg.setOnClickListener(this);
		mScanImg.setOnClickListener(this);
		mIconHeader.setOnClickListener(this);
		mWalletImg.setOnClickListener(this);
		// 设置一键扫描中扫描开头字体颜色
		SpannableString ss = new SpannableString("一键扫码 轻松支付");
		ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
		// Start 2 and end 4, end exclusive, colour the third and fourth characters, 扫码, red.
		ss.setSpan(span, 2, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mScanText.setText(ss);

		mIconHeader.setVisibility(View.VISIBLE);
		mIconHeader.setImageDrawable(getResources().getDrawable(R.drawable.icon_header_white));

		Log.i("adge", "PreferencesUtils.isFirstLogin()" + PreferencesUtils.isFirstLogin());
		// The stub is inflated only on first launch, so the guide layout costs nothing afterwards.
		if (PreferencesUtils.isFirstLogin()) {

			ViewStub guideViewStub = (ViewStub) findViewById(R.id.guide_container);
			View guideContainer = guideViewStub.inflate();
			mGuideViewPager = (ViewPager) guideContainer.findViewById(R.id.viewpager);
			// This activity is passed as the page-click listener, so a click on any guide page
			// reaches onClick(int, View) at the bottom.
			NewGuideAdapter mNewAdapter = new NewGuideAdapter(this, this);
			mGuideViewPager.setAdapter(mNewAdapter);

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The remote avatar shows only when logged in with a user model whose image URL is
		// non-empty. Every other case falls back to the white default icon, e.g. while the silent
		// login is still pending.
		if (LoginUser.getInstance().getLoginFlag() && LoginUser.getInstance().getUserModel() != null
				&& (!TextUtils.isEmpty(LoginUser.getInstance().getUserModel().getUserimg()))) {
			mIconHeader.setImage(LoginUser.getInstance().getUserModel().getUserimg());
		} else {
			mIconHeader.setImageDrawable(getResources().getDrawable(R.drawable.icon_header_white));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		// Each button follows one pattern: logged in goes straight to the target; otherwise a
		// saved user name picks LoginSecondActivity and none picks LoginActivity.
		switch (v.getId()) {
		case R.id.activity_loading_pay4u_img:// 支付
			if (LoginUser.getInstance().getLoginFlag()) {
				startActivity(new Intent(this, ListMainActivity.class));
			} else {
				if (!TextUtils.isEmpty(PreferencesUtils.getUserName())) {
					// Unlike the other buttons, this one attaches no toActivity extra.
					startActivity(new Intent(this, LoginSecondActivity.class));
				} else {
					startActivity(new Intent(this, LoginActivity.class));
				}
			}
			break;
		case R.id.title_logo:// 个人设置
			if (LoginUser.getInstance().getLoginFlag()) {
				startActivity(new Intent(this, UserInfoActivity.class));
			} else {
				if (!TextUtils.isEmpty(PreferencesUtils.getUserName())) {
					startActivity(new Intent(this, LoginSecondActivity.class)
							.putExtra("toActivity", Constants.TO_HOME_ACTVITY));
				} else {
					startActivity(
							new Intent(this, LoginActivity.class).putExtra("toActivity", Constants.TO_HOME_ACTVITY));
				}
			}
			break;
		case R.id.activity_loading_wallet_img:// 钱包
			if (LoginUser.getInstance().getLoginFlag()) {
				startActivity(new Intent(this, ListMainActivity.class));
			} else {
				if (!TextUtils.isEmpty(PreferencesUtils.getUserName())) {
					// LoginActivity maps this code to ListMainActivity, the same screen the
					// logged-in branch opens.
					startActivity(new Intent(this, LoginSecondActivity.class)
							.putExtra("toActivity", Constants.TO_DETAIL_TICKET_ACTVITY));
				} else {
					startActivity(new Intent(this, LoginActivity.class)
							.putExtra("toActivity", Constants.TO_DETAIL_TICKET_ACTVITY));
				}
			}
			break;
		case R.id.activity_loading_scan_img:// 扫描
			if (LoginUser.getInstance().getLoginFlag()) {
				startActivity(new Intent(this, CaptureActivity.class));
			} else {
				if (!TextUtils.isEmpty(PreferencesUtils.getUserName())) {
					// LoginActivity maps this code to CaptureActivity, the same screen the
					// logged-in branch opens.
					startActivity(new Intent(this, LoginSecondActivity.class)
							.putExtra("toActivity", Constants.TO_USERINFO_ACTIVITY));
				} else {
					startActivity(new Intent(this, LoginActivity.class)
							.putExtra("toActivity", Constants.TO_USERINFO_ACTIVITY));
				}

			}
			break;
		}
	}

	/**
	 * Handles both stages of the silent login: what 0 carries the login reply as a JSONObject, and
	 * ServiceManage.MSG_USER_INFO marks the user-info reply. It is built during construction on
	 * the main thread, so handleMessage runs there and may touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			if (msg.what == 0) {
				JSONObject reply = (JSONObject) msg.obj;
				try {
					String errorCode = reply.getString("error");
					// An error value of "1" means success, with the user id in message. A missing
					// key throws JSONException, which is only logged.
					if ("1".equals(errorCode)) {
						String uid = reply.getString("message");
						System.out.println("+++++++++++++++静默登陆成功" + uid);

						// Passing this same handler makes the user-info reply come back to the
						// else-if branch below.
						ServiceManage.getInstance().getUserInfo(uid, handler);
					} else {
						System.out.println("+++++++++++++++静默登录失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (msg.what == ServiceManage.MSG_USER_INFO) {
				// The login flag becomes true only here, after user info arrives, not when the
				// login reply succeeds.
				LoginUser.getInstance().setLoginFlag(true);
				System.out.println("+++++++++++++++更新图片" + PreferencesUtils.getUserHeader());
				// The avatar URL is read from preferences here, while onResume reads it from
				// LoginUser's user model.
				mIconHeader.setImage(PreferencesUtils.getUserHeader());
				mIconHeader.invalidate();
			}

		};
	};

	/**
	 * 让引导页消失。
	 */
	@Override
	public void onClick(int position, View view) {
		// Only the guide adapter calls this, so the pager exists. Saving false stops the guide
		// from being inflated on later launches.
		mGuideViewPager.setVisibility(View.GONE);
		PreferencesUtils.saveIsFirstLogin(false);

	}
}
