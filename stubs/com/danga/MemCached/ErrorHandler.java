package com.danga.MemCached;

/**
 * Stand-in for the com.danga.MemCached memcached client (not served by any registry): the
 * callback a {@link MemCachedClient} calls when an operation fails. The whalin client's errors
 * reach it with the com.danga client that the handler was set on.
 */
public interface ErrorHandler {

	void handleErrorOnInit(MemCachedClient client, Throwable error);

	void handleErrorOnGet(MemCachedClient client, Throwable error, String cacheKey);

	void handleErrorOnGet(MemCachedClient client, Throwable error, String[] cacheKeys);

	void handleErrorOnSet(MemCachedClient client, Throwable error, String cacheKey);

	void handleErrorOnDelete(MemCachedClient client, Throwable error, String cacheKey);

	void handleErrorOnFlush(MemCachedClient client, Throwable error);

	void handleErrorOnStats(MemCachedClient client, Throwable error);
}
