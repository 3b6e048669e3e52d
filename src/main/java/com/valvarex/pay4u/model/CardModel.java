/*
 * Plain data holder for one card or coupon entry with thirteen String fields, from its bar code
 * text, activity and merchant names to its ids, description, address and status. Each field has a
 * plain getter and setter with no checks or conversion. Fields start as null and take whatever
 * values callers set, null included.
 */
package com.valvarex.pay4u.model;

public class CardModel {
	private String barCodeStr;
	private String activityName;
	private String usedCondit;
	private String usedTime;
	private String logoImgURL;
	private String businessName;
	/**
	 * Kept as raw text; this class gives no meaning to its values.
	 */
	private String markType;
	private String activeId;
	private String cardId;
	private String cardDesc;
	private String cardName;
	private String address;
	/**
	 * Status stays a free-form String, so any comparison happens in the code that reads it.
	 */
	private String status;
	
	public String getBarCodeStr() {
		return barCodeStr;
	}

	public void setBarCodeStr(String barCodeStr) {
		this.barCodeStr = barCodeStr;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public String getUsedCondit() {
		return usedCondit;
	}

	public void setUsedCondit(String usedCondit) {
		this.usedCondit = usedCondit;
	}

	public String getUsedTime() {
		return usedTime;
	}

	public void setUsedTime(String usedTime) {
		this.usedTime = usedTime;
	}

	public String getLogoImgURL() {
		return logoImgURL;
	}

	public void setLogoImgURL(String logoImgURL) {
		this.logoImgURL = logoImgURL;
	}

	public String getBusinessName() {
		return businessName;
	}

	public void setBusinessName(String businessName) {
		this.businessName = businessName;
	}

	public String getMarkType() {
		return markType;
	}

	public void setMarkType(String markType) {
		this.markType = markType;
	}

	public String getActiveId() {
		return activeId;
	}

	public void setActiveId(String activeId) {
		this.activeId = activeId;
	}

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public String getCardDesc() {
		return cardDesc;
	}

	public void setCardDesc(String cardDesc) {
		this.cardDesc = cardDesc;
	}

	public String getCardName() {
		return cardName;
	}

	public void setCardName(String cardName) {
		this.cardName = cardName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}
