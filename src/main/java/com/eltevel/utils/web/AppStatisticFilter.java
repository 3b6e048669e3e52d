/*
 * Counts each request under its "app" request parameter through an AppStatisticMonitor and answers
 * 403 instead of passing the request on when the monitor reports that app over its limit. init
 * builds the monitor from the init parameters threshold, monitorMailList and mailService, and
 * destroy stops the monitor's scheduled check and drops it.
 */
package com.eltevel.utils.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/*
 * 资源访问次数监控
 */
public class AppStatisticFilter implements Filter {
	/**
	 * 资源名称为空时的默认
	 */
	private static final String DEFAULT_APPNAME = "null";

	private static final Logger logger = Logger.getLogger(AppStatisticFilter.class);

	private AppStatisticMonitor appStatistic;

	@Override
	public void destroy() {
		if (this.appStatistic != null) {
			this.appStatistic.shutdown();
		}
		this.appStatistic = null;
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse response, FilterChain chain) throws IOException,
			ServletException {

		String app = req.getParameter("app");
		// A blank or missing app parameter is counted under the name "null". check both counts the
		// request and decides, so a rejected request still adds to that app's count.
		if (appStatistic.check(StringUtils.isBlank(app) ? DEFAULT_APPNAME : app)) {
			 ((HttpServletResponse) response).setStatus(HttpServletResponse.SC_FORBIDDEN);
		} else {
			chain.doFilter(req, response);
		}
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
		if (config == null) {
			logger.error("AppStatisticFilter config is null, filter init  fail.");
		} else {
			// Integer.valueOf throws NumberFormatException when threshold is missing or not an
			// integer, so init fails instead of falling back to a default.
			int threshold = Integer.valueOf(config.getInitParameter("threshold"));
			String monitorMailList = config.getInitParameter("monitorMailList");
			String mailService = config.getInitParameter("mailService");
			appStatistic = new AppStatisticMonitor(threshold, monitorMailList, mailService);
		}
	}

}
