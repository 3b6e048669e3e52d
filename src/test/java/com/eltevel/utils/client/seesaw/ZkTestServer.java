package com.eltevel.utils.client.seesaw;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * The real ZooKeeper server, started once per test JVM on a free loopback port and left running; zookeeper.servers
 * points ZkOpUtils at it (set before ZkOpUtils loads). A tick of 500 ms lets the client's 10-second session stand.
 */
public final class ZkTestServer {

	private static String address;

	public static synchronized String start() throws Exception {
		if (address == null) {
			File dir = Files.createTempDirectory("zk").toFile();
			ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
			factory.startup(new ZooKeeperServer(dir, dir, 500));
			address = "127.0.0.1:" + factory.getLocalPort();
			System.setProperty("zookeeper.servers", address);
		}
		return address;
	}
}
