/*
 * Reads and writes the cookie that carries the session id. The domain stored once through
 * setSessionDomain is static and applies to every cookie made after it is set. Every cookie gets
 * path "/". deleteOtherSessionId expires each request cookie with the given name, and
 * addEffectiveSessionId adds the current id as a cookie that lasts until the browser closes.
 */
package com.eltevel.utils.msession;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 读写保存sessionId的cookie
 */
public class CookieUtils {

	/**
	 * cookie的域名，为空时cookie只属于当前主机
	 */
	private static String sessionDomain = null;

	private CookieUtils() {
	}

	public static void setSessionDomain(String sessionDomain) {
		CookieUtils.sessionDomain = sessionDomain;
	}

	/**
	 * 从cookie中取得sessionId，没有时返回""
	 */
	public static String getSessionIdFromCookie(HttpServletRequest request, String cookieName) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				// When the request carries several cookies with that name, the first one with a
				// value wins.
				if (cookie.getName().equals(cookieName) && cookie.getValue() != null) {
					return cookie.getValue();
				}
			}
		}
		return "";
	}

	/**
	 * 删除请求带来的同名cookie，之后由addEffectiveSessionId写入有效的sessionId
	 */
	public static void deleteOtherSessionId(HttpServletRequest request, HttpServletResponse response,
			String cookieName) {
		Cookie[] cookies = request.getCookies();
		if (cookies == null) {
			return;
		}
		for (Cookie cookie : cookies) {
			if (cookie.getName().equals(cookieName)) {
				// Max age 0 tells the browser to drop the cookie; one expiring cookie is added for
				// each match, with this class's path and domain.
				response.addCookie(newCookie(cookieName, "", 0));
			}
		}
	}

	/**
	 * 写入有效的sessionId；cookie随浏览器关闭而失效，session的过期由memcached控制
	 */
	public static void addEffectiveSessionId(HttpServletRequest request, HttpServletResponse response,
			String sessionId, String cookieName) {
		response.addCookie(newCookie(cookieName, sessionId, -1));
	}

	private static Cookie newCookie(String name, String value, int maxAge) {
		Cookie cookie = new Cookie(name, value);
		cookie.setPath("/");
		if (sessionDomain != null && sessionDomain.length() > 0) {
			cookie.setDomain(sessionDomain);
		}
		cookie.setMaxAge(maxAge);
		return cookie;
	}
}
