/*
 * Static helpers that run ZooKeeper create, delete, read, watch and multi operations over one
 * shared session, whose connection string comes from the zookeeper.servers system property. Each
 * call gets the client through ZkSession.getZkSession, which opens it on first use. Synchronous
 * calls turn the outcome into a result: 0 (ZooKeeper's OK) on success, the KeeperException code on
 * a server-side failure, or ERROR_CODE for any other exception. Most methods retry connection loss
 * by calling themselves again, but transactionOpr and setChildWatch do not. switchZkCluster closes
 * the shared client and re-points it, so later calls reach the new cluster.
 */
package com.eltevel.utils.client.seesaw;

import com.eltevel.utils.client.seesaw.entity.ZkData;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.zookeeper.AsyncCallback;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Op;
import org.apache.zookeeper.OpResult;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;

public final class ZkOpUtils {
	/**
	 * Returned in place of a ZooKeeper code when the failure is not a KeeperException, such as an
	 * interrupt or an exception raised because getZkSession returned null.
	 */
	public static final int ERROR_CODE = -6789;
	private static Logger logger = Logger.getLogger(ZkOpUtils.class);
	/**
	 * Built when the class loads, but the ZooKeeper client underneath is only opened by the first
	 * operation that calls getZkSession.
	 */
	private static ZkSession zkSession = ZkSessionFactory
			.newZkSession(System.getProperty("zookeeper.servers", "127.0.0.1:2181"));
	/**
	 * ZooKeeper's OK code, which is 0; the int-returning methods start from this value and keep it
	 * when no exception occurs.
	 */
	public static final int DEFAULT_OK_CODE = KeeperException.Code.OK
			.intValue();

	private ZkOpUtils() {
	}

	/**
	 * Shared by createNode and createNodeEPH, which differ only in CreateMode. Nodes get the open
	 * ACL, so any client may read and change them. Failures come back as the code, for example
	 * NODEEXISTS when the path is taken or NONODE when the parent is missing.
	 */
	private static int _createNode(String path, byte[] data, CreateMode mode) {
		int result = DEFAULT_OK_CODE;
		try {
			zkSession.getZkSession().create(path, data,
					ZooDefs.Ids.OPEN_ACL_UNSAFE, mode);
		} catch (KeeperException e) {
			logger.error(e.getMessage(), e);
			result = e.code().intValue();
			switch (e.code()) {
			case CONNECTIONLOSS:
				// Retries with the same arguments, with no count or delay, and returns whatever
				// that attempt returns; a create that landed before the connection dropped can
				// come back as NODEEXISTS here.
				result = _createNode(path, data, mode);
				break;
			case OK:
				// getStackTrace()[1] is the frame that called _createNode, so the tag reads
				// createNode, createNodeEPH or, on a retry, _createNode itself.
				logger.info("["
						+ new RuntimeException().getStackTrace()[1]
								.getMethodName() + "]createNode successfully.",
						KeeperException.create(e.code(), path));
				break;
			case NONODE:
				logger.error("["
						+ new RuntimeException().getStackTrace()[1]
								.getMethodName() + "]createNode failed.",
						KeeperException.create(e.code(), path));
				break;
			default:
				logger.error("["
						+ new RuntimeException().getStackTrace()[1]
								.getMethodName() + "]createNode failed.",
						KeeperException.create(e.code(), path));
				break;
			}
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
			// Catching InterruptedException clears the thread's interrupt flag, so it is set again
			// for callers further up to see.
			Thread.currentThread().interrupt();
			result = ERROR_CODE;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			result = ERROR_CODE;
		}
		return result;
	}

	public static int createNode(String path, byte[] data) {
		// Persistent node: it stays after the session that made it ends.
		return _createNode(path, data, CreateMode.PERSISTENT);
	}

