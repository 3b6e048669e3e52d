package com.eltevel.utils.client;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.danga.MemCached.MemCachedClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * BaseClient against memcached on 127.0.0.1:11211 and a local server for its properties and reports, which
 * answers other requests with the method, query and body it got.
 */
public class BaseClientTest {

	/**
	 * HTTPLongClientTest also starts and stops this server through the static methods below, so
	 * both classes share it.
	 */
	private static HttpServer server;
	static String base;
	/**
	 * Volatile because the test thread writes it and the server's handler thread reads it.
	 */
	private static volatile String propsText;
	private static final BlockingQueue<String> reports = new LinkedBlockingQueue<String>();

	static class Client extends BaseClient {
		Client(String addr) {
			super(addr);
		}

		Client(String addr, String serviceName, String version) {
			super(addr, serviceName, version);
		}

		public boolean safeCheck() {
			return true;
		}
	}

	@BeforeClass
	public static void startServer() throws IOException {
		// Port 0 binds a free port, and backlog 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				String body = IOUtils.toString(exchange.getRequestBody(), "UTF-8");
				if (path.equals("/report")) {
					reports.add(body);
				}
				// The echo is the method, a space, the raw query, a space and the body, so a GET
				// with query a=1 and no body gives "GET a=1 ". A request with no query prints
				// null, as in "POST null tag=x&tag=y".
				byte[] answer = (path.equals("/props") ? propsText : exchange.getRequestMethod() + " "
						+ exchange.getRequestURI().getRawQuery() + " " + body).getBytes("UTF-8");
				boolean head = exchange.getRequestMethod().equals("HEAD");
				// A length of -1 tells HttpExchange that no body follows, which HEAD needs;
				// /missing answers 404 but still carries the echo for other methods.
				exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, head ? -1 : answer.length);
				OutputStream out = exchange.getResponseBody();
				if (!head) {
					out.write(answer);
				}
				out.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	/** Runs a step of the client's 60-second task now. */
	private static void runTask(BaseClient client, String step) throws Exception {
		// getDeclaredMethod finds only no-argument methods declared on BaseClient itself, and
		// setAccessible lets the test call them even when they are not public.
		Method method = BaseClient.class.getDeclaredMethod(step);
		method.setAccessible(true);
		method.invoke(client);
	}

	private static Date inAMinute() {
		return new Date(System.currentTimeMillis() + 60000);
	}

	@Test
	public void clientsBuiltFromTheFetchedPropertiesSetAndGet() {
		String n = "bc" + System.nanoTime();
		propsText = "memcache.d" + n + ".servers=127.0.0.1:11211\nxmemcache.x" + n + ".servers=127.0.0.1:11211\n";
		Client client = new Client(base + "/props");

		MemCachedClient danga = client.getMemCacheClient("d" + n);
		assertTrue(danga.set(n + "a", "one"));
		assertEquals("one", danga.get(n + "a"));

		MemcachedClientAdapter xmem = client.getMemCacheClientAdapter("x" + n);
		assertTrue(xmem.getMemcached() instanceof net.rubyeye.xmemcached.MemcachedClient);
		xmem.set(n + "b", "two", inAMinute());
		assertEquals("two", xmem.getString(n + "b"));
		// The array follows key order and holds null for the key that was never set.
		assertArrayEquals(new Object[] { null, "two" }, xmem.getMultiArray(new String[] { n + "c", n + "b" }));

		// a name with only memcache.* servers gets an adapter over the com.danga client
		MemcachedClientAdapter omem = client.getMemCacheClientAdapter("d" + n);
		assertTrue(omem.getMemcached() instanceof MemCachedClient);
		assertArrayEquals(new Object[] { "one", null }, omem.getMultiArray(new String[] { n + "a", n + "c" }));
		omem.delete(n + "a");
		assertFalse(omem.keyExists(n + "a"));
	}

	@Test
	public void theReloadTakesUpAChangedServersList() throws Exception {
		String n = "rl" + System.nanoTime();
		// Binding port 0 and closing the socket at once gives a port with no listener, so the
		// first server list points nowhere.
		ServerSocket gone = new ServerSocket(0);
		int deadPort = gone.getLocalPort();
		gone.close();
		propsText = "memcache.d" + n + ".servers=127.0.0.1:" + deadPort + "\nxmemcache.x" + n + ".servers=127.0.0.1:"
				+ deadPort + "\n";
		Client client = new Client(base + "/props");
		MemCachedClient danga = client.getMemCacheClient("d" + n);
		MemcachedClientAdapter xmem = client.getMemCacheClientAdapter("x" + n);
		// Against the dead port, set gives false and get gives null without throwing.
		assertFalse(danga.set(n, "one"));
		xmem.set(n, "two", inAMinute());
		assertNull(xmem.get(n));

		propsText = propsText.replace(String.valueOf(deadPort), "11211");
		runTask(client, "checkPropAddr");

		// The danga and xmem objects taken before the reload now reach port 11211, so existing
		// clients take up the new list.
		assertTrue(danga.set(n, "one"));
		assertEquals("one", danga.get(n));
		xmem.set(n, "two", inAMinute());
		assertEquals("two", xmem.get(n));
	}

