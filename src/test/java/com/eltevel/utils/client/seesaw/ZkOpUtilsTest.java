/*
 * Runs ZkOpUtils against the in-process server from ZkTestServer. It checks that calls return 0 on
 * success and KeeperException code values on failure instead of throwing, and that a multi-op
 * transaction is all or nothing. It also checks that one-shot watches see an asynchronous create
 * and delete, and that work goes on after a session expires. Each test creates a fresh root named
 * with System.nanoTime() and works beneath it.
 */
package com.eltevel.utils.client.seesaw;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException.Code;
import org.apache.zookeeper.Op;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.Watcher.Event.EventType;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.apache.zookeeper.ZooDefs.Ids;
import org.junit.BeforeClass;
import org.junit.Test;

import com.eltevel.utils.client.seesaw.entity.ZkData;

/** ZkOpUtils against the in-process ZooKeeper server; each test works under its own root node. */
public class ZkOpUtilsTest {

	@BeforeClass
	public static void startZooKeeper() throws Exception {
		// Later start() calls return the cached address without starting a second server.
		ZkTestServer.start();
	}

	private static String root() {
		String root = "/zk" + System.nanoTime();
		// Empty data is accepted, and 0 is the success code.
		assertEquals(0, ZkOpUtils.createNode(root, new byte[0]));
		return root;
	}

	@Test
	public void createReadUpdateListAndDeleteWithTheirErrorCodes() throws Exception {
		assertEquals(ZkTestServer.start(), ZkOpUtils.getCurrentZkUrl());
		String root = root();
		String node = root + "/a";
		assertEquals(ZkOpUtils.DEFAULT_OK_CODE, ZkOpUtils.createNode(node, "one".getBytes()));
		assertEquals(Code.NODEEXISTS.intValue(), ZkOpUtils.createNode(node, "two".getBytes()));
		// This fails with NONODE because the parent none does not exist; parents are not created.
		assertEquals(Code.NONODE.intValue(), ZkOpUtils.createNode(root + "/none/b", new byte[0]));

		ZkData data = ZkOpUtils.getData(node);
		assertEquals("one", data.getData());
		assertEquals(0, data.getStat().getVersion());
		// The version is 0 after create and 1 after this update that expects 0. It stays 1 after
		// the next update, which still expects 0 and gets BADVERSION, and becomes 2 after the
		// update with -1, which skips the version check.
		assertEquals(0, ZkOpUtils.updateNode(node, "two".getBytes(), 0));
		assertEquals(Code.BADVERSION.intValue(), ZkOpUtils.updateNode(node, "three".getBytes(), 0));
		assertEquals(0, ZkOpUtils.updateNode(node, "three".getBytes(), -1));
		assertEquals("three", ZkOpUtils.getData(node).getData());
		assertEquals(2, ZkOpUtils.getData(node).getStat().getVersion());
		// A missing node gives a ZkData that carries the code instead of an exception.
		assertEquals(Code.NONODE.intValue(), ZkOpUtils.getData(root + "/none").getCode());
		assertEquals(Code.NONODE.intValue(), ZkOpUtils.updateNode(root + "/none", new byte[0], -1));

		assertEquals(0, ZkOpUtils.createNodeEPH(root + "/e", new byte[0]));
		// Children come back as bare names in no fixed order, hence the sort.
		assertEquals(Arrays.asList("a", "e"), sorted(ZkOpUtils.getChildern(root)));
		assertTrue(ZkOpUtils.getChildern(root + "/none").isEmpty());

		// NOTEMPTY because root still holds a and e.
		assertEquals(Code.NOTEMPTY.intValue(), ZkOpUtils.deleteNode(root));
		assertEquals(0, ZkOpUtils.deleteNode(node));
		assertEquals(Code.NONODE.intValue(), ZkOpUtils.deleteNode(node));
	}

	@Test
	public void aTransactionAppliesAllOrNothing() throws Exception {
		String root = root();
		assertEquals(0, ZkOpUtils.transactionOpr(Arrays.asList(create(root + "/a"), create(root + "/b"))));
		assertEquals(Arrays.asList("a", "b"), sorted(ZkOpUtils.getChildern(root)));

		// /c comes first but is not kept, because /a already exists and so the whole transaction
		// fails.
		int code = ZkOpUtils.transactionOpr(Arrays.asList(create(root + "/c"), create(root + "/a")));
		assertEquals(Code.NODEEXISTS.intValue(), code);
		assertEquals(Arrays.asList("a", "b"), sorted(ZkOpUtils.getChildern(root)));
		try {
			ZkOpUtils.processException(code);
			fail();
		} catch (Exception expected) {
			assertEquals("Node exists!", expected.getMessage());
		}
		// Code 0 returns without throwing.
		ZkOpUtils.processException(0);
	}

	@Test
	public void watchesSeeTheAsynchronousCreateAndDelete() throws Exception {
		String node = root() + "/w";
		final BlockingQueue<EventType> events = new LinkedBlockingQueue<EventType>();
		Watcher watcher = new Watcher() {
			public void process(WatchedEvent event) {
				events.add(event.getType());
			}
		};
		// The watch is set on a node that does not exist yet, and a ZooKeeper watch fires only
		// once, so it is set again before the delete.
		ZkOpUtils.setWatch(node, watcher);
		ZkOpUtils.createNodeAsy(node, "x".getBytes());
		assertEquals(EventType.NodeCreated, events.poll(5, TimeUnit.SECONDS));
		assertEquals("x", ZkOpUtils.getData(node).getData());

		ZkOpUtils.setWatch(node, watcher);
		ZkOpUtils.deleteNodeAsy(node);
		assertEquals(EventType.NodeDeleted, events.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void aSessionNotReplacedOnExpiryIsMadeAgainOnNextUse() throws Exception {
		String root = root();
		// the replacement's address cannot be parsed, so making it fails
		((Watcher) ZkSessionFactory.newZkSession("127.0.0.1:port")).process(
				new WatchedEvent(EventType.None, KeeperState.Expired, null));
		// The expired session was not replaced, yet this create is expected to succeed on a
		// session made afresh.
		assertEquals(0, ZkOpUtils.createNode(root + "/after", new byte[0]));
		assertEquals(Arrays.asList("after"), ZkOpUtils.getChildern(root));
	}

	private static Op create(String path) {
		return Op.create(path, new byte[0], Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
	}

	/**
	 * Sorts the list in place and returns the same list.
	 */
	private static <T extends Comparable<T>> java.util.List<T> sorted(java.util.List<T> list) {
		Collections.sort(list);
		return list;
	}
}
