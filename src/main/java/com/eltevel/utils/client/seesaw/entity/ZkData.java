/*
 * Carries the result of a ZooKeeper read: the data string, the node's Stat and a result code.
 */
package com.eltevel.utils.client.seesaw.entity;

import java.io.Serializable;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;

/**
 * 封装查询Zookeeper后返回的值
 */
public class ZkData implements Serializable {

	private static final long serialVersionUID = -5269431952223854928L;
	/**
     * 返回值
     */
    private String data;
    /**
     * 节点的Stat信息
     */
    private Stat stat;

    /**
     * Defaults to the value of KeeperException.Code.OK, so a result whose code is never set reads
     * as success.
     */
    private int code = KeeperException.Code.OK.intValue();

    public int getCode() {
        return code;
    }

    public String getData() {
        return data;
    }

    public Stat getStat() {
        return stat;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setStat(Stat stat) {
        this.stat = stat;
    }

    @Override
    public String toString() {
        return "ZkData [data=" + data + ", stat=" + stat + ", code=" + code
                + "]";
    }

}
