package com.danga.MemCached;

/**
 * Stand-in for the com.danga.MemCached memcached client (not served by any registry): a named
 * pool of connections to memcached servers. Each call is handed on to the pool of the same name
 * of com.whalin.MemCached (Memcached-Java-Client 3.0.2), which lacks only {@link #reinitialize()}.
 */
public class SockIOPool {

	private final com.whalin.MemCached.SockIOPool pool;

	private SockIOPool(com.whalin.MemCached.SockIOPool pool) {
		this.pool = pool;
	}

	/** The pool named "default", the one a client made without a pool name uses. */
	public static SockIOPool getInstance() {
		return new SockIOPool(com.whalin.MemCached.SockIOPool.getInstance());
	}

	public static SockIOPool getInstance(String poolName) {
		return new SockIOPool(com.whalin.MemCached.SockIOPool.getInstance(poolName));
	}

	public void initialize() {
		pool.initialize();
	}

	/** Closes the pool's connections and opens it again with its current settings. */
	public void reinitialize() {
		pool.shutDown();
		pool.initialize();
	}

	public String[] getServers() {
		return pool.getServers();
	}

	public void setServers(String[] servers) {
		pool.setServers(servers);
	}

	public Integer[] getWeights() {
		return pool.getWeights();
	}

	public void setWeights(Integer[] weights) {
		pool.setWeights(weights);
	}

	public int getInitConn() {
		return pool.getInitConn();
	}

	public void setInitConn(int initConn) {
		pool.setInitConn(initConn);
	}

	public int getMinConn() {
		return pool.getMinConn();
	}

	public void setMinConn(int minConn) {
		pool.setMinConn(minConn);
	}

	public int getMaxConn() {
		return pool.getMaxConn();
	}

	public void setMaxConn(int maxConn) {
		pool.setMaxConn(maxConn);
	}

	public long getMaintSleep() {
		return pool.getMaintSleep();
	}

	public void setMaintSleep(long maintSleep) {
		pool.setMaintSleep(maintSleep);
	}

	public boolean getNagle() {
		return pool.getNagle();
	}

	public void setNagle(boolean nagle) {
		pool.setNagle(nagle);
	}

	public int getSocketTO() {
		return pool.getSocketTO();
	}

	public void setSocketTO(int socketTO) {
		pool.setSocketTO(socketTO);
	}

	public int getSocketConnectTO() {
		return pool.getSocketConnectTO();
	}

	public void setSocketConnectTO(int socketConnectTO) {
		pool.setSocketConnectTO(socketConnectTO);
	}

	public int getHashingAlg() {
		return pool.getHashingAlg();
	}

	public void setHashingAlg(int hashingAlg) {
		pool.setHashingAlg(hashingAlg);
	}

	public void setFailover(boolean failover) {
		pool.setFailover(failover);
	}

	public void setAliveCheck(boolean aliveCheck) {
		pool.setAliveCheck(aliveCheck);
	}
}
