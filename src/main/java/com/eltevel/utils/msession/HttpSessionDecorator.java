package com.eltevel.utils.msession;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * 使用memcached 作为 Session 的远端数据存储
 * 
 * 
 */
public class HttpSessionDecorator extends AbstractHttpSessionDecorator {

	/**
	 * Loaded from memcached on first access and kept for this instance's reads; changes other
	 * servers save afterwards are not seen until setAttribute or removeAttribute reads it again.
	 */
	private Map<String, Object> map;
	private String sid = "";

	public HttpSessionDecorator(String sid, HttpSession session) {
		this.session = session;
		this.sid = sid;
	}

	public void flush() {
		RemoteSessionManager.saveSession(sid, map);
	}

	/**
	 * get value from data source
	 * 
	 * @param key
	 */
	public Object getAttribute(String key) {
		Object value = null;
		if (map != null) {
			value = map.get(key);
		} else {
			if (map == null) {
				// getSession returns an empty map, stored in memcached, for an unknown id.
				map = RemoteSessionManager.getSession(sid);
				if (map != null) {
					value = map.get(key);
				}
			}
		}
		return value;
	}

	public Enumeration getAttributeNames() {
		if (map == null) {
			map = RemoteSessionManager.getSession(sid);
		}
		if (map == null)
			return new SnaEnumeration(new HashMap());
		else
			return new SnaEnumeration(map);
	}

	public String getId() {
		return sid;
	}

	@Override
	public void invalidate() {
		if (map != null)
			map.clear();
		RemoteSessionManager.removeSession(sid);

	}

	public void removeAttribute(String key) {
		// Read again so that what other requests of this session saved meanwhile is kept.
		map = RemoteSessionManager.getSession(sid);
		map.remove(key);
		RemoteSessionManager.saveSession(sid, map);
	}

	/**
	 * Every change reads the map again, so that what other requests of this session saved
	 * meanwhile is kept, and writes the whole map back with a fresh expiry.
	 */
	public void setAttribute(String key, Object value) {
		map = RemoteSessionManager.getSession(sid);
		if (map == null) {
			map = new HashMap<String, Object>();
		}
			map.put(key, value);

		RemoteSessionManager.saveSession(sid, map);
	}
}
