package com.eltevel.utils.client;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * One face over the two memcached clients that BaseClient builds: com.danga's MemCachedClient and
 * xmemcached's MemcachedClient.
 */
public interface MemcachedClientAdapter {

  long decr(String key);

  void delete(String key);

  Object get(String key);

  /**
   * The native client under this adapter.
   */
  Object getMemcached();

  <T> Map<String, T> getMulti(Collection<String> keys);

  <T> Map<String, T> getMulti(String[] keys);

  Object[] getMultiArray(String[] keys);

  String getString(String fieldKey);

  long incr(String key);

  boolean keyExists(String key);

  void replace(String key, Object value, Date expiration);

  void set(String key, Object value, Date expiration);
}
