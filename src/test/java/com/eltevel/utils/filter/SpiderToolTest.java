/*
 * Checks that SpiderTool.isSprider counts crawler user agents as spiders and a desktop browser
 * agent and a null request as not.
 */
package com.eltevel.utils.filter;

import static org.junit.Assert.*;

import org.junit.Test;

public class SpiderToolTest {
	@Test
	public void tellsSpidersFromBrowsers() {
		assertTrue(SpiderTool.isSprider("Mozilla/5.0 (compatible; Googlebot/2.1)"));
		assertTrue(SpiderTool.isSprider("Baiduspider"));
		assertTrue(SpiderTool.isSprider(""));
		assertFalse(SpiderTool.isSprider("Mozilla/5.0 (Windows NT 10.0) Chrome/120"));
		// The cast selects the request overload.
		assertFalse(SpiderTool.isSprider((javax.servlet.http.HttpServletRequest) null));
	}
}
