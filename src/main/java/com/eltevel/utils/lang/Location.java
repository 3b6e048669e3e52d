/*
 * Pairs a code with a name and sorts by code alone, so two locations with the same code compare as
 * equal whatever their names.
 */
package com.eltevel.utils.lang;

import java.io.Serializable;

/**
 * 位置: code and name, sorted by code.
 */
public class Location implements Comparable<Location>, Serializable {

	private static final long serialVersionUID = 1L;

	private String code;

	private String name;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int compareTo(Location other) {
		// A null code on either side throws NullPointerException.
		return code.compareTo(other.code);
	}
}
