package com.eltevel.utils.client;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts memcached calls per memcached name and command, for the periodic report.
 */
public class MemcachedStatisticsTool {
  private static final ConcurrentHashMap<String, AtomicInteger> statisticsMap = new ConcurrentHashMap<String, AtomicInteger>();

  private static String toStatisticsKey(String name, String cmd) {
    return name + "_" + cmd;
  }

  public static void callStatistics(String name, String cmd) {
    String key = toStatisticsKey(name, cmd);
    AtomicInteger created = new AtomicInteger();
    AtomicInteger counter = statisticsMap.putIfAbsent(key, created);
    if (counter == null) {
      counter = created;
    }
    // Stops at Integer.MAX_VALUE like the error handlers' counters.
    if (counter.get() < Integer.MAX_VALUE) {
      counter.incrementAndGet();
    }
  }

  /**
   * The count since the last read; reading sets it back to 0.
   */
  public static int getCallStatisticsInfo(String name, String cmd) {
    AtomicInteger counter = statisticsMap.remove(toStatisticsKey(name, cmd));
    return counter == null ? 0 : counter.get();
  }
}
