/*
 * Base for response wrappers that keeps the wrapped response, its request and the session id in
 * protected fields for subclasses. Calls a subclass does not override pass through
 * HttpServletResponseWrapper to the wrapped response.
 */
package com.eltevel.utils.msession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * HttpResponse的装饰基类，保存原始的request、response和sessionId
 */
public abstract class AbstractHttpResponseDecorator extends HttpServletResponseWrapper {

	protected HttpServletResponse res;
	protected HttpServletRequest req;
	protected String sid;

	public AbstractHttpResponseDecorator(HttpServletResponse response, String sid, HttpServletRequest request) {
		super(response);
		this.res = response;
		this.sid = sid;
		this.req = request;
	}
}
