/*
 * A plain holder with getters and setters for a code, a title, a numeric id and a record type. No
 * logic ties the fields together.
 */
package com.eltevel.msn.model;

public class ItemInfo {

	private String code;
	private String title;
	private int id;
	private int recType;
	
	public String getCode() {
		return code;
	}
	public int getId() {
		return id;
	}
	public int getRecType() {
		return recType;
	}
	public String getTitle() {
		return title;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setRecType(int recType) {
		this.recType = recType;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	
}
