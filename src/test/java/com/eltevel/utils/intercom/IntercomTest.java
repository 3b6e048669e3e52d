package com.eltevel.utils.intercom;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eltevel.utils.asynlog.AsynWriterService;
import com.eltevel.utils.error.report.ToodouErrorTool;
import com.eltevel.utils.json.JsonTool;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Intercom and Intercom2 subclasses posting to a local peer, which answers 500 while
 * peerFailures lasts and records the form fields of the other posts.
 */
public class IntercomTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static HttpServer peer;
	private static String addr;
	private static final AtomicInteger peerFailures = new AtomicInteger();
	private static final BlockingQueue<Map<String, String>> posts = new LinkedBlockingQueue<Map<String, String>>();
	private static final Queue<String> journal = new ConcurrentLinkedQueue<String>();

	public static class Note extends InnerMsg {
		public String text;

		public Note() {
		}

		Note(String text) {
			this.text = text;
		}
	}

	interface Chat {
		void addSendMsg(Note msg);

		void addReceiveMsg(Note msg);

		BlockingQueue<Note> received();
	}

	/** receive fails for the first failures messages it is handed. */
	static class Chat1 extends Intercom<Note> implements Chat {
		final BlockingQueue<Note> got = new LinkedBlockingQueue<Note>();
		final AtomicInteger failures;

		Chat1(int failures) {
			super(10, addr, "chat");
			this.failures = new AtomicInteger(failures);
		}

		public void receive(Note msg) {
			take(msg, failures, got);
		}

		public BlockingQueue<Note> received() {
			return got;
		}
	}

	static class Chat2 extends Intercom2<Note> implements Chat {
		final BlockingQueue<Note> got = new LinkedBlockingQueue<Note>();
		final AtomicInteger failures;

		Chat2(int failures) {
			super(10, addr, "chat");
			this.failures = new AtomicInteger(failures);
		}

		public void receive(Note msg) {
			take(msg, failures, got);
		}

		public BlockingQueue<Note> received() {
			return got;
		}
	}

	static void take(Note msg, AtomicInteger failures, BlockingQueue<Note> got) {
		if (failures.getAndDecrement() > 0) {
			throw new IllegalStateException("busy");
		}
		got.add(msg);
	}

	@BeforeClass
	public static void startPeer() throws Exception {
		ToodouErrorTool.changeReportFile(folder.getRoot() + "/errorReport");
		Logger.getLogger(AsynWriterService.class).addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				journal.add(event.getRenderedMessage());
			}

			public boolean requiresLayout() {
				return false;
			}

			public void close() {
			}
		});
		peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		peer.createContext("/peer", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> form = null;
				if (peerFailures.getAndDecrement() <= 0) {
					form = new HashMap<String, String>();
					for (String pair : IOUtils.toString(exchange.getRequestBody(), "UTF-8").split("&")) {
						String[] kv = pair.split("=", 2);
						form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
					}
				}
				exchange.sendResponseHeaders(form == null ? 500 : 200, 2);
				OutputStream out = exchange.getResponseBody();
				out.write("ok".getBytes());
				out.close();
				// recorded once answered, so that no test ends and stops the peer before its sender has the answer
				if (form != null) {
					posts.add(form);
				}
			}
		});
		peer.start();
		addr = "http://127.0.0.1:" + peer.getAddress().getPort() + "/peer";
	}

	@AfterClass
	public static void stopPeer() {
		peer.stop(0);
	}

	/** The sender posts app and msg; the peer hands the message to its receiver's receive. */
	private void roundTrip(Chat sender, Chat receiver, String text) throws Exception {
		sender.addSendMsg(new Note(text));
		Map<String, String> post = posts.poll(10, TimeUnit.SECONDS);
		assertEquals("chat", post.get("app"));
		Note sent = JsonTool.readValue(post.get("msg"), Note.class);
		assertEquals(text, sent.text);
		receiver.addReceiveMsg(sent);
		assertEquals(text, receiver.received().poll(10, TimeUnit.SECONDS).text);
	}

	@Test
	public void intercomPostsToThePeerAndHandsOnToReceive() throws Exception {
		roundTrip(new Chat1(0), new Chat1(0), "你好 1");
	}

	@Test
	public void intercom2PostsToThePeerAndHandsOnToReceive() throws Exception {
		roundTrip(new Chat2(0), new Chat2(0), "你好 2");
	}

	/**
	 * The peer fails both tries of the first send and the receiver's first receive fails: both
	 * are retried; the journal holds the message once as sent and once as failed.
	 */
	private void retries(Chat sender, Chat receiver, String text) throws Exception {
		peerFailures.set(2);
		roundTrip(sender, receiver, text);
		assertTrue(peerFailures.get() < 0);
		long end = System.currentTimeMillis() + 5000;
		int lines;
		do {
			Thread.sleep(20);
			lines = 0;
			for (String line : journal) {
				if (line.endsWith(new Note(text).toJson())) {
					assertTrue(line, line.matches("\\d+,\\{.*"));
					lines++;
				}
			}
		} while (lines < 2 && System.currentTimeMillis() < end);
		assertEquals(2, lines);
	}

	@Test
	public void intercomRetriesAFailedSendAndAFailedReceive() throws Exception {
		retries(new Chat1(0), new Chat1(1), "again 1");
	}

	@Test
	public void intercom2RetriesAFailedSendAndAFailedReceive() throws Exception {
		retries(new Chat2(0), new Chat2(1), "again 2");
	}

	/**
	 * A receive that keeps failing is retried, each of the 3 receive threads waiting 2 seconds after a failure, as
	 * send does (without the wait, thousands of tries a second).
	 */
	@Test
	public void intercomRetriesAFailingReceiveWithPauses() throws Exception {
		Chat1 receiver = new Chat1(1000000);
		receiver.addReceiveMsg(new Note("slow"));
		Thread.sleep(1000);
		int tries = 1000000 - receiver.failures.getAndSet(0);
		assertTrue("tries " + tries, tries >= 1 && tries <= 6);
		assertEquals("slow", receiver.received().poll(10, TimeUnit.SECONDS).text);
	}
}
