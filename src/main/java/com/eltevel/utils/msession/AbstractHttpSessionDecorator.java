/*
 * Partial HttpSession that hands identity, timing, context and lifecycle calls to the container
 * session held in the protected field. The attribute methods are left to subclasses, and the old
 * value methods route to them so both APIs see the same store.
 */
package com.eltevel.utils.msession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * HttpSession的装饰基类：属性由子类存取，旧的value方法转到属性方法，其余的交给容器的session
 */
public abstract class AbstractHttpSessionDecorator implements HttpSession {

	/**
	 * Never set in this class; a subclass must assign it, or every delegating method throws
	 * NullPointerException.
	 */
	protected HttpSession session;

	public long getCreationTime() {
		return session.getCreationTime();
	}

	public String getId() {
		return session.getId();
	}

	public long getLastAccessedTime() {
		return session.getLastAccessedTime();
	}

	public ServletContext getServletContext() {
		return session.getServletContext();
	}

	public void setMaxInactiveInterval(int interval) {
		session.setMaxInactiveInterval(interval);
	}

	public int getMaxInactiveInterval() {
		return session.getMaxInactiveInterval();
	}

	@SuppressWarnings("deprecation")
	public javax.servlet.http.HttpSessionContext getSessionContext() {
		return session.getSessionContext();
	}

	public Object getValue(String name) {
		return getAttribute(name);
	}

	public String[] getValueNames() {
		List<String> names = new ArrayList<String>();
		// Collections.list copies the enumeration, so the returned array is a snapshot; a name
		// that is not a String makes the cast throw ClassCastException.
		for (Object name : Collections.list(getAttributeNames())) {
			names.add((String) name);
		}
		return names.toArray(new String[names.size()]);
	}

	public void putValue(String name, Object value) {
		setAttribute(name, value);
	}

	public void removeValue(String name) {
		removeAttribute(name);
	}

	public void invalidate() {
		session.invalidate();
	}

	public boolean isNew() {
		return session.isNew();
	}
}
