/*
 * Classifies a request as coming from a crawler by checking its User-Agent header for a fixed set
 * of case-sensitive substrings. A missing or empty header also counts as a crawler.
 */
package com.eltevel.utils.filter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SpiderTool {
	private static final Logger log = Logger.getLogger(SpiderTool.class);
	private static final List<String> SPRIDER_KEYWORD_LIST = new ArrayList<String>();
	static {
		// "pider" matches both "Spider" and "spider", since String.contains is case-sensitive.
		SPRIDER_KEYWORD_LIST.add("pider");
		SPRIDER_KEYWORD_LIST.add("bot");
		SPRIDER_KEYWORD_LIST.add("fetch");
		SPRIDER_KEYWORD_LIST.add("Fetch");
	}

	public static boolean isSprider(String ua) {
		if (!StringUtils.isEmpty(ua)) {
			for (String keyword : SPRIDER_KEYWORD_LIST) {
				if (ua.contains(keyword)) {
					return true;
				}
			}
		} else {
			// A null or empty agent returns true.
			return true;
		}
		return false;
	}

	public static boolean isSprider(HttpServletRequest request) {
		// A null request returns false, but a request with no User-Agent header returns true.
		return request == null ? false : SpiderTool.isSprider(request
				.getHeader("User-Agent"));
	}
}
