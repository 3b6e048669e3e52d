/*
 * Integration tests for BaseClientS load balancing, server removal, slow-server degradation and
 * call statistics, run against an in-process ZooKeeper and local HTTP servers. start runs once to
 * launch ZooKeeper and the configuration server. Each test registers servers under a service name
 * made unique with System.nanoTime, so all tests share one ZooKeeper tree without reusing nodes.
 * reached and count tally which servers answer a run of calls. AppMonitor steps that normally run
 * on a timer are invoked directly by reflection through run.
 */
package com.eltevel.utils.client;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.eltevel.utils.client.seesaw.AppMonitor;
import com.eltevel.utils.client.seesaw.ZkOpUtils;
import com.eltevel.utils.client.seesaw.entity.ServerInfo;
import com.eltevel.utils.client.seesaw.entity.ZkData;
import com.eltevel.utils.client.seesaw.lbstrategy.RoundRobinStrategy;
import com.eltevel.utils.client.seesaw.ZkTestServer;
import com.eltevel.utils.json.JsonTool;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * BaseClientS calls services whose servers are registered in the in-process ZooKeeper as a deployment does:
 * /seesaw/<svc>/server/<node> holds the server's JSON. Each server is a local HTTP server answering with its name,
 * the method, path, query and body it got (after 1.5 s for a path ending in /slow); /props is the client's
 * configuration, which sets nothing it reads but the lines given as its query.
 */
public class BaseClientSTest {

	/**
	 * URL of the configuration server's /props path. It is set by start before any Client is
	 * built, and the one-argument Client constructor uses it.
	 */
	private static String props;

	@BeforeClass
	public static void start() throws Exception {
		// ZooKeeper must start first because it sets zookeeper.servers, which ZkOpUtils reads.
		ZkTestServer.start();
		props = "http://127.0.0.1:" + serve("conf").getAddress().getPort() + "/props";
	}

	/**
	 * Every constructor sets app to "demo". With app cleared to null, httpGet throws
	 * IllegalArgumentException, as aServiceWithoutLiveServersOrAppFails shows.
	 */
	static class Client extends BaseClientS {
		Client(String service) {
			this(props, service);
		}

		Client(String addr, String service) {
			super(addr, service, "1.0");
			setApp("demo");
		}

		Client(String addr, String service, int soTimeout) {
			super(addr, service, "1.0", soTimeout);
			setApp("demo");
		}

		public boolean safeCheck() {
			return true;
		}
	}