	/**
	 * Returns at once; the outcome is only logged by the callback on ZooKeeper's event thread. The
	 * data array travels as the callback context so a retry can resend the same bytes.
	 */
	public static void createNodeAsy(String path, byte[] data) {
		zkSession.getZkSession().create(path, data,
				ZooDefs.Ids.OPEN_ACL_UNSAFE,
				CreateMode.PERSISTENT,
				new AsyncCallback.StringCallback() {
					public void processResult(int rc, String path, Object ctx,
							String name) {
						// path here is the callback's own parameter, the path the request used,
						// which shadows the method argument.
						switch (KeeperException.Code.get(rc)) {
						case CONNECTIONLOSS:
							// Issues a fresh async create for the same path and bytes; there is no
							// retry limit.
							createNodeAsy(path, (byte[]) ctx);
							break;
						case OK:
							// getStackTrace()[0] is processResult itself, so these lines are
							// tagged [processResult].
							logger.info("["
									+ new RuntimeException().getStackTrace()[0]
											.getMethodName() + "]" + path
									+ " created successfully!");
							break;
						case NODEEXISTS:
							logger.warn("["
									+ new RuntimeException().getStackTrace()[0]
											.getMethodName()
									+ "]Parent already registered: " + path);
							break;
						default:
							logger.error(
									"["
											+ new RuntimeException()
													.getStackTrace()[0]
													.getMethodName()
											+ "]Something went wrong: ",
									KeeperException.create(
											KeeperException.Code.get(rc), path));
						}
					}
				}, data);
	}

	/**
	 * Ephemeral node: the server removes it when the session that made it ends, including when
	 * ZkSessionImpl replaces an expired session.
	 */
	public static int createNodeEPH(String path, byte[] data) {
		return _createNode(path, data, CreateMode.EPHEMERAL);
	}

	/**
	 * Version -1 deletes the node whatever its current version. A node with children fails with
	 * NOTEMPTY and a missing one with NONODE; both are returned as codes.
	 */
	public static int deleteNode(String path) {
		int result = DEFAULT_OK_CODE;
		try {
			zkSession.getZkSession().delete(path, -1);
		} catch (KeeperException e) {
			logger.error(e.getMessage(), e);
			result = e.code().intValue();
			switch (e.code()) {
			case CONNECTIONLOSS:
				// Retried without limit; if the first delete went through before the connection
				// dropped, this retry returns NONODE.
				result = deleteNode(path);
				break;
			case OK:
				logger.info("["
						+ new RuntimeException().getStackTrace()[1]
								.getMethodName() + "]deleteNode successfully.",
						KeeperException.create(e.code(), path));
				break;
			case NONODE:
				logger.error("["
						+ new RuntimeException().getStackTrace()[1]
								.getMethodName() + "]deleteNode failed.",
						KeeperException.create(e.code(), path));
				break;
			default:
				logger.error("["
						+ new RuntimeException().getStackTrace()[1]
								.getMethodName() + "]deleteNode failed.",
						KeeperException.create(e.code(), path));
				break;
			}
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
			Thread.currentThread().interrupt();
			result = ERROR_CODE;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			result = ERROR_CODE;
		}
		return result;
	}

	public static void deleteNodeAsy(String path) {
		// Async delete of any version; no context is passed because a retry needs only the path.
		zkSession.getZkSession().delete(path, -1,
				new AsyncCallback.VoidCallback() {
					public void processResult(int rc, String path, Object ctx) {
						switch (KeeperException.Code.get(rc)) {
						case CONNECTIONLOSS:
							deleteNodeAsy(path);
							break;
						case OK:
							// Index 1 is the frame that invoked processResult, not deleteNodeAsy,
							// because the callback runs later on another thread.
							logger.info("["
									+ new RuntimeException().getStackTrace()[1]
											.getMethodName()
									+ "]Node correctly deleted: " + path);
							break;
						default:
							logger.error("["
									+ new RuntimeException().getStackTrace()[1]
											.getMethodName()
									+ "]Failed to delete Node"
									+ KeeperException.create(
											KeeperException.Code.get(rc), path));
						}
					}
				}, null);
	}

