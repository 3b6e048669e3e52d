/*
 * Counts memcached commands issued against one named cache and turns those counts into reports.
 * The adapter calls a handleOn method after each operation. Each logs the operation at debug level
 * and, when isAll is set or the command is in needStatMemCmds, bumps a counter in
 * MemcachedStatisticsTool keyed by remote address and command text. getStatistics later reads
 * those counters back for memName, one StatisticsReport per selected command.
 */
package com.eltevel.utils.client;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class XmemCachedOperHandler {
  /**
   * Joins address, command and key in debug lines, for example addr||get||key.
   */
  private static final String SEPERATOR = "||";
  private static final Logger logger = Logger.getLogger(XmemCachedOperHandler.class);

  private String memName;

  private Set<MemCmd> needStatMemCmds = new HashSet<MemCmd>(7);

  /**
   * When true, every command that reaches a counting handleOn method is counted, whether or not it
   * is in needStatMemCmds.
   */
  private boolean isAll = false;

  public void addNeedStatMemCmds(MemCmd cmd) {
    needStatMemCmds.add(cmd);
  }

  public String getMemName() {
    return memName;
  }

  public Set<MemCmd> getNeedStatMemCmds() {
    return needStatMemCmds;
  }

  /**
   * Builds reports only for commands in needStatMemCmds, reading counters under memName. With
   * isAll set but an empty set, the loop adds nothing, so the result is still an empty list.
   */
  public List<StatisticsReport> getStatistics() {
    if (isAll == true || CollectionUtils.isNotEmpty(needStatMemCmds) == true) {
      List<StatisticsReport> statisticsReports = new LinkedList<StatisticsReport>();
      StatisticsReport statisticsReport;
      for (MemCmd cmd : needStatMemCmds) {
        statisticsReport = new StatisticsReport();
        statisticsReport.setStatisticsName(cmd.getCmd());
        statisticsReport.setRemoteAddr(memName);
        statisticsReport.setCounter(MemcachedStatisticsTool.getCallStatisticsInfo(memName, cmd.getCmd()));
        statisticsReports.add(statisticsReport);
      }
      return statisticsReports;
    } else {
      return Collections.emptyList();
    }
  }

  public void handleOnDelete(String remoteAddr, String key) {
    if (logger.isDebugEnabled() == true) {
      logger.debug(remoteAddr + SEPERATOR + MemCmd._delete.getCmd() + SEPERATOR + key);
    }
    if (isAll == true || needStatMemCmds.contains(MemCmd._delete) == true) {
      MemcachedStatisticsTool.callStatistics(remoteAddr, MemCmd._delete.getCmd());
    }
  }

  public void handleOnGet(String remoteAddr, String key) {
    if (logger.isDebugEnabled() == true) {
      logger.debug(remoteAddr + SEPERATOR + MemCmd._get.getCmd() + SEPERATOR + key);
    }
    if (isAll == true || needStatMemCmds.contains(MemCmd._get) == true) {
      MemcachedStatisticsTool.callStatistics(remoteAddr, MemCmd._get.getCmd());
    }

  }

  /**
   * Only logs the batch of keys at debug level; unlike the single-key overload it counts nothing.
   */
  public void handleOnGet(String remoteAddr, String[] keys) {
    if (logger.isDebugEnabled() == true) {
      logger.debug(remoteAddr + SEPERATOR + MemCmd._get.getCmd() + SEPERATOR + StringUtils.join(keys, ","));
    }
  }

  public void handleOnIncrdecr(String remoteAddr, String cmd, String key) {
    if (logger.isDebugEnabled() == true) {
      logger.debug(remoteAddr + SEPERATOR + cmd + SEPERATOR + key);
    }
    // The command text is mapped to a MemCmd to test membership, but the counter is keyed by the
    // raw text passed in.
    if (isAll == true || needStatMemCmds.contains(MemCmd.valueOfCmd(cmd)) == true) {
      MemcachedStatisticsTool.callStatistics(remoteAddr, cmd);
    }

  }

  public void handleOnSet(String remoteAddr, String cmd, String key) {
    if (logger.isDebugEnabled() == true) {
      logger.debug(remoteAddr + SEPERATOR + cmd + SEPERATOR + key);
    }
    if (isAll == true || needStatMemCmds.contains(MemCmd.valueOfCmd(cmd)) == true) {
      MemcachedStatisticsTool.callStatistics(remoteAddr, cmd);
    }
  }

  public boolean isAll() {
    return isAll;
  }

  public void setAll(boolean isAll) {
    this.isAll = isAll;
  }

  public void setMemName(String memName) {
    this.memName = memName;
  }

  public void setNeedStatMemCmds(Set<MemCmd> needStatMemCmds) {
    this.needStatMemCmds = needStatMemCmds;
  }
}
