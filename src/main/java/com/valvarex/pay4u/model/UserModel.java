/*
 * A plain holder for a profile. ServiceManage.getUserInfo fills it from the server's reply and
 * stores it in LoginUser. ServiceManage.modelToJsont writes it back out under keys spelled exactly
 * like these fields.
 */
package com.valvarex.pay4u.model;

/**
 * The logged-in user's profile as the server keeps it. Every field is a String that stays null
 * until set; sex is "1" (男), "2" (女) or "0" (保密).
 */
public class UserModel {
	/**
	 * getUserInfo sets this from the requested id even when the fetch fails, so a failed fetch
	 * leaves only this field filled.
	 */
	private String userid;
	private String username;
	private String usernick;
	/**
	 * The head image URL; getUserInfo also saves it to the preferences, as "" when null.
	 */
	private String userimg;
	private String usercode;
	private String sex;
	private String address;
	private String mobile;
	private String idCard;

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsernick() {
		return usernick;
	}

	public void setUsernick(String usernick) {
		this.usernick = usernick;
	}

	public String getUserimg() {
		return userimg;
	}

	public void setUserimg(String userimg) {
		this.userimg = userimg;
	}

	public String getUsercode() {
		return usercode;
	}

	public void setUsercode(String usercode) {
		this.usercode = usercode;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getIdCard() {
		return idCard;
	}

	public void setIdCard(String idCard) {
		this.idCard = idCard;
	}

}
