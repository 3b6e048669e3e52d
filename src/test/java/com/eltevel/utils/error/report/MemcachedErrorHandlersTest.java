/*
 * Each test reserves a free port and closes it, so its memcached client points at a port where
 * nothing listens. It installs an error handler on that client and issues commands that fail. It
 * then checks the handler's counters and the line written to the error report file in the
 * temporary folder. One test covers the com.danga client and the other the xmemcached adapter.
 */
package com.eltevel.utils.error.report;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.danga.MemCached.MemCachedClient;
import com.danga.MemCached.SockIOPool;
import com.eltevel.utils.client.MemCmd;
import com.eltevel.utils.client.StatisticsReport;
import com.eltevel.utils.client.XmemcachedClientAdapterImpl;

/** The memcached error handlers count failed commands per memcached name and write IO failures to the error file. */
public class MemcachedErrorHandlersTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String errorFile() throws Exception {
		// Picks the report file by its errorReport. prefix, since the rest of the name is the day.
		File[] files = folder.getRoot().listFiles((java.io.FilenameFilter) (dir, name) -> name.startsWith("errorReport."));
		return FileUtils.readFileToString(files[0], "UTF-8");
	}

	@Test
	public void comDangaClientErrorsAreCountedAndReported() throws Exception {
		ToodouErrorTool.changeReportFile(folder.getRoot() + "/errorReport");
		// Binding port 0 and closing it leaves a port number with no listener.
		ServerSocket gone = new ServerSocket(0);
		String addr = "127.0.0.1:" + gone.getLocalPort();
		gone.close();
		// getInstance takes a name, so a unique name keeps this pool apart from any other pool in
		// the JVM.
		String name = "eh" + System.nanoTime();
		SockIOPool pool = SockIOPool.getInstance(name);
		pool.setServers(new String[] { addr });
		pool.initialize();
		MemCachedClient client = new MemCachedClient(name);
		MemcachedErrorHandler handler = new MemcachedErrorHandler();
		handler.setMemName(name);
		handler.setRemoteAddr(addr);
		// Only get failures are counted.
		handler.addNeedStatMemCmds(MemCmd._get);
		client.setErrorHandler(handler);
		// A failed get gives null rather than throwing.
		assertNull(client.get("k1"));
		assertNull(client.get("k2"));

		List<StatisticsReport> reports = handler.getStatistics();
		assertEquals(1, reports.size());
		assertEquals("get", reports.get(0).getStatisticsName());
		// The remote address of the report holds the memcached name set on the handler, not the
		// server address.
		assertEquals(name, reports.get(0).getRemoteAddr());
		// Two failed gets give a count of 2.
		assertEquals(2, reports.get(0).getCounter());
		// A second read shows 0, so reading the statistics resets the counter.
		assertEquals(0, handler.getStatistics().get(0).getCounter());
		// The line carries the address, -1, the command and key, and the exception class.
		assertTrue(errorFile(), errorFile().contains("||error||memcached||" + addr + "||-1||get,k1||java.io.IOException"));
	}

	@Test
	public void xmemcachedErrorsAreCountedAndReported() throws Exception {
		ToodouErrorTool.changeReportFile(folder.getRoot() + "/errorReport");
		ServerSocket gone = new ServerSocket(0);
		InetSocketAddress dead = new InetSocketAddress("127.0.0.1", gone.getLocalPort());
		gone.close();
		MemcachedClient xmemcached = new XMemcachedClientBuilder(java.util.Arrays.asList(dead)).build();
		try {
			XmemcachedClientAdapterImpl adapter = new XmemcachedClientAdapterImpl(xmemcached);
			XmemcachedErrorHandler handler = new XmemcachedErrorHandler();
			handler.setMemName("x1");
			handler.setRemoteAddr("127.0.0.1:" + dead.getPort());
			handler.setAll(true);
			handler.addNeedStatMemCmds(MemCmd._get);
			adapter.setErrorHandler(handler);
			// Both get and getMulti fail, and both are counted under get, as the count of 2 below
			// shows.
			assertNull(adapter.get("k"));
			adapter.getMulti(new String[] { "k", "l" });
			// an IO failure is also written to the error file
			handler.handleErrorOnSet(new java.io.IOException("broken pipe"), "k");

			assertEquals(2, handler.getStatistics().get(0).getCounter());
			// Read after getStatistics, the get count is already back to 0.
			assertEquals(0, handler.getErrorStatisticsInfo("x1", "get"));
			assertEquals(1, handler.getErrorStatisticsInfo("x1", "set"));
			assertTrue(errorFile(), errorFile().contains("||error||memcached||127.0.0.1:" + dead.getPort()
					+ "||-1||set,k||java.io.IOException: broken pipe"));
		} finally {
			// Shut down in finally so the client's threads stop even when an assertion fails.
			xmemcached.shutdown();
		}
	}
}
