package com.eltevel.utils.struts.extend;

import com.opensymphony.xwork2.inject.Inject;
import com.opensymphony.xwork2.util.LocalizedTextUtil;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.dispatcher.Dispatcher;
import org.apache.struts2.dispatcher.FilterDispatcher;

/**
 * 扩展struts2的FilterDispatcher - 处理请求编码
 * 
 */
public class MyFilterDispatcher extends FilterDispatcher {

	/** Used to set a default encoding on the request if the request doesn't have a set encoding. */
	private static String defaultEncoding;

	/** Used to set the default locale of the request. */
	private static String defaultLocale;

	/**
	 * Provide logging for this class
	 */
	private static final Log log = LogFactory.getLog(MyFilterDispatcher.class);

	/** Enable the parameters workaround. */
	private static String paramsWorkaroundEnabled = "false";

	private FilterConfig filterConfig;

	private void prepare(HttpServletRequest request, HttpServletResponse response) {

		String encoding = null;

		// Read the encoding from the request directly - if this isn't specified then get the encoding
		// specified with the default property. If neither of these specify an encoding, then it is not set...
		encoding = request.getCharacterEncoding();

		if (encoding == null) {
			encoding = MyFilterDispatcher.defaultEncoding;
		}

		Locale locale = null;

		if (defaultLocale != null) {
			// The request's own locale is passed as the fallback for localeFromString.
			locale = LocalizedTextUtil.localeFromString(defaultLocale, request.getLocale());
		}

		if (encoding != null) {
			try {
				request.setCharacterEncoding(encoding);
			} catch (Exception e) {
				log.error("Error setting character encoding to '" + encoding + "' - ignoring.", e);
			}
		}

		if (locale != null) {
			response.setLocale(locale);
		}

		if (isParamsWorkaroundEnabled()) {
			request.getParameter("foo"); // simply read any parameter (existing
			// or not) to "prime" the request
		}

	}

	/**
	 * These static setters are filled from Struts constants. The values are shared by every
	 * instance, and the last injection wins.
	 */
	@Inject("struts.i18n.encoding")
	public static void setEncoding(String val) {
		defaultEncoding = val;
	}

	@Inject(value = "struts.locale", required = false)
	public static void setLocale(String val) {
		defaultLocale = val;
	}

	@Inject("struts.dispatcher.parametersWorkaround")
	public static void setParamsWorkaroundEnabled(String val) {
		paramsWorkaroundEnabled = val;
	}

	/**
	 * @see org.apache.struts2.dispatcher.FilterDispatcher#init(javax.servlet.FilterConfig)
	 */
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		super.init(filterConfig);
		// Kept for isParamsWorkaroundEnabled, which therefore works only after init.
		this.filterConfig = filterConfig;
	}

	public boolean isParamsWorkaroundEnabled() {
		boolean isWebLogic = false;
		ServletContext servletContext = filterConfig.getServletContext();
		if (servletContext != null && servletContext.getServerInfo() != null && servletContext.getServerInfo().indexOf("WebLogic") >= 0)
			isWebLogic = true;
		// The workaround is always on for WebLogic. Elsewhere it is on only when the constant
		// equals "true", ignoring case.
		return isWebLogic || paramsWorkaroundEnabled.equalsIgnoreCase("true");
	}

	/**
	 * Find the dispatcher (installing this filter's one if none is set) and wrap the current request with a RequestWrapper.
	 * 
	 * @param request
	 *            The current request
	 * @param response
	 *            The current response
	 * @return The wrapped request
	 * @throws ServletException
	 *             Thrown if the request cannot be wrapped
	 */
	protected HttpServletRequest prepareDispatcherAndWrapRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		// If no dispatcher is installed yet, this filter installs its own and prepares the
		// request. Otherwise it reuses the installed one and skips prepare, leaving the request's
		// encoding and locale as they are.
		Dispatcher du = Dispatcher.getInstance();
		if (du == null) {
			Dispatcher.setInstance(dispatcher);
			// Prepare and wrap the request if the cleanup filter hasn't already cleaned it up.
			prepare(request, response);
		} else {
			dispatcher = du;
		}

		try {
			return dispatcher.wrapRequest(request, getServletContext());
		} catch (IOException e) {
			String message = "Could not wrap servlet request with MultipartRequestWrapper!";
			log.error(message, e);
			// Rethrown as ServletException so the container sees the failure, which keeps the
			// filter signature unchanged.
			throw new ServletException(message, e);
		}
	}

}
