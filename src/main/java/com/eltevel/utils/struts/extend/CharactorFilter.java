/*
 * Servlet filter that sets the request and response character encoding before passing the request
 * on: UTF-8 for AJAX form posts and GBK for everything else. The chain is called in finally, so
 * the request always proceeds, even if setting the encoding throws.
 */
package com.eltevel.utils.struts.extend;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * CharactorFilter
 * 
 */
public class CharactorFilter implements Filter {

	private static final Logger logger = Logger.getLogger(CharactorFilter.class);

	/**
	 * @see javax.servlet.Filter#destroy()
	 */
	@Override
	public void destroy() {
	}

	/**
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
	 *      javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		try {
			// ajax的xmlHttpReuqest发送数据的字符集编码为UTF-8,所以这里不能转编码
			String contentType = httpRequest.getContentType();
			String requestedWith = httpRequest.getHeader("x-requested-with");
			// All conditions must hold: the header equals XMLHttpRequest exactly (case-sensitive)
			// and the body is url-encoded form data. An AJAX JSON post therefore gets GBK.
			if (requestedWith != null && "XMLHttpRequest".equals(requestedWith) && contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
				logger.info("This's ajax post.set encode is UTF-8.");
				httpRequest.setCharacterEncoding("UTF-8");
				response.setCharacterEncoding("UTF-8");
				// Reads the parameters at once so that they are parsed as UTF-8 before any later
				// code reads them.
				httpRequest.getParameterMap();
			} else {
				httpRequest.setCharacterEncoding("GBK");
				response.setCharacterEncoding("GBK");
			}
		} finally {
			chain.doFilter(httpRequest, response);
		}
	}

	/**
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	@Override
	public void init(FilterConfig config) throws ServletException {

	}

}
