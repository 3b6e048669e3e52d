/*
 * Serves fixed byte arrays from the `files` map over an embedded HTTP server on a loopback port.
 * It points the channel.url and areacode.url system properties at that server and checks the
 * lookups of ChannelIdName and CNLocationUtil against those tables. The server and the properties
 * are class-wide state, set once before all tests and cleared after them. The failed-load test
 * points both properties at malformed files and loads each class again through a new class loader,
 * so that its static loading reads those files. It then restores the properties.
 */
package com.eltevel.utils.conf;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * ChannelIdName (a GBK properties file at channel.url) and CNLocationUtil (code=name lines at
 * areacode.url) load their tables from a local config host.
 */
public class ConfHostsTest {

	/**
	 * Shared by setup, teardown and the failed-load test, which reads its bound port to build URLs
	 * to the malformed files.
	 */
	private static HttpServer server;
	/**
	 * Keyed by the exact request path that the handler looks up, so every URL the tests set must
	 * end in one of these keys.
	 */
	private static final Map<String, byte[]> files = new HashMap<String, byte[]>();

	@BeforeClass
	public static void startConfHost() throws IOException {
		// Encoded in GBK. The names for ids 2 and 3 end in the same two-character suffix, which
		// the retired-mark test expects the loader to drop.
		files.put("/channel_id_name.properties", ("1=电影\n1_domain=movie.example\n1_keywords=电影,影视\n"
				+ "2=旧频道废弃\n2_domain=old.example\n3=停用废弃\n").getBytes("GBK"));
		// UTF-8 with CRLF line ends, a blank line and a # line before the last entry. 220200 can
		// only be found if reading goes past those lines. Codes follow the six-digit pattern the
		// next-area lookups rely on: 220000 province, 220100 city, 220102 district.
		files.put("/areacode.properties", ("110000=北京市\r\n220000=吉林省\r\n220100=长春市\r\n220102=南关区\r\n"
				+ "220183=德惠市\r\n\r\n# no code here\r\n220200=吉林市\r\n").getBytes("UTF-8"));
		// The key movie_domain has no numeric id before its suffix, so loading this file must
		// fail.
		files.put("/bad_channel.properties", "1=电影\nmovie_domain=movie.example\n".getBytes("GBK"));
		// Name and code are swapped, so the code part is not a number.
		files.put("/bad_areacode.properties", "北京=110000\n".getBytes("UTF-8"));
		// Port 0 lets the system pick a free port, and a backlog of 0 asks for the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// Each response is 200 with the exact byte length, so the client reads a
				// fixed-length body.
				byte[] file = files.get(exchange.getRequestURI().getPath());
				exchange.sendResponseHeaders(200, file.length);
				OutputStream out = exchange.getResponseBody();
				out.write(file);
				// Closing the response body ends the exchange.
				out.close();
			}
		});
		server.start();
		// Built from the port actually bound, since it was chosen at start.
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Set before any test touches the two classes, because their tables are read when each
		// class first loads.
		System.setProperty("channel.url", base + "/channel_id_name.properties");
		System.setProperty("areacode.url", base + "/areacode.properties");
	}

	@AfterClass
	public static void stopConfHost() {
		// Cleared so later test classes in the same JVM don't inherit URLs to a stopped server.
		System.clearProperty("channel.url");
		System.clearProperty("areacode.url");
		server.stop(0);
	}

	@Test
	public void channelNamesDomainsAndKeywordsById() {
		// The name, domain and keywords come from the keys 1, 1_domain and 1_keywords of the
		// served file.
		assertEquals("电影", ChannelIdName.getNameById(1));
		assertEquals("movie.example", ChannelIdName.getDomainById(1));
		assertEquals("电影,影视", ChannelIdName.getKeywordsById(1));
		// An id with no key in the file gives null.
		assertNull(ChannelIdName.getNameById(4));
	}

	@Test
	public void channelValuesEndingInTheRetiredMarkAreDropped() {
		// Id 2's name carries the suffix and reads back as empty, while its domain, which has no
		// suffix, is still returned.
		assertEquals("", ChannelIdName.getNameById(2));
		assertEquals("old.example", ChannelIdName.getDomainById(2));
		// Id 3 has only a suffixed name, so it gets no map entry at all.
		assertFalse(ChannelIdName.getAllChannelIdNameMap().containsKey(3));
	}

	@Test
	public void nextAreasOfTheCountryAProvinceAndACity() {
		// Code 0 stands for the whole country and gives the province-level codes. Entries print as
		// code:name in ascending code order.
		assertEquals("[110000:北京市, 220000:吉林省]", CNLocationUtil.getNextAreasByCode(0).toString());
		// A province gives its cities 220100 and 220200, but not the districts 220102 or 220183
		// under them.
		assertEquals("[220100:长春市, 220200:吉林市]", CNLocationUtil.getNextAreasByCode(220000).toString());
		assertEquals("[220102:南关区, 220183:德惠市]", CNLocationUtil.getNextAreasByCode(220100).toString());
		// A district has nothing below it and gives an empty list.
		assertTrue(CNLocationUtil.getNextAreasByCode(220183).isEmpty());
	}

	@Test
	public void areaName() {
		assertEquals("德惠市", CNLocationUtil.getAreaName(220183));
		// A code absent from the file gives null.
		assertNull(CNLocationUtil.getAreaName(220184));
	}

	/** The named class and its inner classes loaded anew, so that their first load runs again. */
	private static Class<?> freshLoad(final String name) throws Exception {
		// Classes whose names start with `name`, which covers its nested Name$… classes, are
		// defined here from the parent's .class bytes. This gives them fresh static state. Every
		// other class is delegated to the parent.
		ClassLoader loader = new ClassLoader(ConfHostsTest.class.getClassLoader()) {
			protected synchronized Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
				if (!n.startsWith(name)) {
					return super.loadClass(n, resolve);
				}
				// Returns the class this loader already defined, because a second defineClass for
				// the same name would throw LinkageError.
				Class<?> c = findLoadedClass(n);
				try {
					byte[] b = IOUtils.toByteArray(getParent().getResourceAsStream(n.replace('.', '/') + ".class"));
					return c != null ? c : defineClass(n, b, 0, b.length);
				} catch (IOException e) {
					throw new ClassNotFoundException(n, e);
				}
			}
		};
		// Passing true runs the static initializers now, under whatever properties are set at this
		// moment.
		return Class.forName(name, true, loader);
	}

	/**
	 * Calls a public static int-argument method by reflection, because the freshly loaded class is
	 * not the one this test links to. It unwraps InvocationTargetException so the method's own
	 * exception surfaces.
	 */
	private static Object call(Class<?> c, String method, int code) throws Exception {
		try {
			return c.getMethod(method, int.class).invoke(null, code);
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}

	/** A first load that fails (a line whose code is no number) leaves the tables empty, not broken. */
	@Test
	public void aFailedFirstLoadAnswersNothingFound() throws Exception {
		// Built from the live server, so the malformed files are fetched from the same host.
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		String channelUrl = System.getProperty("channel.url"), areaUrl = System.getProperty("areacode.url");
		System.setProperty("channel.url", base + "/bad_channel.properties");
		System.setProperty("areacode.url", base + "/bad_areacode.properties");
		try {
			// CNLocationUtil loads first and ChannelIdName second. Each load reads its URL at that
			// moment.
			Class<?> areas = freshLoad(CNLocationUtil.class.getName());
			assertNull(call(areas, "getAreaName", 110000));
			assertTrue(((List<?>) call(areas, "getNextAreasByCode", 0)).isEmpty());
			assertNull(call(freshLoad(ChannelIdName.class.getName()), "getNameById", 1));
		} finally {
			// Restored in finally so the rest of the class sees the URLs set at startup even when
			// an assertion fails.
			System.setProperty("channel.url", channelUrl);
			System.setProperty("areacode.url", areaUrl);
		}
	}
}
