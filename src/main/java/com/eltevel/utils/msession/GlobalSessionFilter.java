/*
 * Servlet filter that gives each HTTP request a session id kept in memcached and shared across
 * servers. init reads sessionName, serverList and expireDate unless setInitParam already set them,
 * then configures RemoteSessionManager. doFilter takes the id from the cookie and replaces an
 * unknown or missing one with a random UUID. It then rewrites the cookie and passes a wrapped
 * request and response on, so getSession in the chain returns the memcached-backed session.
 */
package com.eltevel.utils.msession;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.danga.MemCached.MemCachedClient;

/**
 * 
 * session控制：
 * 
 * 此过滤器可以实现sessionId的过期时间，并且可以在多台服务器之间共享。 配置的init-param包括： serverList, expireDate,
 * sessionName。此filter,会将被请求的sessionId存储到memcached上面，并根据配置的expire时间来确定有效性。
 * 
 * 其中，sessionName必须由调用者提供
 * 
 */
public class GlobalSessionFilter implements Filter {

	/**
	 * Cookie name; public and static so the response decorator reads the same value.
	 */
	public static String JSESSIONID;
	private static transient Log logger = LogFactory
			.getLog(GlobalSessionFilter.class);

	private static String serverList = null;
	private static String expireDate = null;

	public GlobalSessionFilter() {
		super();
	}

	/**
	 * Values set here take precedence, because init only reads filter parameters for ones still
	 * null.
	 */
	public static void setInitParam(String serverList, String expireDate,
			String jSessionId, String sessionDomain) {
		GlobalSessionFilter.serverList = serverList;
		GlobalSessionFilter.expireDate = expireDate;
		GlobalSessionFilter.JSESSIONID = jSessionId;
		CookieUtils.setSessionDomain(sessionDomain);
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest request,
			ServletResponse response,
			FilterChain filterChain) throws IOException,
			ServletException {
		if (!(request instanceof HttpServletRequest)
				|| !(response instanceof HttpServletResponse)) {
			throw new ServletException(
					"GlobalSessionFilter just supports HTTP requests");
		}

		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		String sessionId = CookieUtils.getSessionIdFromCookie(httpRequest,
				JSESSIONID);

		// An id cookie whose key memcached no longer holds is swapped for a new UUID, so an
		// expired session starts empty.
		if (!"".equals(sessionId) && !sessionExists(sessionId)) {
			sessionId = UUID.randomUUID().toString();
		}

		// visitFirstly returns true here, so an empty id always gets a UUID; the pass-through
		// branch below is reached only when a subclass overrides it to return false.
		if (visitFirstly(httpRequest, httpResponse) && ("".equals(sessionId))) {
			// 说明是首次登录
			sessionId = UUID.randomUUID().toString();
		}

		if ("".equals(sessionId)) {
			// 说明不是首次登录且cookie中没有记录请求的sessionid
			logger
					.info("************************ The SESSIONID is empty, may the request is picture or welcome.jsp **************");
			logger.info("************************ "
					+ httpRequest.getRequestURI() + " **************************");
			filterChain.doFilter(request, httpResponse);
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("------------- The request has a session id"
						+ ", And the request address"
						+ request.getRemoteHost() + " ------------");
			}
			// The cookies are added before the chain, so they reach the client even when the
			// handler commits the response.
			CookieUtils.deleteOtherSessionId(httpRequest, httpResponse,
					JSESSIONID);
			CookieUtils.addEffectiveSessionId(httpRequest, httpResponse,
					sessionId, JSESSIONID);
			filterChain.doFilter(
					new HttpRequestDecorator(sessionId, httpRequest,
							httpResponse),
					new HttpResponseDecorator(httpResponse, sessionId,
							httpRequest));
			// Commits the response after the chain returns.
			httpResponse.flushBuffer();
		}
	}

	public synchronized void init(FilterConfig filterConfig)
			throws ServletException {
		if (JSESSIONID == null) {
			JSESSIONID = filterConfig.getInitParameter("sessionName");
		}

		if (JSESSIONID == null)
			throw new RuntimeException(
					"GlobalSessionFilter parameters havn't set yet!");

		// serverList and expireDate are read together, so one set by setInitParam is replaced from
		// the config when the other is still null.
		if (serverList == null || expireDate == null) {
			serverList = filterConfig.getInitParameter("serverList");
			expireDate = filterConfig.getInitParameter("expireDate");
		}

		if (serverList == null || expireDate == null)
			throw new RuntimeException(
					"RemoteSessionManager parameters havn't set yet,need param: serverList and expireDate !");
		RemoteSessionManager.setServerList(serverList);
		RemoteSessionManager.setExpireDateStr(expireDate);
		// Has no effect if the pool was already set up, for example by GlobalSession's static
		// block, and these values are then not applied.
		RemoteSessionManager.initOnce();
	}

	protected boolean requiresLogout(HttpServletRequest httpRequest,
			HttpServletResponse httpResponse) {
		return false;
	}

	protected boolean visitFirstly(HttpServletRequest request,
			HttpServletResponse response) {
		return true;
	}

	private static boolean sessionExists(String sessionId) {
		return sessionId != null && new MemCachedClient().keyExists(sessionId);
	}

}
