/*
 * Client device kinds, each with a numeric id and a display name. getDeviceEnum maps an id back to
 * its kind and returns NULL (-1) for any unmatched id, so callers never receive null. isMobile is
 * true only for ANDROID and IOS.
 */
package com.eltevel.utils.web;

public enum FromType {
	PC(1, "PC"), ANDROID(2, "Android"), IOS(3, "ios"), NULL(-1,"null");

	private int id;
	private String desc;

	FromType(int id, String desc) {
		this.id = id;
		this.desc = desc;
	}

	public static FromType getDeviceEnum(int id) {
		
		for (FromType d : FromType.values()) {
			if (d.getId() == id) {
				return d;
			}
		}
		
		return FromType.NULL;
	}

	public String getDesc() {
		return desc;
	}

	public int getId() {
		return id;
	}
	
	/** 传入的客户端类型是否为Android */
	public boolean isAndroid() {
		return this == ANDROID;
	}

	/** 传入的客户端类型是否为IOS */
	public boolean isIOS() {
		return this == IOS;
	}

	/** 传入的客户端类型是否为ANDROID或IOS */
	public boolean isMobile() {
		return isAndroid() || isIOS();
	}

	/** 传入的客户端类型是否为PC */
	public boolean isPC() {
		return this == PC;
	}
}
