/*
 * Builds ZkSession objects whose ZooKeeper client is opened lazily, shared among them, and rebuilt
 * after session expiry. getZkSession opens the client on first use under a class lock.
 * closeZkSession closes and clears it so the next getZkSession reopens with the current url.
 * process watches connection state and replaces the client when the session expires.
 */
package com.eltevel.utils.client.seesaw;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

public final class ZkSessionFactory {
	public static final ZkSession newZkSession(String url) {
		return new ZkSessionImpl(url);
	}

	private static final class ZkSessionImpl implements ZkSession, Watcher {

		/**
		 * Static, so every ZkSessionImpl shares one client while each keeps its own url; closing
		 * through any instance closes it for all.
		 */
		private static ZooKeeper zk;
		private static Logger logger = Logger.getLogger(ZkSessionImpl.class);
	    private String url;
		public ZkSessionImpl(String url) {
			this.url = url;
		}

		/**
		 * force replaces the client unconditionally after expiry; otherwise null is rechecked
		 * under the lock so racing getZkSession calls open only one client. 10000 is the session
		 * timeout in milliseconds.
		 */
		private void createZkSession(boolean force) throws Exception {
			synchronized (ZkSessionImpl.class) {
				if (force) {
					zk = newZooKeeper(url, 10000, this);
				} else if (zk == null) {
					try {
						zk = newZooKeeper(url, 10000, this);
					} catch (IOException e) {
						logger.error(e.getMessage(), e);
						throw e;
					}
				}
			}
		}

		private void internalClose() throws Exception {
			try {

				ZooKeeper zk = ZkSessionImpl.zk;
				if (zk != null) {
					// Swaps in a no-op default watcher so events from the closing client never
					// reach process, which would rebuild the client on Expired.
					zk.register(new Watcher() {
						public void process(WatchedEvent event) {
						}
					});
					zk.close();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		private ZooKeeper newZooKeeper(String url, int timeout, Watcher watcher)
				throws Exception {
			return new ZooKeeper(url, timeout, watcher);
		}

		public void closeZkSession() throws Exception {
			internalClose();
			zk = null;
		}

		public ZooKeeper getZkSession() {
			ZooKeeper zk = null;
			try {
				if (ZkSessionImpl.zk == null) {
					createZkSession(false);
				}
				zk = ZkSessionImpl.zk;
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			return zk;
		}

		public String getZkUrl() {
			return url;
		}

		public void process(WatchedEvent event) {
			if (event.getType() == Watcher.Event.EventType.None) {
				switch (event.getState()) {
				// On expiry the old client is closed and a new one is forced with the current url.
				// If that fails the field is left null, so the next getZkSession tries again.
				// Other states are left to the client's own reconnect.
				case Expired:
					try {
						closeZkSession();
						createZkSession(true);
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
					break;
				default:
					break;
				}
			}
		}

		public void setZkUrl(String url) {
			this.url = url;
		}

	}
}
