/*
 * Adapts the key-set iterator of a map to Enumeration, handing out the session attribute names.
 */
package com.eltevel.utils.msession;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

/**
 * session属性名的枚举：给出map的key
 */
public class SnaEnumeration implements Enumeration {

	private final Iterator iterator;

	public SnaEnumeration(Map map) {
		this.iterator = map.keySet().iterator();
	}

	public boolean hasMoreElements() {
		return iterator.hasNext();
	}

	public Object nextElement() {
		return iterator.next();
	}
}
