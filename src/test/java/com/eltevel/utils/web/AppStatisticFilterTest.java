/*
 * Tests AppStatisticFilter: the per-app limits, the threshold mail sent when the total passes it,
 * and the end of the monitor thread when the application stops. A GreenMail SMTP server on a free
 * port receives the mail.
 */
package com.eltevel.utils.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class AppStatisticFilterTest {

	private final JettyTestSupport jetty = new JettyTestSupport();
	/**
	 * Port 0 picks a free port for the SMTP server. The chosen port is passed on through
	 * mail.smtp.port.
	 */
	private final GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

	@After
	public void stop() throws Exception {
		jetty.stopAll();
		smtp.stop();
		// The property is cleared so that no later test sends mail to this stopped server.
		System.clearProperty("mail.smtp.port");
	}

	@Test
	public void answers403PastAnAppsLimitAndMailsWhenTheTotalPassesTheThreshold() throws Exception {
		smtp.start();
		System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
		ServletContextHandler app = JettyTestSupport.webApp(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				resp.getWriter().print("ok");
			}
		});
		JettyTestSupport.filter(app, AppStatisticFilter.class, "threshold", "4", "monitorMailList",
				"ops@example.com", "mailService", "127.0.0.1");
		String url = jetty.start(app) + "/api?app=";

		// limits from app_access_limit.properties: limited=2, open=-1
		assertEquals(200, JettyTestSupport.call(url + "limited", null).getResponseCode());
		assertEquals(200, JettyTestSupport.call(url + "limited", null).getResponseCode());
		// The third request of "limited" passes its limit of 2 and is refused with 403.
		assertEquals(403, JettyTestSupport.call(url + "limited", null).getResponseCode());
		assertEquals(200, JettyTestSupport.call(url + "open", null).getResponseCode());
		assertEquals(200, JettyTestSupport.call(url + "open", null).getResponseCode());

		// 5 requests in the minute pass the threshold 4; the monitor checks once a minute
		assertTrue(smtp.waitForIncomingEmail(75000, 1));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("ops@example.com", mail.getAllRecipients()[0].toString());
		assertTrue(mail.getSubject(), mail.getSubject().endsWith("请求总量、app请求次数超限"));
		// The refused request still counts: 2 + 1 + 2 = 5 calls in total, which is what the mail
		// body reports against 4.
		assertTrue(String.valueOf(mail.getContent()).contains("总调用量=5，阀值=4"));
	}

	/** The monitor's check thread ends when the application stops. */
	@Test
	public void theMonitorThreadEndsWithTheFilter() throws Exception {
		// Threads that exist before the app starts are noted so that only new ones are checked
		// afterwards.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		ServletContextHandler app = JettyTestSupport.webApp(new HttpServlet() {
		});
		// An empty mail list is enough here, since no mail is expected.
		JettyTestSupport.filter(app, AppStatisticFilter.class, "threshold", "4", "monitorMailList", "",
				"mailService", "127.0.0.1");
		jetty.start(app);
		jetty.stopAll();
		Set<String> left = new HashSet<String>();
		// The check repeats every 100 ms for up to 5 seconds, because a thread may take a moment
		// to end after stopAll.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			left.clear();
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				// "pool-" is the name prefix of threads made by the default thread factory of
				// java.util.concurrent.Executors.
				if (!before.contains(t) && t.isAlive() && t.getName().startsWith("pool-")) {
					left.add(t.getName());
				}
			}
			if (left.isEmpty()) {
				break;
			}
		}
		assertTrue(left.toString(), left.isEmpty());
	}
}
