/*
 * Wraps the response so that a redirect still carries the current session id cookie.
 */
package com.eltevel.utils.msession;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 装饰HttpResponse，为产生自定义session做准备;
 */
public class HttpResponseDecorator extends AbstractHttpResponseDecorator {
	private static transient Log logger = LogFactory
			.getLog(HttpResponseDecorator.class);

	public HttpResponseDecorator(HttpServletResponse response, String sid,
			HttpServletRequest httpRequest) {
		super(response, sid, httpRequest);
	}

	@Override
	public void sendRedirect(String location) throws IOException {
		// The cookie is set again before redirecting, since sendRedirect commits the response and
		// headers added later are not sent.
		CookieUtils.deleteOtherSessionId(req, res, GlobalSessionFilter.JSESSIONID);
		CookieUtils.addEffectiveSessionId(req, res, sid,
				GlobalSessionFilter.JSESSIONID);
		if (logger.isDebugEnabled())
			logger.debug("The session is kept"
					+ "============= redirect to " + location + "===================");
		// Calls the wrapped response directly, skipping this override.
		res.sendRedirect(location);
	}
}
