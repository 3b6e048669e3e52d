/*
 * Keeps a visitor's attributes in memcached under an id carried in a cookie. start must run first:
 * it picks the id, loads the map and rewrites the cookie. Each change then writes the whole local
 * map back through RemoteSessionManager.
 */
package com.eltevel.utils.msession;

import com.danga.MemCached.MemCachedClient;
import com.eltevel.utils.lang.JavaUtil;

import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 全局Session类。注意，存储的数据，最好是可被序列化的，包括对象
 */
public class GlobalSession {
	/**
	 * Static, so every instance reads the same cookie name, and the one-argument constructor
	 * changes it for all of them.
	 */
	private static String cookieName = "jsessionid";

	private String sid = null;
	private Map session = null;

	static {
		// Sets up the shared memcached pool before any instance is used.
		RemoteSessionManager.initOnce();
	}

	public GlobalSession() {
	}

	
	/**
	 * 设置cookie的名称
	 * 
	 * @param cookieName
	 */
	public GlobalSession(String cookieName) {
		this();
		setCookieName(cookieName);
	}

	/**
	 * 设置cookie的名称
	 * 
	 * @param cookieName
	 */
	public static void setCookieName(String cookieName) {
		GlobalSession.cookieName = cookieName;
	}

	/**
	 * 获取指定属性值
	 * 
	 * @param name
	 */
	public Object getAttribute(String name) {
		return session == null ? null : session.get(name);
	}

	/**
	 * 获取session的大小
	 */
	public int getSize() {
		return session.size();
	}

	/**
	 * 使session无效
	 */
	public void invalidate() {
		session.clear();
		RemoteSessionManager.removeSession(sid);
	}

	/**
	 * 移除指定属性
	 * 
	 * @param key
	 */
	public void removeAttribute(String key) {
		session.remove(key);
		RemoteSessionManager.saveSession(sid, session);
	}

	
	/**
	 * 设置指定属性值
	 * 
	 * @param key
	 * @param value
	 */
	public void setAttribute(String key, String value) {
		session.put(key, value);
		RemoteSessionManager.saveSession(sid, session);
	}

	/**
	 * 开始使用session
	 */
	public void start(HttpServletRequest request, HttpServletResponse response) {
		this.sid = CookieUtils.getSessionIdFromCookie(request, cookieName);

		// An empty cookie value, or an id that memcached no longer holds, gets a fresh random
		// UUID.
		if ("".equals(this.sid)) {
			JavaUtil.debugPrint("cookie isn't exist");
			this.sid = UUID.randomUUID().toString();
		} else if (!sessionExists(this.sid)) {
			this.sid = UUID.randomUUID().toString();
		}

		// Creates an empty entry if none exists, so the new id is stored before the cookie is
		// sent.
		session = RemoteSessionManager.getSession(this.sid);
		CookieUtils.deleteOtherSessionId(request, response, cookieName);
		CookieUtils.addEffectiveSessionId(request, response, this.sid,
				cookieName);
	}

	private static boolean sessionExists(String sessionId) {
		return sessionId != null && new MemCachedClient().keyExists(sessionId);
	}

}
