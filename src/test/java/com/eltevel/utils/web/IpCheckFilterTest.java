/*
 * Runs IpCheckFilter in front of a servlet on embedded Jetty and checks that one IP gets 503 once
 * it goes over either the per-second count or the per-hour count.
 */
package com.eltevel.utils.web;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.Test;

public class IpCheckFilterTest {

	private final JettyTestSupport jetty = new JettyTestSupport();

	@After
	public void stop() throws Exception {
		jetty.stopAll();
	}

	@Test
	public void answers503OnceAnIpPassesEitherWindow() throws Exception {
		// The servlet answers every GET with ok, so any status other than 200 comes from the
		// filter.
		ServletContextHandler app = JettyTestSupport.webApp(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				resp.getWriter().print("ok");
			}
		});
		// 2 a second, 4 an hour
		JettyTestSupport.filter(app, IpCheckFilter.class, "checkPeriod", "1", "maxNumPerTime", "2",
				"checkPeriodHigh", "3600", "maxNumPerTimeHigh", "4");
		String url = jetty.start(app) + "/page";

		assertEquals(200, JettyTestSupport.call(url, null).getResponseCode());
		assertEquals(200, JettyTestSupport.call(url, null).getResponseCode());
		// This is the third call within one second, over the limit of 2.
		assertEquals(503, JettyTestSupport.call(url, null).getResponseCode());
		// The sleep is a little longer than the one-second period, so the next call falls in a new
		// second.
		Thread.sleep(1100);
		// a new second lets the IP in again, until its hour passes 4
		assertEquals(200, JettyTestSupport.call(url, null).getResponseCode());
		// This is only the second call of the new second, within its limit of 2, so this 503 comes
		// from the hourly window.
		assertEquals(503, JettyTestSupport.call(url, null).getResponseCode());
	}
}