	private static HttpServer serve(final String name) throws IOException {
		// Port 0 lets the system pick a free port; callers read it back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String body = IOUtils.toString(exchange.getRequestBody(), "UTF-8");
				String query = exchange.getRequestURI().getQuery();
				if (exchange.getRequestURI().getPath().endsWith("/slow")) {
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						throw new IOException(e);
					}
				}
				// /props answers "retry=false" with the query on the next line, so
				// "?httpStatistics=true" becomes a second property. Any other path echoes "name
				// METHOD uri body"; for example, "a GET //ctx//api?x=1 " when the body is empty.
				byte[] answer = (exchange.getRequestURI().getPath().equals("/props") ? "retry=false\n"
						+ (query == null ? "" : query) : name + " "
						+ exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body).getBytes("UTF-8");
				// The length is the byte count, because the answer may hold multi-byte UTF-8
				// characters.
				exchange.sendResponseHeaders(200, answer.length);
				OutputStream out = exchange.getResponseBody();
				out.write(answer);
				out.close();
			}
		});
		server.start();
		return server;
	}

	/** Starts a server called name and registers it for service with the given status; returns its node. */
	private static String register(String service, String name, String status) throws Exception {
		for (String path : new String[] { "/seesaw", "/seesaw/" + service, "/seesaw/" + service + "/server",
				"/seesaw/" + service + "/client" }) {
			// Parent nodes are created on every call and the result is ignored, since earlier
			// registrations for the service may already have made them.
			ZkOpUtils.createNode(path, new byte[0]);
		}
		String node = "/seesaw/" + service + "/server/" + name;
		// The new server node must return 0. Its HTTP server is started here and is never stopped.
		assertEquals(0, ZkOpUtils.createNode(node, serverJson(name, serve(name).getAddress().getPort(), status)));
		return node;
	}

	/**
	 * Tests use the status "0" or "OK" for servers expected to get calls, and "3" for one expected
	 * not to.
	 */
	private static byte[] serverJson(String name, int port, String status) {
		ServerInfo info = new ServerInfo();
		info.setIp("127.0.0.1");
		info.setPort(String.valueOf(port));
		info.setContext("ctx");
		info.setStatus(status);
		info.setPath(name);
		return JsonTool.writeValueAsString(info.toJsonMap()).getBytes();
	}

	/** Names of the servers that n GET calls reach, as "a a b". */
	private static String reached(BaseClientS client, int n) throws Exception {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < n; i++) {
			// The first word of the echoed answer is the name of the server that answered.
			names.append(i > 0 ? " " : "").append(client.httpGet(new HashMap<String, Object>(), "api", null).split(" ")[0]);
		}
		return names.toString();
	}

	private static int count(String names, String name) {
		// For example, count("a b a", "a") is 2.
		return java.util.Collections.frequency(java.util.Arrays.asList(names.split(" ")), name);
	}

	@Test
	public void httpGetAndPostReachTheRegisteredServersInTurn() throws Exception {
		String svc = "s" + System.nanoTime();
		// Of a ("0"), b ("OK") and c ("3"), only a and b are expected to answer.
		String a = register(svc, "a", "0");
		register(svc, "b", "OK");
		register(svc, "c", "3");
		Client client = new Client(svc);
		// Building the client adds exactly one child node under /client.
		assertEquals(1, ZkOpUtils.getChildern("/seesaw/" + svc + "/client").size());

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("x", "1");
		String get = client.httpGet(params, "api", null);
		// The path joins the context ctx and api with doubled slashes. The query holds javaClient,
		// app, x and ver, in that order.
		assertTrue(get, get.matches("[ab] GET //ctx//api\\?javaClient=true&app=demo&x=1&ver=1\\.0 "));
		String post = client.httpPost(params, "/api", "UTF-8");
		// POST carries the parameters in its body, so the URI shows no query.
		assertTrue(post, post.matches("[ab] POST //ctx//api .*"));
		// Consecutive calls go to different servers.
		assertNotEquals(get.charAt(0), post.charAt(0));
		for (String param : new String[] { "x=1", "app=demo", "javaClient=true", "ver=1.0" }) {
			assertTrue(post, post.contains(param));
		}
		String names = reached(client, 4);
		// Four calls over two live servers give two calls to each.
		assertEquals(names, 2, count(names, "a"));
		assertEquals(names, 2, count(names, "b"));

		// a's status turns DOWN: the watch reloads the list and a is left out
		ZkData data = ZkOpUtils.getData(a);
		// Replaces a's status "0" with "3" in its stored JSON; version -1 writes regardless of the
		// node's version.
		ZkOpUtils.updateNode(a, data.getData().replace("\"0\"", "\"3\"").getBytes(), -1);
		// Waits up to 100 polls of 50 ms for the watch to reload the list; the assertion that
		// follows fails if the reload never happens.
		awaitServers(client, 1);
		assertEquals("b b b", reached(client, 3));
		// a server registered later joins the turn
		register(svc, "e", "0");
		awaitServers(client, 2);
		names = reached(client, 4);
		assertEquals(names, 2, count(names, "e"));
	}

	private static void awaitServers(BaseClientS client, int n) throws Exception {
		for (int i = 0; i < 100 && client.getSeesawClientInitializer().getAvailableServers(false).size() != n; i++) {
			Thread.sleep(50);
		}
	}

	@Test
	public void twoServicesInOneJvmEachReachTheirOwnServers() throws Exception {
		String one = "o" + System.nanoTime(), two = "t" + System.nanoTime();
		register(one, "one", "0");
		register(two, "two", "0");
		Client first = new Client(one);
		Client second = new Client(two);
		assertEquals("one", reached(first, 1));
		assertEquals("two", reached(second, 1));
		// Each client stays on its own service's servers, even on repeated calls.
		assertEquals("one one", reached(first, 2));
	}

	@Test
	public void aServiceWithoutLiveServersOrAppFails() throws Exception {
		String svc = "d" + System.nanoTime();
		register(svc, "down", "3");
		try {
			new Client(svc);
			fail();
		} catch (RuntimeException expected) {
			// With every server at status 3, the constructor throws.
			assertTrue(expected.getMessage().contains("no alive Servers"));
		}
		try {
			// A service with no nodes at all fails with a different message.
			new Client("n" + System.nanoTime());
			fail();
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage().contains("Failed to load ServerList,from zk!"));
		}
		register(svc, "up", "0");
		Client client = new Client(svc);
		client.setApp(null);
		try {
			client.httpGet(new HashMap<String, Object>(), "api", null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void aSlowServerIsDegradedThenReleased() throws Exception {
		String svc = "m" + System.nanoTime();
		String slow = register(svc, "slow", "0");
		register(svc, "fast", "0");
		Client client = new Client(svc);
		String url = "http://127.0.0.1:" + JsonTool.readValue2Map(ZkOpUtils.getData(slow).getData(), String.class,
				String.class).get("port") + "//ctx/";

		// an average at or above the threshold (soTimeout, 1000 ms) degrades the URL to half its calls
		client.getSeesawClientInitializer().recordAccessTime(url, 5000);
		AppMonitor monitor = AppMonitor.getInstance(1000);
		// check computes the averages; 5000 ms against the 1000 ms threshold degrades the slow
		// URL.
		run(monitor, "check");
		String names = reached(client, 4);
		// The slow server gets half of its normal two calls in four.
		assertEquals(names, 1, count(names, "slow"));
		assertEquals(names, 3, count(names, "fast"));

		// the client publishes the degraded URLs in its node under /seesaw/<svc>/client
		run(monitor, "notifyListeners");
		// The node of the only client registered for this service.
		String node = "/seesaw/" + svc + "/client/" + ZkOpUtils.getChildern("/seesaw/" + svc + "/client").get(0);
		String published = ZkOpUtils.getData(node).getData();
		assertTrue(published, published.contains(url) && published.contains("Percent50Flow"));

		// after the two-minute cool-down the URL is released
		Object info = AppMonitor.getStopQueue().get(url);
		Method setStart = info.getClass().getMethod("setStopStartTime", long.class);
		setStart.setAccessible(true);
		setStart.invoke(info, System.currentTimeMillis() - 120000);
		run(monitor, "check");
		assertFalse(AppMonitor.getStopQueue().containsKey(url));
		names = reached(client, 4);
		// Released, the slow server again gets two calls in four.
		assertEquals(names, 2, count(names, "slow"));
	}

	@Test
	public void theGivenTimeoutAndStatisticsTakeEffectAndNoThreadKeepsTheJvmAlive() throws Exception {
		String svc = "g" + System.nanoTime();
		register(svc, "slow", "0");
		// Snapshots the non-daemon threads, so the check after construction can tell whether the
		// client started any.
		Set<Thread> before = BaseClientTest.nonDaemonThreads();
		Client client = new Client(props + "?httpStatistics=true", svc, 3000);
		BaseClientTest.assertStartedNone(before);
		// The given soTimeout of 3000 becomes the monitor's threshold.
		assertEquals(3000, AppMonitor.getInstance(3000).get阀值毫秒());
		// the server answers after 1.5 s: within the given 3 s, past the default 1 s
		assertTrue(client.httpGet(new HashMap<String, Object>(), "slow", null).startsWith("slow GET"));
		// A second client for the same service, with the default timeout and a fast path.
		new Client(props + "?httpStatistics=true", svc).httpGet(new HashMap<String, Object>(), "api", null);
		// Both calls are counted in one statistics entry for the service, giving a counter of 2.
		assertEquals(2, new HTTPStatisticsHandler(svc).getCallStatistics().get(0).getCounter());
	}

	@Test
	public void getParameterValuesReachTheServerWhole() throws Exception {
		String svc = "q" + System.nanoTime();
		register(svc, "q", "0");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("q", "a&b=c d 中");
		String get = new Client(svc).httpGet(params, "api", null);
		// Extracts the raw q value from the echoed query and decodes it. The &, =, space and
		// Chinese characters come back whole, so the value was not split into other parameters.
		assertEquals(get, "a&b=c d 中", URLDecoder.decode(get.replaceAll("(?s).*[?&]q=([^& ]*).*", "$1"), "UTF-8"));
	}

	@Test
	public void eachServerChangeRefreshesTheListOnce() throws Exception {
		String svc = "w" + System.nanoTime();
		String a = register(svc, "a", "0");
		String b = register(svc, "b", "0");
		final AtomicInteger refreshes = new AtomicInteger();
		// Counts every setServers call. Besides the three changes, one more call is expected,
		// giving 1 + changed.length in total.
		new Client(svc).getSeesawClientInitializer().setLBStrategy(new RoundRobinStrategy() {
			public void setServers(List<ServerInfo> servers) {
				refreshes.incrementAndGet();
				super.setServers(servers);
			}
		});
		// each change re-arms the watches; watches not yet fired must not be doubled
		String[] changed = { a, a, b };
		for (int i = 0; i < changed.length; i++) {
			// Rewriting the same data still fires the watch on a changed node.
			ZkOpUtils.updateNode(changed[i], ZkOpUtils.getData(changed[i]).getData().getBytes(), -1);
			// Waits until this change has produced its own refresh before making the next one.
			for (int j = 0; j < 100 && refreshes.get() < i + 2; j++) {
				Thread.sleep(50);
			}
		}
		// Extra wait so that any doubled watch firing would show in the count.
		Thread.sleep(500);
		assertEquals(1 + changed.length, refreshes.get());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void concurrentReportsOfOneUrlAreAllKept() throws Exception {
		final AppMonitor monitor = AppMonitor.getInstance(1000);
		// timeQueue is read by reflection as a static field, which is why get(null) works.
		Field queue = AppMonitor.class.getDeclaredField("timeQueue");
		queue.setAccessible(true);
		for (int round = 0; round < 10; round++) {
			final String url = "http://r" + System.nanoTime() + "/";
			// The latch releases all four threads at once, so their adds to the same URL overlap.
			final CountDownLatch go = new CountDownLatch(1);
			Thread[] threads = new Thread[4];
			for (int i = 0; i < threads.length; i++) {
				threads[i] = new Thread(() -> {
					try {
						go.await();
					} catch (InterruptedException e) {
					}
					for (int j = 0; j < 20000; j++) {
						monitor.add4time(url, 1);
					}
				});
				threads[i].start();
			}
			go.countDown();
			for (Thread thread : threads) {
				thread.join();
			}
			// Four threads times 20000 adds gives 80000 entries; a lost concurrent add would leave
			// fewer. Ten rounds with fresh URLs repeat the race.
			assertEquals(80000, ((Map<String, List<Long>>) queue.get(null)).get(url).size());
		}
	}

	/** Runs now a step that the monitor runs every 15 seconds. */
	private static void run(AppMonitor monitor, String step) throws Exception {
		// Looks up a private no-argument method by name and runs it on the given monitor.
		Method method = AppMonitor.class.getDeclaredMethod(step);
		method.setAccessible(true);
		method.invoke(monitor);
	}
}
