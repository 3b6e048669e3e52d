/*
 * Holds one server node's host name, IP, port, status, version, context path and ZooKeeper path.
 * map2Obj fills the fields from a string map, and toJsonMap builds such a map back with defaults
 * applied. The two methods use the same keys, so a map from toJsonMap can be read back by map2Obj.
 * The version and servicePath fields are not carried in either map.
 */
package com.eltevel.utils.client.seesaw.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Server节点信息
 */
public class ServerInfo implements Serializable {

	private static final long serialVersionUID = -5269431952223854928L;
	/**
     * 机器名
     */
    private String hostName;
    /**
     * IP地址
     */
    private String ip;
    /**
     * 端口号
     */
    private String port;
    /**
     * 状态信息，为空时按OK处理
     */
    private String status;

    /**
     * 版本号
     */
    private int version;
    /**
     * 提供services的上下文
     */
    private String context;

    /**
     * zk path
     */
    private String path;

    /**
     * Jackson leaves this field out of JSON, both here and through the annotated getter; it is
     * also absent from both maps and from toString.
     */
    @JsonIgnore
    private String servicePath;

    public String getContext() {
        return context;
    }

    public String getHostName() {
        return hostName;
    }

    public String getIp() {
        return ip;
    }

    public String getPath() {
        return path;
    }

    public String getPort() {
        return port;
    }
    @JsonIgnore
    public String getServicePath() {
        return servicePath;
    }

    public String getStatus() {
        return status;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Keys that are missing leave the matching field null, and the key "zkPath" fills path;
     * version and servicePath are not touched.
     */
    public void map2Obj(Map<String, String> map) {
        this.setStatus(map.get("status"));
        this.setIp(map.get("ip"));
        this.setPath(map.get("zkPath"));
        this.setPort(map.get("port"));
        this.setContext(map.get("context"));
        this.setHostName(map.get("hostName"));
    }

    public void setContext(String context) {
        this.context = context;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setServicePath(String servicePath) {
        this.servicePath = servicePath;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * A null status becomes "OK" and a null ip or port becomes "". The context always starts with
     * one leading slash: "api" gives "/api", "/api" stays as it is, and null gives "/". The
     * hostName and zkPath values are copied as they are and may be null.
     */
    public Map<String, String> toJsonMap() {
        Map map = new HashMap();
        map.put("status", StringUtils.defaultString(this.getStatus(), "OK"));
        map.put("ip", StringUtils.defaultString(this.getIp(), ""));
        map.put("port", StringUtils.defaultString(this.getPort(), ""));
        map.put(
                "context",
                StringUtils.startsWithIgnoreCase(
                        StringUtils.defaultString(this.getContext(), ""), "/") ? StringUtils
                        .defaultString(this.getContext(), "") : "/"
                        + StringUtils.defaultString(this.getContext(), ""));
        map.put("hostName", this.getHostName());
        map.put("zkPath", this.getPath());
        return map;
    }

    @Override
    public String toString() {
        // version and servicePath are not printed.
        return "ServerInfo [hostName=" + hostName + ", ip=" + ip
                + ", port=" + port + ", status=" + status + ", context="
                + context + ", path=" + path + "]";
    }

}
