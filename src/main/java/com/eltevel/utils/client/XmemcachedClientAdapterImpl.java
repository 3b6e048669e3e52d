/*
 * Wraps an xmemcached MemcachedClient behind MemcachedClientAdapter. It turns the checked
 * TimeoutException, InterruptedException and MemcachedException into logged errors and fallback
 * return values instead of propagating them. Read paths also report to two optional hooks: on
 * success operHandler counts the get under memName, and on failure errorHandler receives the
 * exception and the keys. Writes, deletes and counters only log their failures. memName,
 * operHandler and errorHandler are set after construction and may stay null.
 */
package com.eltevel.utils.client;

import com.eltevel.utils.error.report.XmemcachedErrorHandler;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import net.rubyeye.xmemcached.GetsResponse;
import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.exception.MemcachedException;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;

public class XmemcachedClientAdapterImpl implements MemcachedClientAdapter {
  private static final Logger logger = Logger.getLogger(XmemcachedClientAdapterImpl.class);

  private XmemcachedErrorHandler errorHandler;

  private String memName;

  private XmemCachedOperHandler operHandler;

  private MemcachedClient xmecachedClient;

  public XmemcachedClientAdapterImpl(MemcachedClient xmecachedClient) {
    this.xmecachedClient = xmecachedClient;
  }

  /**
   * Decrements by one. On any caught failure it returns 0, which callers cannot tell apart from a
   * real result of 0.
   */
  @Override
  public long decr(String key) {
    try {
      return xmecachedClient.decr(key, 1);
    } catch (TimeoutException e) {
      logger.error("XmemcachedClientAdapter delete TimeoutException:", e);
    } catch (InterruptedException e) {
      logger.error("XmemcachedClientAdapter delete InterruptedException:", e);
    } catch (MemcachedException e) {
      logger.error("XmemcachedClientAdapter delete MemcachedException:", e);
    }
    return 0L;
  }

  @Override
  public void delete(String key) {
    try {
      this.xmecachedClient.delete(key);
    } catch (TimeoutException e) {
      logger.error("XmemcachedClientAdapter delete TimeoutException:", e);
    } catch (InterruptedException e) {
      logger.error("XmemcachedClientAdapter delete InterruptedException:", e);
    } catch (MemcachedException e) {
      logger.error("XmemcachedClientAdapter delete MemcachedException:", e);
    }
  }

  /**
   * The get is counted only after the fetch returns without exception, so failed reads go to
   * errorHandler instead. A missing key gives null, the same as a failure.
   */
  @Override
  public Object get(String key) {
    try {
      Object result = this.xmecachedClient.get(key);
      if (this.operHandler != null) {
        this.operHandler.handleOnGet(this.memName, key);
      }
      return result;
    } catch (TimeoutException e) {
      if (errorHandler != null) {
        errorHandler.handleErrorOnGet(e, key);
      }
      logger.error("XmemcachedClientAdapter get TimeoutException:", e);
      return null;
    } catch (InterruptedException e) {
      if (errorHandler != null) {
        errorHandler.handleErrorOnGet(e, key);
      }
      logger.error("XmemcachedClientAdapter get InterruptedException:", e);
      // Restores the interrupt flag that catching InterruptedException cleared, so code further up
      // the thread can still see it.
      Thread.currentThread().interrupt();
      return null;
    } catch (MemcachedException e) {
      if (errorHandler != null) {
        errorHandler.handleErrorOnGet(e, key);
      }
      logger.error("XmemcachedClientAdapter get MemcachedException:", e);
      return null;
    }
  }

  public String getMemName() {
    return memName;
  }

  @Override
  public Object getMemcached() {
    return xmecachedClient;
  }

