package com.eltevel.utils.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Embedded Jetty on free loopback ports, each context set up as a web.xml would: filters with
 * their init-params on /*, in order, in front of one servlet; and a plain HTTP call.
 */
public class JettyTestSupport {

	private final List<Server> servers = new ArrayList<Server>();

	/** A web application with sessions, the given servlet on /*. */
	public static ServletContextHandler webApp(Servlet servlet) {
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(new ServletHolder(servlet), "/*");
		return context;
	}

	/** A filter on /*, after those added before; params are init-param names and values in turn. */
	public static void filter(ServletContextHandler context, Class<? extends Filter> filter, String... params) {
		FilterHolder holder = context.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
		for (int i = 0; i < params.length; i += 2) {
			holder.setInitParameter(params[i], params[i + 1]);
		}
	}

	/** Starts the application and gives its base URL. */
	public String start(ServletContextHandler context) throws Exception {
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		server.setHandler(context);
		servers.add(server);
		server.start();
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public void stopAll() throws Exception {
		for (Server server : servers) {
			server.stop();
		}
	}

	/** A GET, or a POST of body; headers are names and values in turn. */
	public static HttpURLConnection call(String url, byte[] body, String... headers) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		for (int i = 0; i < headers.length; i += 2) {
			c.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body);
		}
		c.getResponseCode();
		return c;
	}

	public static String text(HttpURLConnection c, String charset) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
		}
		return out.toString(charset);
	}
}
