/*
 * Shows an activity page for a scanned URL passed as the "result" intent extra, once it starts
 * with URLConstants.QR_CHECK_URL and contains an activeId parameter. onCreate pulls out activeId,
 * appends the logged-in user id and activeId as URL-encoded JSON, and loads the result into a
 * WebView with JavaScript on. When a page on the same host as QR_CHECK_URL finishes loading, the
 * WebViewClient sends MSG_LOAD_SCRIPT_FUC to handler, which passes the user's mobile, user id and
 * Base64 profile to the page through javascript: calls. A navigation to onSuccessHtml.action opens
 * InfoMainActivity with the stored activeId.
 */
package com.valvarex.pay4u.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.valvarex.pay4u.R;
import com.valvarex.pay4u.service.LoginUser;
import com.valvarex.pay4u.service.ServiceManage;
import com.valvarex.pay4u.service.URLConstants;
import com.valvarex.pay4u.utils.Base64Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WebInfoActivity extends Activity implements View.OnClickListener {
	private String TAG = WebInfoActivity.class.getSimpleName();
	private WebView mWebView;
	private TextView mTitle;
	private TextView mBack;
	// 二维码扫描识别回来的url
	private String mUrl;
	/**
	 * Set in onCreate from the scanned URL and read later by the WebViewClient when it opens
	 * InfoMainActivity; stays null if the URL fails the checks.
	 */
	private String activeId;
	private String newActiveId;
	/**
	 * Message code that onPageFinished sends and handler matches to inject the user data scripts.
	 */
	private static int MSG_LOAD_SCRIPT_FUC = 1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_info);

		mUrl = getIntent().getExtras().getString("result");

		mWebView = (WebView) findViewById(R.id.webview);
		mTitle = (TextView) findViewById(R.id.ty_title_tv);
		mBack = (TextView) findViewById(R.id.title_back_btn);
		mBack.setOnClickListener(this);
		mTitle.setText("活动详情");

		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// indexOf > 0 needs the marker after the first character, which any full URL
				// gives; the super call still makes the WebView load the URL itself.
				if (url.indexOf("onSuccessHtml.action") > 0) {

					Log.i("qing", "sh5ouldOverrideUrlLoading..." + url);
					Intent intent = new Intent(getApplication(),
							InfoMainActivity.class);
					intent.putExtra("activeId", activeId);
					intent.putExtra("initType", 2);
					startActivity(intent);

				}
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Restricting injection to the QR_CHECK_URL host keeps the user's mobile and id
				// away from pages on other hosts.
				if (isQrCheckHost(url)) {
					handler.sendEmptyMessage(MSG_LOAD_SCRIPT_FUC); // 加载完网页进行调用JS注入方法。
				}
			}
		});

		// 设置启动flash插件
		WebSettings setting = mWebView.getSettings();
		setting.setPluginState(WebSettings.PluginState.ON);
		setting.setJavaScriptEnabled(true);

		// 解决乱码
		setting.setDefaultTextEncodingName("utf-8");
		// 去除白色背景
		mWebView.setBackgroundColor(0);
		mWebView.setBackgroundResource(android.R.color.white);

		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("result")) {
			mUrl = getIntent().getExtras().getString("result");
			Log.d(TAG, mUrl);
		}
		String url = mUrl;
		// The prefix check runs first, so activeId= always sits after index 0 when the second test
		// passes.
		if (mUrl.startsWith(URLConstants.QR_CHECK_URL) && mUrl.indexOf("activeId=") > 0) {
			int activeIdIndex = mUrl.indexOf("activeId=");
			// 9 is the length of "activeId=". For "...?activeId=42&x=1" the rest is "42&x=1", and
			// splitting on & gives "42" as activeId.
			String afterActiveId = mUrl.substring(activeIdIndex + 9, mUrl.length());
			final String[] parmArr = afterActiveId.split("&");
			if (parmArr != null && parmArr.length > 0) {
				activeId = parmArr[0];
				// Reads the user id from the LoginUser singleton, so a user model must already be
				// set there.
				String uid = LoginUser.getInstance().getUserModel()
						.getUserid();
				JSONObject requestJson = new JSONObject();
				try {
					requestJson.put("userId", uid);
					requestJson.put("activeId", activeId);
				} catch (JSONException e) {
					System.out
							.println("+++++++++++++++++++++++++++++++++    error :"
									+ e);
					e.printStackTrace();
				}
				String iString = requestJson.toString();

				// 需要UrlEncode
				try {
					// Encoding turns the JSON braces, quotes and colons into percent escapes, so
					// the whole object travels as the single i value.
					iString = URLEncoder.encode(iString, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// For user "u1" and activeId "42", this appends &v=1&a=app&m=1&i= and then the
				// encoded {"userId":"u1","activeId":"42"}.
				String newparmStr = new StringBuffer("&v=1&a=app&m=1&i=")
						.append(iString).toString();
				mUrl = mUrl + newparmStr;
				System.out.println("++++++++++++++++++++++++++++加载百度信息-->"
						+ mUrl);
				mWebView.loadUrl(mUrl);
			} else {

				Toast.makeText(WebInfoActivity.this, "参数获取异常", Toast.LENGTH_LONG).show();
			}
		} else {

			Toast.makeText(this, "请确认扫描二维码是否正确", Toast.LENGTH_LONG).show();

		}

	}

	/**
	 * Compares only host names, ignoring case; false for a null URL or when QR_CHECK_URL has no
	 * host.
	 */
	private boolean isQrCheckHost(String url) {
		if (url == null) {
			return false;
		}
		String baseHost = Uri.parse(URLConstants.QR_CHECK_URL).getHost();
		return baseHost != null && baseHost.equalsIgnoreCase(Uri.parse(url).getHost());
	}

	private boolean check() {// 检测flash是否安装
		List<PackageInfo> packages = this.getPackageManager()
				.getInstalledPackages(PackageManager.GET_SERVICES);
		for (PackageInfo packageInfo : packages) {
			if ("com.adobe.flashplayer".equals(packageInfo.packageName)) {
				return true;
			}
		}
		return false;
	}

	@SuppressLint("JavascriptInterface")
	private void install() {
		mWebView.addJavascriptInterface(new AndroidBridge(), "android");
		mWebView.loadUrl("file:///android_asset/go_market.html");// 通过js来跳转
	}

	/**
	 * Object handed to the page under the name "android" by install; goMarket posts to handler so
	 * the market intent starts from the handler's thread.
	 */
	private class AndroidBridge {
		@SuppressWarnings("unused")
		public void goMarket() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Intent installIntent = new Intent(Intent.ACTION_VIEW);
					String url = "market://details?id=com.adobe.flashplayer";
					installIntent.setData(Uri.parse(url));
					startActivity(installIntent);
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back_btn:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mWebView != null) {
			mWebView.removeAllViews();
			mWebView.destroy();
		}
	}

	/**
	 * Created when the activity is built, so it runs on that thread. After normal dispatch it
	 * makes three javascript: calls in order: setMobile, setUserId, then setFeature with the
	 * Base64 of the user model's JSON.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			if (msg.what == MSG_LOAD_SCRIPT_FUC) {
				String mobilecallbackjs = "javascript:setMobile('"
						+ LoginUser.getInstance().getUserModel().getMobile()
						+ "')";
				mWebView.loadUrl(mobilecallbackjs);
				String uidcallbackjs = "javascript:setUserId('"
						+ LoginUser.getInstance().getUserModel().getUserid()
						+ "')";
				mWebView.loadUrl(uidcallbackjs);
				JSONObject userJson = ServiceManage
						.modelToJsont(LoginUser.getInstance().getUserModel());
				// The profile travels as Base64 inside single quotes, so quotes in the JSON can't
				// end the script string early.
				String userBase64 = Base64Util.getBase64(userJson.toString());
				Log.d(TAG, "userBase64-->" + userBase64);
				String mCallbackjs = "javascript:setFeature('" + userBase64
						+ "')";
				mWebView.loadUrl(mCallbackjs);
			}
		}
	};
}
