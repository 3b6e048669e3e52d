package com.danga.MemCached;

import java.util.Date;
import java.util.Map;

/**
 * Stand-in for the com.danga.MemCached memcached client (not served by any registry): a client
 * over a named {@link SockIOPool}. Each call is handed on to com.whalin.MemCached.MemCachedClient
 * (Memcached-Java-Client 3.0.2), whose setCompressEnable, setCompressThreshold and setErrorHandler
 * always throw. Those are done here: the compress settings are kept (the whalin client stores
 * values uncompressed), and the whalin client is built with a handler that passes its errors on to
 * the {@link ErrorHandler} set here, called with this client.
 */
public class MemCachedClient {

	private final com.whalin.MemCached.MemCachedClient client;
	private volatile ErrorHandler errorHandler;
	private boolean compressEnable;
	private long compressThreshold;

	/** A client over the pool named "default". */
	public MemCachedClient() {
		this(null);
	}

	public MemCachedClient(String poolName) {
		client = new com.whalin.MemCached.MemCachedClient(poolName, true, false, null, new Relay());
	}

	public void setErrorHandler(ErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}

	public void setCompressEnable(boolean compressEnable) {
		this.compressEnable = compressEnable;
	}

	public void setCompressThreshold(long compressThreshold) {
		this.compressThreshold = compressThreshold;
	}

	public void setPrimitiveAsString(boolean primitiveAsString) {
		client.setPrimitiveAsString(primitiveAsString);
	}

	public boolean keyExists(String key) {
		return client.keyExists(key);
	}

	public boolean set(String key, Object value) {
		return client.set(key, value);
	}

	public boolean set(String key, Object value, Date expiry) {
		return client.set(key, value, expiry);
	}

	public boolean replace(String key, Object value, Date expiry) {
		return client.replace(key, value, expiry);
	}

	public Object get(String key) {
		return client.get(key);
	}

	public Map<String, Object> getMulti(String[] keys) {
		return client.getMulti(keys);
	}

	public Object[] getMultiArray(String[] keys) {
		return client.getMultiArray(keys);
	}

	public boolean delete(String key) {
		return client.delete(key);
	}

	public long incr(String key) {
		return client.incr(key);
	}

	public long decr(String key) {
		return client.decr(key);
	}

	/** Hands the whalin client's errors on to the handler set on this client. */
	private class Relay implements com.whalin.MemCached.ErrorHandler {

		public void handleErrorOnInit(com.whalin.MemCached.MemCachedClient c, Throwable e) {
			ErrorHandler h = errorHandler;
			if (h != null) {
				h.handleErrorOnInit(MemCachedClient.this, e);
			}
		}

		public void handleErrorOnGet(com.whalin.MemCached.MemCachedClient c, Throwable e, String key) {
			ErrorHandler h = errorHandler;
			if (h != null) {
				h.handleErrorOnGet(MemCachedClient.this, e, key);
			}
		}

		public void handleErrorOnGet(com.whalin.MemCached.MemCachedClient c, Throwable e, String[] keys) {
			ErrorHandler h = errorHandler;
			if (h != null) {
				h.handleErrorOnGet(MemCachedClient.this, e, keys);
			}
		}

		public void handleErrorOnSet(com.whalin.MemCached.MemCachedClient c, Throwable e, String key) {
			ErrorHandler h = errorHandler;
			if (h != null) {
				h.handleErrorOnSet(MemCachedClient.this, e, key);
			}
		}

		public void handleErrorOnDelete(com.whalin.MemCached.MemCachedClient c, Throwable e, String key) {
			ErrorHandler h = errorHandler;
			if (h != null) {
				h.handleErrorOnDelete(MemCachedClient.this, e, key);
			}
		}

		public void handleErrorOnFlush(com.whalin.MemCached.MemCachedClient c, Throwable e) {
			ErrorHandler h = errorHandler;
			if (h != null) {
				h.handleErrorOnFlush(MemCachedClient.this, e);
			}
		}

		public void handleErrorOnStats(com.whalin.MemCached.MemCachedClient c, Throwable e) {
			ErrorHandler h = errorHandler;
			if (h != null) {
				h.handleErrorOnStats(MemCachedClient.this, e);
			}
		}
	}
}
