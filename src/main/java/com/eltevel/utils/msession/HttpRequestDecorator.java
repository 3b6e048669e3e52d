/*
 * Wraps the request so that getSession returns an HttpSessionDecorator for the filter's id, built
 * once per request around the container's own session.
 */
package com.eltevel.utils.msession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 装饰HttpRequest，为产生自定义session做准备
 */
public class HttpRequestDecorator extends HttpServletRequestWrapper {

	HttpSession session;
	String sid = "";
	HttpServletResponse response;

	public HttpRequestDecorator(String sid, HttpServletRequest request,
			HttpServletResponse response) {
		super(request);
		this.sid = sid;
		this.response = response;
	}

	@Override
	public HttpSession getSession() {
		if (session == null)
			session = new HttpSessionDecorator(sid, super.getSession());
		return session;
	}

	/**
	 * The flag is ignored, so a session is always created.
	 */
	public HttpSession getSession(boolean create) {
		return getSession();
	}

	/**
	 * Writes the map back only if getSession was called during this request.
	 */
	public void sessionFlush() {
		if (session instanceof HttpSessionDecorator) {
			((HttpSessionDecorator) session).flush();
		}

	}

}
