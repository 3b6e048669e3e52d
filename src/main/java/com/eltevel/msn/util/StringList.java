package com.eltevel.msn.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of a message line, in order.
 */
public class StringList {

	private List<String> list = new ArrayList<String>();

	public void add(String str) {
		list.add(str);
	}

	/**
	 * @return the string at index i, or null when i is out of range
	 */
	public String get(int i) {
		if (i < 0 || i >= list.size()) {
			return null;
		}
		return list.get(i);
	}

	public int getInteger(int i) {
		return Integer.parseInt(get(i));
	}

	public int size() {
		return list.size();
	}

	public Stringator iterator() {
		return new Stringator(list.toArray(new String[list.size()]));
	}
}
