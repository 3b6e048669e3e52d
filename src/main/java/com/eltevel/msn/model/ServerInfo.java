package com.eltevel.msn.model;

/**
 * A server address given in a command line as "host:port".
 */
public class ServerInfo {

	private String host;
	private int port;

	public ServerInfo(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
