package com.valvarex.pay4u.service;

import android.content.Context;

import com.valvarex.pay4u.model.UserModel;

/**
 * The session of the app: whether a user is logged in, the profile fetched for that user, the
 * URL of a freshly uploaded head image, and the application context the preferences live in.
 */
public class LoginUser {
	private static final LoginUser instance = new LoginUser();

	private boolean loginFlag;
	private UserModel userModel;
	private String headUrl;
	private Context baseContext;

	private LoginUser() {
	}

	public static LoginUser getInstance() {
		return instance;
	}

	public boolean getLoginFlag() {
		return loginFlag;
	}

	public void setLoginFlag(boolean loginFlag) {
		this.loginFlag = loginFlag;
	}

	public UserModel getUserModel() {
		return userModel;
	}

	public void setUserModel(UserModel userModel) {
		this.userModel = userModel;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}

	public Context getBaseContext() {
		return baseContext;
	}

	public void setBaseContext(Context baseContext) {
		this.baseContext = baseContext;
	}
}
