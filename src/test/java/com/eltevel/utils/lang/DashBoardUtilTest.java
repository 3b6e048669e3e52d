/*
 * Tests DashBoardUtil.reporetDailyInputValue against a local HTTP server. The server echoes the
 * raw query string and answers 500 when the item is "broken". The dashboard.url system property
 * points the utility at that server for the lifetime of the class.
 */
package com.eltevel.utils.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class DashBoardUtilTest {

	private static HttpServer server;

	@BeforeClass
	public static void startDashboard() throws IOException {
		// Port 0 lets the system choose a free port, which is read back once the server is bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/webserv/input.do", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String query = exchange.getRequestURI().getRawQuery();
				byte[] body = ("saved " + query).getBytes("UTF-8");
				// A 500 for the item "broken" lets serverErrorThrows check that a failed answer
				// ends in an IOException.
				exchange.sendResponseHeaders(query.contains("itemName=broken") ? 500 : 200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		System.setProperty("dashboard.url",
				"http://127.0.0.1:" + server.getAddress().getPort() + "/webserv/input.do");
	}

	@AfterClass
	public static void stopDashboard() {
		// The property is cleared before stopping so that no later test in the JVM posts to a
		// closed port.
		System.clearProperty("dashboard.url");
		server.stop(0);
	}

	@Test
	public void reportsTheDailyValue() throws IOException {
		// The expected body shows the query order itemName, date, value, with the value written as
		// a plain number.
		assertEquals("saved itemName=logins&date=2024-01-02&value=42",
				DashBoardUtil.reporetDailyInputValue("2024-01-02", "logins", 42));
	}

	@Test
	public void serverErrorThrows() {
		try {
			DashBoardUtil.reporetDailyInputValue("2024-01-02", "broken", 1);
			fail();
		} catch (IOException expected) {
		}
	}
}
