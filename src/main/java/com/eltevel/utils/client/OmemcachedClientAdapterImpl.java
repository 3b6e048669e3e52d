/*
 * Puts a com.danga MemCachedClient behind MemcachedClientAdapter, passing each call straight to
 * the held client. getMemcached returns that client for callers that need its own API. The
 * collection form of getMulti converts to an array and reuses the array form, and getString reuses
 * get with a cast.
 */
package com.eltevel.utils.client;

import com.danga.MemCached.MemCachedClient;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Adapter over a com.danga memcached client. That client reports its failures to its own
 * ErrorHandler and answers with null, false or -1, so nothing is caught here.
 */
public class OmemcachedClientAdapterImpl implements MemcachedClientAdapter {
  private MemCachedClient memcachedClient;

  public OmemcachedClientAdapterImpl(MemCachedClient memcachedClient) {
    this.memcachedClient = memcachedClient;
  }

  @Override
  public long decr(String key) {
    return memcachedClient.decr(key);
  }

  @Override
  public void delete(String key) {
    memcachedClient.delete(key);
  }

  @Override
  public Object get(String key) {
    return memcachedClient.get(key);
  }

  @Override
  public Object getMemcached() {
    return memcachedClient;
  }

  @Override
  public <T> Map<String, T> getMulti(Collection<String> keys) {
    // toArray with an empty array allocates a new array of the collection's size.
    return this.<T> getMulti(keys.toArray(new String[0]));
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> Map<String, T> getMulti(String[] keys) {
    // Unchecked cast: the values are whatever types were stored, so a caller that picks the wrong
    // T fails later where a value is used, not here.
    return (Map<String, T>) memcachedClient.getMulti(keys);
  }

  @Override
  public Object[] getMultiArray(String[] keys) {
    return memcachedClient.getMultiArray(keys);
  }

  @Override
  public String getString(String fieldKey) {
    // A stored value that is not a String makes this cast throw ClassCastException; a missing key
    // gives null.
    return (String) this.get(fieldKey);
  }

  @Override
  public long incr(String key) {
    return memcachedClient.incr(key);
  }

  @Override
  public boolean keyExists(String key) {
    return memcachedClient.keyExists(key);
  }

  @Override
  public void replace(String key, Object value, Date expiration) {
    memcachedClient.replace(key, value, expiration);
  }

  @Override
  public void set(String key, Object value, Date expiration) {
    memcachedClient.set(key, value, expiration);
  }
}
