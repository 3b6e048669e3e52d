/*
 * Receives error callbacks from the memcached client for one server. For an IOException it reports
 * the error through ToodouErrorTool with remoteAddr, the command and the key or keys. It also
 * counts errors per command in statisticsMap, but only when isAll is set or the command is in
 * needStatMemCmds. getStatistics reads and resets the counter of each command in needStatMemCmds,
 * giving one StatisticsReport per command. memName, remoteAddr and the command set come from
 * setters and must be set before errors arrive, since they form the report and the counter keys.
 */
package com.eltevel.utils.error.report;

import com.danga.MemCached.ErrorHandler;
import com.danga.MemCached.MemCachedClient;
import com.eltevel.utils.client.MemCmd;
import com.eltevel.utils.client.StatisticsReport;
import com.eltevel.utils.lang.StrUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MemcachedErrorHandler implements ErrorHandler {
	private static final String typeName = "memcached";
	private static final Logger logger = Logger.getLogger(MemcachedErrorHandler.class);;
	/**
	 * Maps "memName_cmd" keys to error counts since the last read; concurrent types let callbacks
	 * and readers run on different threads.
	 */
	private Map<String, AtomicInteger> statisticsMap = new ConcurrentHashMap<String, AtomicInteger>(
			20);
	private String memName;
	private String remoteAddr;
	private Set<MemCmd> needStatMemCmds = new HashSet<MemCmd>(7);
	private boolean isAll = false;

	/**
	 * Only inserts a zero counter for a missing key; an existing count is left as it is.
	 */
	private void clearCounter(String key) {
		statisticsMap.putIfAbsent(key, new AtomicInteger(0));
	}

	/**
	 * On the first error for a key, putIfAbsent stores 1 and returns null, so no further increment
	 * happens. If another thread inserted first, the returned counter is incremented instead.
	 * Counting stops once it reaches Integer.MAX_VALUE.
	 */
	private void incrementCounter(String key) {
		AtomicInteger counter = statisticsMap.get(key);
		if (counter == null) {
			counter = statisticsMap.putIfAbsent(key, new AtomicInteger(1));
		}
		if (counter != null && counter.get() < Integer.MAX_VALUE) {
			counter.incrementAndGet();
		}
	}

	public static String toStatisticsKey(String memName, String cmd) {
		return memName + "_" + cmd;
	}

	public void addNeedStatMemCmds(MemCmd memCmd) {
		needStatMemCmds.add(memCmd);
	}

	public void callStatistics(String memName, String cmd, String... key) {
		try {
			incrementCounter(toStatisticsKey(memName, cmd));
		} catch (Exception e) {
			logger.error(StrUtils.ex2Str(e));
		}
	}

	public int getErrorStatisticsInfo(String memName, String cmd) {
		try {
			String key = toStatisticsKey(memName, cmd);
			AtomicInteger counter = statisticsMap.get(key);
			// getAndSet(0) reads and resets in one step, so errors arriving during the read are
			// not lost. For example, after 3 get errors it returns 3, and the next call returns 0.
			int value = (counter == null ? 0 : counter.getAndSet(0));
			clearCounter(key);
			return value;
		} catch (Exception e) {
			logger.error(StrUtils.ex2Str(e));
			return 0;
		}

	}

	

	public String getMemName() {
		return memName;
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public List<StatisticsReport> getStatistics() {
		// When isAll is true but the set is empty, the loop below still yields an empty list.
		// Counts kept for commands outside the set are never read here.
		if (!isAll && CollectionUtils.isEmpty(needStatMemCmds)) {
			return Collections.emptyList();
		}
		List<StatisticsReport> result = new LinkedList<StatisticsReport>();
		for (MemCmd mc : needStatMemCmds){
			StatisticsReport sr = new StatisticsReport();
			sr.setStatisticsName(mc.getCmd());
			sr.setRemoteAddr(memName);
			sr.setCounter(getErrorStatisticsInfo(memName, mc.getCmd()));
			result.add(sr);
		}
		return result;
	}

	@Override
	public void handleErrorOnDelete(MemCachedClient client, Throwable error,
			String key) {
		// Only IOExceptions are reported; every other throwable is only counted.
		if (error instanceof IOException) {
			ToodouErrorTool.reportError(typeName, remoteAddr, error,
					MemCmd._delete.getCmd(), key);
		}
		if (isAll || needStatMemCmds.contains(MemCmd._delete))
			callStatistics(memName, MemCmd._delete.getCmd());
	}

	@Override
	public void handleErrorOnFlush(MemCachedClient client, Throwable error) {
		if (error instanceof IOException) {
			ToodouErrorTool.reportError(typeName, remoteAddr, error,
					MemCmd._flush.getCmd());
		}
		if (isAll || needStatMemCmds.contains(MemCmd._flush))
			callStatistics(memName, MemCmd._flush.getCmd());
	}

	@Override
	public void handleErrorOnGet(MemCachedClient client, Throwable error,
			String key) {
		if (error instanceof IOException) {
			ToodouErrorTool.reportError(typeName, remoteAddr, error,
					MemCmd._get.getCmd(), key);
		}
		if (isAll || needStatMemCmds.contains(MemCmd._get))
			callStatistics(memName, MemCmd._get.getCmd());
	}

	@Override
	public void handleErrorOnGet(MemCachedClient client, Throwable error,
			String[] keys) {
		if (error instanceof IOException) {
			ToodouErrorTool.reportError(typeName, remoteAddr, error,
					MemCmd._get.getCmd(), StringUtils.join(keys, ","));
		}

		if (isAll || needStatMemCmds.contains(MemCmd._get))
			callStatistics(memName, MemCmd._get.getCmd());
	}

	@Override
	public void handleErrorOnInit(MemCachedClient client, Throwable error) {

	}

	@Override
	public void handleErrorOnSet(MemCachedClient client, Throwable error,
			String key) {
		if (error instanceof IOException) {
			ToodouErrorTool.reportError(typeName, remoteAddr, error,
					MemCmd._set.getCmd(), key);
		}
		if (isAll || needStatMemCmds.contains(MemCmd._set))
			callStatistics(memName, MemCmd._set.getCmd());
	}

	@Override
	public void handleErrorOnStats(MemCachedClient client, Throwable error) {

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

	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}

}