  /**
   * Uses gets, so each value comes wrapped with its CAS token and only the value is kept. Keys
   * absent from the cache are left out of the map rather than mapped to null, and each returned
   * key is counted as one get.
   */
  @Override
  @SuppressWarnings("unchecked")
  public <T> Map<String, T> getMulti(Collection<String> keys) {
    Map<String, T> results = new HashMap<String, T>();
    GetsResponse<T> getsResponse;
    try {
      Map<String, GetsResponse<T>> retMap = this.xmecachedClient.gets(keys);
      if (MapUtils.isNotEmpty(retMap) == true) {
        for (Map.Entry<String, GetsResponse<T>> entry : retMap.entrySet()) {
          getsResponse = entry.getValue();
          results.put(entry.getKey(), getsResponse.getValue());
          if (operHandler != null) {
            operHandler.handleOnGet(memName, entry.getKey());
          }
        }
      }
      // On failure the exception comes from gets before any entry is added, so the map returned
      // from each catch is empty.
      return results;
    } catch (TimeoutException e) {
      if (errorHandler != null) {
        errorHandler.handleErrorOnGet(e, keys.toArray(new String[0]));
      }
      logger.error("XmemcachedClientAdapter getMulti TimeoutException:", e);
      return results;
    } catch (InterruptedException e) {
      if (errorHandler != null) {
        errorHandler.handleErrorOnGet(e, keys.toArray(new String[0]));
      }
      logger.error("XmemcachedClientAdapter getMulti InterruptedException:", e);
      Thread.currentThread().interrupt();
      return results;
    } catch (MemcachedException e) {
      if (errorHandler != null) {
        errorHandler.handleErrorOnGet(e, keys.toArray(new String[0]));
      }
      logger.error("XmemcachedClientAdapter getMulti MemcachedException:", e);
      return results;
    }
  }

  @Override
  public <T> Map<String, T> getMulti(String[] keys) {
    // Delegates to the collection overload, so counting and error handling are the same.
    List<String> keyCollections = Arrays.asList(keys);
    return this.<T> getMulti(keyCollections);
  }

  @Override
  public Object[] getMultiArray(String[] keys) {
    Map<String, Object> values = this.<Object> getMulti(keys);
    if (values == null) {
      return new Object[] {};
    }
    // Results line up with the input order: for keys {a, b, c} with only b cached, the array is
    // {null, valueOfB, null}.
    Object[] objs = new Object[keys.length];
    for (int i = 0; i < keys.length; i++) {
      objs[i] = values.get(keys[i]);
    }
    return objs;
  }

  @Override
  public String getString(String fieldKey) {
    // Casts whatever get returns, so a cached non-String value throws ClassCastException.
    return (String) this.get(fieldKey);
  }

  @Override
  public long incr(String key) {
    try {
      return xmecachedClient.incr(key, 1);
    } catch (TimeoutException e) {
      logger.error("XmemcachedClientAdapter delete TimeoutException:", e);
    } catch (InterruptedException e) {
      logger.error("XmemcachedClientAdapter delete InterruptedException:", e);
    } catch (MemcachedException e) {
      logger.error("XmemcachedClientAdapter delete MemcachedException:", e);
    }
    return 0L;
  }

  @Override
  public boolean keyExists(String key) {
    // Goes through get, so a check is counted as a get, and a failed read reports false.
    return get(key) != null;
  }

  @Override
  public void replace(String key, Object value, Date expiration) {
    try {
      // Expiration becomes whole seconds since the epoch, for example 1,700,000,000,500 ms gives
      // 1,700,000,000. Memcached reads values this large as absolute times. A null expiration
      // throws NullPointerException before any call.
      this.xmecachedClient.replace(key, (int) (expiration.getTime() / 1000), value);
    } catch (TimeoutException e) {
      logger.error("XmemcachedClientAdapter set TimeoutException:", e);
    } catch (InterruptedException e) {
      logger.error("XmemcachedClientAdapter set InterruptedException:", e);
    } catch (MemcachedException e) {
      logger.error("XmemcachedClientAdapter set MemcachedException:", e);
    }

  }

  @Override
  public void set(String key, Object value, Date expiration) {
    try {
      // Uses the same seconds conversion as replace. set stores the value whether or not the key
      // exists, while replace applies only to an existing key.
      this.xmecachedClient.set(key, (int) (expiration.getTime() / 1000), value);
    } catch (TimeoutException e) {
      logger.error("XmemcachedClientAdapter set TimeoutException:", e);
    } catch (InterruptedException e) {
      logger.error("XmemcachedClientAdapter set InterruptedException:", e);
    } catch (MemcachedException e) {
      logger.error("XmemcachedClientAdapter set MemcachedException:", e);
    }

  }

  public void setErrorHandler(XmemcachedErrorHandler errorHandler) {
    this.errorHandler = errorHandler;
  }

  public void setMemName(String memName) {
    this.memName = memName;
  }

  public void setOperHandler(XmemCachedOperHandler operHandler) {
    this.operHandler = operHandler;
  }
}
