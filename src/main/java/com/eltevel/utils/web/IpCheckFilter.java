/*
 * Asks an IpCheckUtil whether each request may proceed. If not, it answers 503 with headers that
 * forbid caching; otherwise it passes the request on. init reads four init parameters (a normal
 * and a high check period in seconds, and a per-IP request limit for each), substitutes a default
 * and logs an error for any blank or non-numeric value, and then builds the IpCheckUtil from them.
 * destroy only drops the reference.
 */
package com.eltevel.utils.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * @description: 进行IP的登记检查,找出恶意访问的IP，进行在一定时间内访问次数限制
 */

public class IpCheckFilter implements Filter {

	private static Logger log = Logger.getLogger(IpCheckFilter.class);
	private IpCheckUtil ipCheck;
	private Integer checkPeriod = 0; // 检查周期，单位秒
	private Integer checkPeriodHigh = 0; // 高级别检查周期，单位秒
	private Integer maxNumPerTime = 0; // 每个检查周期内，单个IP最多浏览量
	private Integer maxNumPerTimeHigh = 0; // 高级别里，每个检查周期内，单个IP最多浏览量

	private void setNoCacheHeader(HttpServletResponse response) {
		response.setHeader("Pragma", "No-Cache");
		response.setHeader("Cache-Control", "no-cache, no-store");
		response.setDateHeader("Expires", 0);
	}

	@Override
	public void destroy() {
		ipCheck = null;
	}

	@Override
	public void doFilter(ServletRequest requestArg, ServletResponse responseArg, FilterChain chain) throws IOException,
			ServletException {
		HttpServletRequest request = (HttpServletRequest) requestArg;
		HttpServletResponse response = (HttpServletResponse) responseArg;
		// A false result from check means the IP is blocked for now.
		if (!ipCheck.check(request)) {
			setNoCacheHeader(response);
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		} else {
			chain.doFilter(request, response);
		}
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		if (filterConfig == null) {
			log.error("unable to init filter as filter config is null");
		} else {
			String periodStr = filterConfig.getInitParameter("checkPeriod");
			String periodStrHigh = filterConfig.getInitParameter("checkPeriodHigh");
			String perTimeStr = filterConfig.getInitParameter("maxNumPerTime");
			String perTimeStrHigh = filterConfig.getInitParameter("maxNumPerTimeHigh");
			// When the value is missing or not numeric, the default is 60 seconds.
			if (StringUtils.isBlank(periodStr) || !NumberUtils.isNumber(periodStr)) {
				checkPeriod = 60;
				log.error("init parameter 'checkPeriod' is incorrect");
			} else {
				checkPeriod = NumberUtils.createInteger(periodStr);
			}
			if (StringUtils.isBlank(periodStrHigh) || !NumberUtils.isNumber(periodStrHigh)) {
				// The default of 24*60*60 = 86400 seconds is one day.
				checkPeriodHigh = 24*60*60;
				log.error("init parameter 'checkPeriodHigh' is incorrect");
			} else {
				checkPeriodHigh = NumberUtils.createInteger(periodStrHigh);
			}
			
			if (StringUtils.isBlank(perTimeStr) || !NumberUtils.isNumber(perTimeStr)) {
				// The default is 20 requests per IP in each normal period.
				maxNumPerTime = 20;
				log.error("init parameter 'maxNumPerTime' is incorrect");
			} else {
				maxNumPerTime = NumberUtils.createInteger(perTimeStr);
			}
			if (StringUtils.isBlank(perTimeStrHigh) || !NumberUtils.isNumber(perTimeStrHigh)) {
				// The default is 3 requests per IP in each high-level period.
				maxNumPerTimeHigh = 3;
				log.error("init parameter 'maxNumPerTimeHigh' is incorrect");
			} else {
				maxNumPerTimeHigh = NumberUtils.createInteger(perTimeStrHigh);
			}
			// The arguments run period, limit, high period, high limit, which differs from the
			// order in which the fields are declared.
			ipCheck = new IpCheckUtil(checkPeriod, maxNumPerTime, checkPeriodHigh, maxNumPerTimeHigh);
		}
	}
}
