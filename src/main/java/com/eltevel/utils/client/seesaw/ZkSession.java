/*
 * Holds one ZooKeeper client and the connection string used to open it.
 */
package com.eltevel.utils.client.seesaw;

import org.apache.zookeeper.ZooKeeper;

public interface ZkSession {
	void closeZkSession() throws Exception;
	ZooKeeper getZkSession();
	String getZkUrl();
	void setZkUrl(String url);
}