	@Test
	public void theReportReachesTheReportAddress() throws Exception {
		String n = "rp" + System.nanoTime();
		// reportAddr sends reports back to this server's /report, where the handler queues them.
		propsText = "reportAddr=" + base + "/report\nmemStatistics=true\nhttpStatistics=true\nxmemcache.x" + n
				+ ".servers=127.0.0.1:11211\n";
		Client client = new Client(base + "/props", "svc" + n, "1.0");
		client.setApp("app" + n);
		MemcachedClientAdapter xmem = client.getMemCacheClientAdapter("x" + n);
		// Two gets on an unset key become a call counter of 2 and an error counter of 0 in the
		// report.
		xmem.get(n);
		xmem.get(n);
		HTTPLongClientEx http = client.newInstanceHTTPLongClient(2000);
		assertEquals("GET a=1 ", http.geturlcontent(base + "/api?a=1", true, "UTF-8"));
		try {
			// The 404 counts as one more HTTP call and one error, which gives the host 2 calls and
			// 1 error below.
			http.geturlcontent2(base + "/missing", false, new HashMap<String, Object>(), "UTF-8");
			fail();
		} catch (RuntimeException expected) {
		}

		runTask(client, "collectReport");
		ReportSummary summary = ReportSummary.readValue(reports.poll(10, TimeUnit.SECONDS));
		assertEquals("app" + n, summary.getAppName());
		assertEquals("svc" + n, summary.getServiceName());
		assertEquals("1.0", summary.getVersion());
		assertReport(summary.getMemcachedCallReports().get(0), "get", "x" + n, 2);
		assertReport(summary.getMemcachedErrorReport().get(0), "get", "x" + n, 0);
		// HTTP reports give the remote address as host:port with no scheme.
		String host = base.substring("http://".length());
		Map<String, Integer> calls = new HashMap<String, Integer>();
		for (StatisticsReport report : summary.getHttpCallReport()) {
			assertEquals("svc" + n, report.getStatisticsName());
			calls.put(report.getRemoteAddr(), report.getCounter());
		}
		assertEquals(2, calls.get(host).intValue());
		assertReport(summary.getHttpErrorReport().get(0), "svc" + n, host, 1);

		// counts start again after each report
		runTask(client, "collectReport");
		summary = ReportSummary.readValue(reports.poll(10, TimeUnit.SECONDS));
		// After a report, the memcached entry stays with a zero counter while the HTTP call list
		// is empty.
		assertEquals(0, summary.getMemcachedCallReports().get(0).getCounter());
		assertTrue(summary.getHttpCallReport().isEmpty());
	}

	@Test
	public void aFullReloadBuildsTheClientFromTheNewSettings() throws Exception {
		String n = "fr" + System.nanoTime();
		ServerSocket gone = new ServerSocket(0);
		int deadPort = gone.getLocalPort();
		gone.close();
		// With reload=true on this name, checkPropAddr is expected to rebuild its client from the
		// changed list.
		propsText = "xmemcache.x" + n + ".servers=127.0.0.1:" + deadPort + "\nxmemcache.x" + n + ".reload=true\n";
		Client client = new Client(base + "/props");
		assertNull(client.getMemCacheClientAdapter("x" + n).get(n));

		propsText = propsText.replace(String.valueOf(deadPort), "11211");
		runTask(client, "checkPropAddr");
		// The adapter is fetched again after the reload, because this test checks the adapter
		// returned now and not the one from before.
		MemcachedClientAdapter xmem = client.getMemCacheClientAdapter("x" + n);
		xmem.set(n, "two", inAMinute());
		assertEquals("two", xmem.get(n));
	}

	@Test
	public void aClientStartsNoThreadThatKeepsTheJvmAlive() {
		propsText = "retry=false\n";
		// The snapshot is taken before construction, so threads already running are not counted.
		Set<Thread> started = nonDaemonThreads();
		new Client(base + "/props");
		assertStartedNone(started);
	}

	/** The live threads that keep the JVM running. */
	static Set<Thread> nonDaemonThreads() {
		Set<Thread> threads = new HashSet<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// isAlive drops threads that ended after getAllStackTraces took its snapshot.
			if (!thread.isDaemon() && thread.isAlive()) {
				threads.add(thread);
			}
		}
		return threads;
	}

	/** No thread that keeps the JVM running was started since before was taken. */
	static void assertStartedNone(Set<Thread> before) {
		Set<Thread> started = nonDaemonThreads();
		// Only threads that are new since the snapshot remain, and the failure message lists them.
		started.removeAll(before);
		assertTrue(started.toString(), started.isEmpty());
	}

	private static void assertReport(StatisticsReport report, String name, String remoteAddr, int counter) {
		assertEquals(name, report.getStatisticsName());
		assertEquals(remoteAddr, report.getRemoteAddr());
		assertEquals(counter, report.getCounter());
	}
}
