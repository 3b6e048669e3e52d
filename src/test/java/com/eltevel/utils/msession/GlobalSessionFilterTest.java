package com.eltevel.utils.msession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.Test;

import com.danga.MemCached.MemCachedClient;
import com.eltevel.utils.web.JettyTestSupport;

public class GlobalSessionFilterTest {

	/**
	 * Only the first host:port of this comma-separated list is used by secondsToLive for its
	 * direct socket query.
	 */
	private static final String MEMCACHED = System.getProperty("memcached.servers", "127.0.0.1:11211");

	private final JettyTestSupport jetty = new JettyTestSupport();

	@After
	public void stop() throws Exception {
		jetty.stopAll();
	}

	/** Prints "id=user" of the request's session; ?user=x sets it, ?global reads through GlobalSession, ?flush commits first. */
	static class UserServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			HttpSession session = req.getSession();
			if (req.getParameter("user") != null) {
				session.setAttribute("user", req.getParameter("user"));
			}
			Object user = session.getAttribute("user");
			if (req.getParameter("global") != null) {
				GlobalSession global = new GlobalSession("MSID");
				global.start(req, resp);
				user = global.getAttribute("user");
			}
			if (req.getParameter("flush") != null) {
				resp.flushBuffer();
			}
			resp.getWriter().print(session.getId() + "=" + user);
		}
	}

	/**
	 * Each call starts another Jetty server with the same filter settings and the same memcached.
	 * Two calls therefore give two servers that should see the same sessions. The expireDate of 1
	 * is the lifetime in minutes, as checked against the ttl below.
	 */
	private String server() throws Exception {
		ServletContextHandler app = JettyTestSupport.webApp(new UserServlet());
		JettyTestSupport.filter(app, GlobalSessionFilter.class, "sessionName", "MSID", "serverList", MEMCACHED,
				"expireDate", "1");
		return jetty.start(app);
	}

	@Test
	public void sessionLivesInMemcachedUnderTheCookieAcrossServersAndExpires() throws Exception {
		String a = server();
		String b = server();

		// The first request carries no cookie, so the filter must create the session and set MSID,
		// whose value is the id the servlet prints.
		HttpURLConnection first = JettyTestSupport.call(a + "/?user=alice", null);
		String cookie = sessionCookie(first);
		String sid = cookie.substring("MSID=".length());
		assertEquals(sid + "=alice", JettyTestSupport.text(first, "UTF-8"));

		assertEquals(sid + "=alice", get(a + "/", cookie));
		assertEquals(sid + "=alice", get(b + "/", cookie));
		// Through GlobalSession on the other server the attribute is read straight from the shared
		// store.
		assertEquals(sid + "=alice", get(b + "/?global", cookie));

		// memcached drops the session a minute (expireDate) after its last use
		int ttl = secondsToLive(sid);
		assertTrue("ttl " + ttl, ttl > 0 && ttl <= 60);
		// Deleting the key stands in for memcached expiry. The old cookie then gets a fresh id,
		// and the user comes back null.
		new MemCachedClient().delete(sid);
		HttpURLConnection expired = JettyTestSupport.call(b + "/", null, "Cookie", cookie);
		String fresh = sessionCookie(expired).substring("MSID=".length());
		assertNotEquals(sid, fresh);
		assertEquals(fresh + "=null", JettyTestSupport.text(expired, "UTF-8"));
	}

	@Test
	public void aFirstVisitWhosePageCommitsEarlyStillGetsTheCookie() throws Exception {
		// The flush parameter commits the response inside the servlet, before the filter's own
		// code after the chain has run. The cookie must still arrive.
		HttpURLConnection first = JettyTestSupport.call(server() + "/?user=bob&flush", null);
		String cookie = sessionCookie(first);
		assertEquals(cookie.substring("MSID=".length()) + "=bob", JettyTestSupport.text(first, "UTF-8"));
	}

	/** Two requests of one session, each setting its own attribute, keep both. */
	@Test
	public void attributesSetByTwoRequestsAtOnceAreBothKept() throws Exception {
		// The remote manager is set up once here because this test builds decorators directly
		// without any filter.
		RemoteSessionManager.initOnce();
		String sid = UUID.randomUUID().toString();
		// Two decorators with one id imitate two concurrent requests of one session, each writing
		// a different attribute.
		HttpSessionDecorator one = new HttpSessionDecorator(sid, null), two = new HttpSessionDecorator(sid, null);
		assertNull(one.getAttribute("a"));
		assertNull(two.getAttribute("b"));
		one.setAttribute("a", "1");
		two.setAttribute("b", "2");
		// A third decorator reads from the store, so both attributes must have been saved without
		// one overwriting the other.
		HttpSessionDecorator later = new HttpSessionDecorator(sid, null);
		assertEquals("1", later.getAttribute("a"));
		assertEquals("2", later.getAttribute("b"));
	}

	private static String get(String url, String cookie) throws IOException {
		return JettyTestSupport.text(JettyTestSupport.call(url, null, "Cookie", cookie), "UTF-8");
	}

	/** The MSID cookie the response sets, as "MSID=id"; ones that delete it are passed over. */
	private static String sessionCookie(HttpURLConnection c) {
		String found = null;
		// The last non-empty MSID value wins. A header with an empty value, which deletes the
		// cookie, fails the length check.
		for (String header : c.getHeaderFields().get("Set-Cookie")) {
			String pair = header.split(";")[0];
			if (pair.startsWith("MSID=") && pair.length() > "MSID=".length()) {
				found = pair;
			}
		}
		return found;
	}

	/** The seconds memcached still keeps the key, from its meta get command. */
	private static int secondsToLive(String key) throws IOException {
		String[] hostPort = MEMCACHED.split(",")[0].split(":");
		try (Socket s = new Socket(hostPort[0], Integer.parseInt(hostPort[1]))) {
			// The memcached meta get "mg <key> t" asks only for the remaining time to live. The
			// answer is "HD t" followed by the seconds.
			s.getOutputStream().write(("mg " + key + " t\r\n").getBytes("US-ASCII"));
			String line = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII")).readLine();
			assertTrue(line, line.startsWith("HD t"));
			return Integer.parseInt(line.substring("HD t".length()).trim());
		}
	}
}