	/**
	 * Returns the child names of path without setting a watch. On NONODE or any other failure the
	 * empty list is returned, so an empty result alone does not tell a missing node from one with
	 * no children.
	 */
	public static List<String> getChildern(String path) {
		List<String> list = new LinkedList<String>();
		try {
			list = zkSession.getZkSession().getChildren(path, false);
		} catch (KeeperException e) {
			logger.error(e.getMessage(), e);
			switch (e.code()) {
			case CONNECTIONLOSS:
				// The retry's list replaces the empty default.
				list = getChildern(path);
				break;
			case OK:
				logger.info(
						"["
								+ new RuntimeException().getStackTrace()[1]
										.getMethodName() + "]getChildren successfully.",
						KeeperException.create(e.code(), path));
				break;
			case NONODE:
				logger.error(
						"["
								+ new RuntimeException().getStackTrace()[1]
										.getMethodName() + "]getChildren failed.",
						KeeperException.create(e.code(), path));
				break;
			default:
				logger.error(
						"["
								+ new RuntimeException().getStackTrace()[1]
										.getMethodName() + "]getChildren failed.",
						KeeperException.create(e.code(), path));
				break;
			}
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return list;
	}

	public static String getCurrentZkUrl() {
		return zkSession.getZkUrl();
	}

	/**
	 * Reads the node without a watch and decodes the bytes with the platform default charset. An
	 * empty or null value leaves data unset while stat is still filled. A KeeperException sets the
	 * code but no stat, and an interrupt returns the object with neither set.
	 */
	public static ZkData getData(String path) {
		ZkData result = new ZkData();
		try {
			Stat stat = new Stat();
			byte data[] = zkSession.getZkSession().getData(path, false, stat);
			if (data != null && data.length > 0) {

				result.setData(new String(data));
			}
			result.setStat(stat);
		} catch (KeeperException e) {
			logger.error(e.getMessage(), e);
			result.setCode(e.code().intValue());
			switch (e.code()) {
			case CONNECTIONLOSS:
				// The retry's ZkData replaces this one, dropping the code just set.
				result = getData(path);
				break;
			case OK:
				logger.info(
						"["
								+ new RuntimeException().getStackTrace()[1]
										.getMethodName() + "]getData successfully.",
						KeeperException.create(e.code(), path));
				break;
			case NONODE:
				logger.error("["
						+ new RuntimeException().getStackTrace()[1]
								.getMethodName() + "]getData failed.",
						KeeperException.create(e.code(), path));
				break;
			default:
				logger.error("["
						+ new RuntimeException().getStackTrace()[1]
								.getMethodName() + "]getData failed.",
						KeeperException.create(e.code(), path));
				break;
			}
			logger.error(e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Turns an async callback code into an exception: only OK returns normally; the listed codes
	 * throw with their own message and every other code with a general one.
	 */
	public static void processException(int rc) throws Exception {
		switch (KeeperException.Code.get(rc)) {
		case CONNECTIONLOSS:
			throw new Exception("Connectionloss!");
		case OK:
			break;
		case NONODE:
			throw new Exception("Node doesn't exist!");
		case BADVERSION:
			throw new Exception("Bad Node Version!");
		case NODEEXISTS:
			throw new Exception("Node exists!");
		case NOTEMPTY:
			throw new Exception("Has Children!");
		default:
			throw new Exception("Operation is Failed!");
		}
	}

	/**
	 * exists() leaves the one-shot watcher on path whether or not the node is there, so it fires
	 * on the node's creation, deletion or data change; the returned Stat is dropped.
	 */
	public static void setWatch(String path, Watcher watcher) {
		try {
			zkSession.getZkSession().exists(path, watcher);
		} catch (KeeperException e) {
			logger.error(e.getMessage(), e);
			switch (e.code()) {
			case CONNECTIONLOSS:
				setWatch(path, watcher);
				break;
			case OK:
				logger.info(
						"["
								+ new RuntimeException().getStackTrace()[1]
										.getMethodName() + "]setWatch successfully.",
						KeeperException.create(e.code(), path));
				break;
			case NONODE:
				logger.error("["
						+ new RuntimeException().getStackTrace()[1]
								.getMethodName() + "]setWatch failed.",
						KeeperException.create(e.code(), path));
				break;
			case BADVERSION:
				logger.error("["
						+ new RuntimeException().getStackTrace()[1]
								.getMethodName() + "]setWatch failed.",
						KeeperException.create(e.code(), path));
				break;
			default:
				logger.error("["
						+ new RuntimeException().getStackTrace()[1]
								.getMethodName() + "]setWatch failed.",
						KeeperException.create(e.code(), path));
				break;
			}
			logger.error(e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Like setWatch, but the watch is on path's children, so it fires once when a child is added
	 * or removed.
	 */
	public static void setChildWatch(String path, Watcher watcher) {
		try {
			// Only the watch is wanted, so the child list is dropped. Unlike setWatch, connection
			// loss is not retried, and every failure is only logged, giving the caller no sign of
			// it.
			zkSession.getZkSession().getChildren(path, watcher);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Synchronized on ZkOpUtils.class so two switches cannot interleave. Closing first clears the
	 * shared client, so the getZkSession check below opens a new one from the new url. A non-null
	 * client means it was constructed, not that it has connected, since ZooKeeper connects in the
	 * background.
	 */
	public synchronized static void switchZkCluster(String url)
			throws Exception {

		zkSession.closeZkSession();
		zkSession.setZkUrl(url);
		if (zkSession.getZkSession() == null) {
			throw new Exception("Switch Failed!");
		}
	}

	/**
	 * Sends all ops as one multi request, so they apply together or not at all. Connection loss is
	 * returned as its code rather than retried, unlike most other methods here.
	 */
	public static int transactionOpr(Iterable<Op> ops) {
		int result = DEFAULT_OK_CODE;
		try {
			Iterator<OpResult> iterator = zkSession.getZkSession().multi(ops)
					.iterator();
			// the first error result of the transaction decides the return code
			while (iterator.hasNext()) {
				OpResult r = iterator.next();
				if (r instanceof OpResult.ErrorResult) {
					result = ((OpResult.ErrorResult) r).getErr();
					break;
				}
			}
		} catch (KeeperException e) {
			logger.error(e.getMessage(), e);
			result = e.code().intValue();
			switch (e.code()) {
			case CONNECTIONLOSS:
				logger.info("["
						+ new RuntimeException().getStackTrace()[1]
								.getMethodName() + "]transactionOpr failed.",
						KeeperException.create(e.code()));
				break;
			case OK:
				logger.info("["
						+ new RuntimeException().getStackTrace()[1]
								.getMethodName()
						+ "]transactionOpr successfully.",
						KeeperException.create(e.code()));
				break;
			case NONODE:
				logger.error("["
						+ new RuntimeException().getStackTrace()[1]
								.getMethodName() + "]transactionOpr failed.",
						KeeperException.create(e.code()));
				break;
			case BADVERSION:
				logger.error("["
						+ new RuntimeException().getStackTrace()[1]
								.getMethodName() + "]transactionOpr failed.",
						KeeperException.create(e.code()));
				break;
			case NODEEXISTS:
				logger.error("["
						+ new RuntimeException().getStackTrace()[1]
								.getMethodName() + "]transactionOpr failed.",
						KeeperException.create(e.code()));
				break;
			default:
				logger.error("["
						+ new RuntimeException().getStackTrace()[1]
								.getMethodName() + "]transactionOpr failed.",
						KeeperException.create(e.code()));
				break;
			}

		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
			Thread.currentThread().interrupt();
			result = ERROR_CODE;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			result = ERROR_CODE;
		}
		return result;
	}

	/**
	 * Writes only if the node's version equals version, with -1 matching any version; a mismatch
	 * is returned as BADVERSION. A connection-loss retry reuses the same version, so a write that
	 * landed before the drop can come back as BADVERSION when version is not -1.
	 */
	public static int updateNode(String path, byte[] data, int version)
			throws Exception {
		int result = DEFAULT_OK_CODE;
		try {
			zkSession.getZkSession().setData(path, data, version);
		} catch (KeeperException e) {
			logger.error(e.getMessage(), e);
			result = e.code().intValue();
			switch (e.code()) {
			case CONNECTIONLOSS:
				result = updateNode(path, data, version);
				break;
			case OK:
				logger.info("["
						+ new RuntimeException().getStackTrace()[1]
								.getMethodName() + "]updateNode successfully.",
						KeeperException.create(e.code(), path));
				break;
			case NONODE:
				logger.error("["
						+ new RuntimeException().getStackTrace()[1]
								.getMethodName() + "]updateNode failed.",
						KeeperException.create(e.code(), path));
				break;
			case BADVERSION:
				logger.error("["
						+ new RuntimeException().getStackTrace()[1]
								.getMethodName() + "]updateNode failed.",
						KeeperException.create(e.code(), path));
				break;
			default:
				logger.error("["
						+ new RuntimeException().getStackTrace()[1]
								.getMethodName() + "]updateNode failed.",
						KeeperException.create(e.code(), path));
				break;
			}
			logger.error(e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			result = ERROR_CODE;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			result = ERROR_CODE;
		}
		return result;
	}
}
