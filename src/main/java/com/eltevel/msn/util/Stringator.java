package com.eltevel.msn.util;

/**
 * Walks over the strings of a {@link StringList}.
 */
public class Stringator {

	private String[] strings;
	private int index = 0;

	public Stringator(String[] strings) {
		this.strings = strings;
	}

	public boolean hasNext() {
		return index < strings.length;
	}

	public String next() {
		return strings[index++];
	}
}
