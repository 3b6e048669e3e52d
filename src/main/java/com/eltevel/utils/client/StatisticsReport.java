/*
 * Plain bean for one counted statistic: a name, the remote address it belongs to and an int count,
 * filled in by XmemCachedOperHandler.getStatistics and carried inside ReportSummary lists.
 */
package com.eltevel.utils.client;

public class StatisticsReport {
  private int counter;
  private String remoteAddr;

  private String statisticsName;

  public int getCounter() {
    return counter;
  }

  public String getRemoteAddr() {
    return remoteAddr;
  }

  public String getStatisticsName() {
    return statisticsName;
  }

  public void setCounter(int counter) {
    this.counter = counter;
  }

  public void setRemoteAddr(String remoteAddr) {
    this.remoteAddr = remoteAddr;
  }

  public void setStatisticsName(String statisticsName) {
    this.statisticsName = statisticsName;
  }

}
