/*
 * Describes a named group and bases identity on its index. setName stores a display name with
 * percent escapes decoded.
 */
package com.eltevel.msn.model;

import com.eltevel.msn.util.StringUtil;

import java.io.Serializable;

/**
 * <b>Group</b> object is used a group indexer in MSN server.
 * 
 */
public class Group implements Serializable {
	
	private String index = null;
	private String name = null;
	private String fName = null; 

	/**
	 * Sets name directly, without setName, so fName stays null and toString returns null until
	 * setName is called.
	 */
	public Group(String name) {
		this.name = name;
	}
	
	
	public Group(String name, String index) {
		setName(name);
		setIndex(index);
	}

	/**
	 * Return true if the group has the same index (case sensitive)
	 */
	public boolean equals(Object o) {
		boolean b = false;

		if (this == o) {
			b = true;
		} else if (o != null) {
			if (o instanceof Group) {
				// Compares only the indexes. Names play no part in equality, which matches
				// hashCode.
				b = ((Group) o).index.equals(this.index);
			}
		}

		return b;
	}

	public String getFormattedName() {
		return fName;
	}

	public String getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public int hashCode() {
		return index.hashCode();
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public void setName(String name) {
		this.name = name;

		if (this.name != null) {
			// Decodes %20 before %25, so an escaped percent is not read as a space. For example,
			// "a%2520" has no %20 in it, and then becomes "a%20".
			fName = StringUtil.replaceString(this.name, "%20", " ");
			fName = StringUtil.replaceString(fName, "%25", "%");
		}
	}

	public String toString() {
		return fName;
	}
}
