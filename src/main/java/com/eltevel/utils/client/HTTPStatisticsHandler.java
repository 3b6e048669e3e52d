/*
 * Keeps static per-service, per-host counters of HTTP calls and failures, which HTTPLongClientEx
 * bumps through the package-private callStatistics and errorStatistics. An instance bound to one
 * service name hands those counters out as StatisticsReport lists. Both counter maps are shared by
 * all instances and guarded by the class lock, because increment and drain are static
 * synchronized. A drain removes the service's whole inner map, so the next increment starts a new
 * map at 1.
 */
package com.eltevel.utils.client;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Reads the HTTP calls and failures that HTTPLongClientEx counts for one service, per remote
 * host. Each read returns the counts since the previous read.
 */
public class HTTPStatisticsHandler {
  private static final Map<String, Map<String, Integer>> calls = new HashMap<String, Map<String, Integer>>();
  private static final Map<String, Map<String, Integer>> errors = new HashMap<String, Map<String, Integer>>();

  private String serviceName;

  public HTTPStatisticsHandler(String serviceName) {
    this.serviceName = serviceName;
  }

  static void callStatistics(String serviceName, String remoteAddr) {
    increment(calls, serviceName, remoteAddr);
  }

  static void errorStatistics(String serviceName, String remoteAddr) {
    increment(errors, serviceName, remoteAddr);
  }

  private static synchronized void increment(Map<String, Map<String, Integer>> counters, String serviceName,
      String remoteAddr) {
    // The inner map is created on the first count for a service, including the first count after a
    // drain removed it.
    Map<String, Integer> serviceCounters = counters.get(serviceName);
    if (serviceCounters == null) {
      serviceCounters = new HashMap<String, Integer>();
      counters.put(serviceName, serviceCounters);
    }
    Integer counter = serviceCounters.get(remoteAddr);
    // Stops at Integer.MAX_VALUE like the memcached counters.
    if (counter == null || counter < Integer.MAX_VALUE) {
      // Example: no entry gives 1 and 41 gives 42, while an entry already at Integer.MAX_VALUE is
      // left as is instead of wrapping to a negative value.
      serviceCounters.put(remoteAddr, counter == null ? 1 : counter + 1);
    }
  }

  private static synchronized List<StatisticsReport> drain(Map<String, Map<String, Integer>> counters,
      String serviceName) {
    List<StatisticsReport> reports = new LinkedList<StatisticsReport>();
    // Removing rather than reading is what resets the counts; if there were no calls since the
    // last drain, the returned list is empty.
    Map<String, Integer> serviceCounters = counters.remove(serviceName);
    if (serviceCounters != null) {
      for (Map.Entry<String, Integer> entry : serviceCounters.entrySet()) {
        StatisticsReport report = new StatisticsReport();
        report.setStatisticsName(serviceName);
        report.setRemoteAddr(entry.getKey());
        report.setCounter(entry.getValue());
        reports.add(report);
      }
    }
    return reports;
  }

  public List<StatisticsReport> getCallStatistics() {
    return drain(calls, serviceName);
  }

  public List<StatisticsReport> getErrorStatistics() {
    return drain(errors, serviceName);
  }
}
