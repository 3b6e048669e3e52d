/*
 * Handles errors for one memcached client. IOExceptions from delete, flush, get and set are
 * reported through ToodouErrorTool with remoteAddr, and failures are counted in a concurrent map
 * keyed "memName_cmd". A command is counted only when isAll is true or the command is in
 * needStatMemCmds. getStatistics reads and zeroes the counters of the commands in needStatMemCmds,
 * so each call gives the failures since the previous call. Init and stats errors are neither
 * reported nor counted. memName, remoteAddr and the command set come from setters.
 */
package com.eltevel.utils.error.report;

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

/**
 * xmemcached错误处理;
 * 
 */
public class XmemcachedErrorHandler {

	private static final Logger logger = Logger.getLogger(XmemcachedErrorHandler.class);

	/**
	 * 错误统计项的名称;
	 */
	private static final String typeName = "memcached";

	/** mem的名称; */
	private String memName;

	/** 用于打印memcached的远程地址; */
	private String remoteAddr;

	/** 需要统计的项; */
	private Map<String, AtomicInteger> statisticsMap = new ConcurrentHashMap<String, AtomicInteger>(20);

	/** mem需要统计的命令: 默认值为空; */
	private Set<MemCmd> needStatMemCmds = new HashSet<MemCmd>(7);

	/** 为true,则统计所有命令; */
	private boolean isAll = false;

	/**
	 * Adds a zero counter only when none exists. An existing counter keeps its value, so this does
	 * not reset anything.
	 */
	private void clearCounter(String key) {
		statisticsMap.putIfAbsent(key, new AtomicInteger(0));
	}

	/**
	 * 计数值;
	 * 
	 * @param key
	 */
	private void incrementCounter(String key) {
		// On the first failure, get returns null and putIfAbsent stores a counter already at 1 and
		// returns null, so no second increment happens. If another thread stored a counter first,
		// putIfAbsent returns that counter, which is then incremented.
		AtomicInteger value = statisticsMap.get(key);
		if (value == null) {
			value = statisticsMap.putIfAbsent(key, new AtomicInteger(1));
		}
		if (value != null) {
			// Counting stops at Integer.MAX_VALUE instead of wrapping to a negative number.
			if (value.get() < Integer.MAX_VALUE) {
				value.incrementAndGet();
			}
		}
	}

	/**
	 * [memName]_[cmd];
	 * 
	 * @param memName
	 * @param cmd
	 * @return
	 */
	public static String toStatisticsKey(String memName, String cmd) {
		// For example, memName "cache1" and cmd "get" give "cache1_get". A null part appears as
		// "null".
		StringBuilder sb = new StringBuilder();
		sb.append(memName);
		sb.append("_");
		sb.append(cmd);
		return sb.toString();
	}

	public void addNeedStatMemCmds(MemCmd memcmd) {
		needStatMemCmds.add(memcmd);
	}

	/**
	 * 统计;
	 * 
	 * @param memName
	 * @param cmd
	 * @param key
	 */
	public void callStatistics(String memName, String cmd, String... key) {
		// Counting failures are logged rather than thrown, so error handling never raises its own
		// exception.
		try {
			String statisticsKey = toStatisticsKey(memName, cmd);
			incrementCounter(statisticsKey);
		} catch (Exception e) {
			logger.error(StrUtils.ex2Str(e));
		}
	}

	/**
	 * 获取统计值, 并重置AtomicInteger;
	 * 
	 * @param memName
	 * @param cmd
	 * @return
	 */
	public int getErrorStatisticsInfo(String memName, String cmd) {
		int result = 0;
		try {
			String statisticsKey = toStatisticsKey(memName, cmd);
			AtomicInteger value = statisticsMap.get(statisticsKey);
			// The counter is read and set to 0 in one step, so each call returns the count since
			// the previous call.
			clearCounter(statisticsKey);
			// value is null if nothing was counted for this key yet. clearCounter has then stored
			// a zero counter for later increments.
			if (value == null) {
				result = 0;
			} else {
				result = value.getAndSet(0);
			}
		} catch (Exception e) {
			logger.error(StrUtils.ex2Str(e));
		}
		return result;
	}

	public String getMemName() {
		return memName;
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	/**
	 * 打印统计信息;
	 * 
	 * @return
	 */
	public List<StatisticsReport> getStatistics() {
		List<StatisticsReport> list = null;
		// With isAll true and an empty command set, the loop adds nothing and a new empty
		// LinkedList is returned. Otherwise, with no commands, the shared immutable empty list is
		// returned.
		if (isAll || !CollectionUtils.isEmpty(needStatMemCmds)) {
			list = new LinkedList<StatisticsReport>();
			for (MemCmd cmd : needStatMemCmds) {
				StatisticsReport element = new StatisticsReport();
				element.setStatisticsName(cmd.getCmd());// 统计名称;
				// The report's address field receives memName, not remoteAddr.
				element.setRemoteAddr(memName);
				// Reading the count also resets it, so calling getStatistics twice in a row gives
				// 0 the second time.
				int errCount = getErrorStatisticsInfo(memName, cmd.getCmd());
				element.setCounter(errCount);
				list.add(element);
			}
		} else {
			list = Collections.emptyList();
		}
		return list;
	}

	/**
	 * 删除操作的错误处理;
	 * 
	 * @param ex
	 * @param key
	 */
	public void handleErrorOnDelete(Throwable ex, String key) {
		// Only IOExceptions are reported, but every error passed in is counted when delete is
		// tracked.
		if (ex instanceof IOException) {
			ToodouErrorTool.reportError(typeName, remoteAddr, ex, MemCmd._delete.getCmd(), key);
		}
		if (isAll || needStatMemCmds.contains(MemCmd._delete)) {
			callStatistics(memName, MemCmd._delete.getCmd());
		}
	}

	/**
	 * 刷新操作的错误处理;
	 * 
	 * @param ex
	 */
	public void handleErrorOnFlush(Throwable ex) {
		if (ex instanceof IOException) {
			ToodouErrorTool.reportError(typeName, remoteAddr, ex, MemCmd._flush.getCmd());
		}
		if (isAll || needStatMemCmds.contains(MemCmd._flush)) {
			callStatistics(memName, MemCmd._flush.getCmd());
		}
	}

	/**
	 * 获取操作的错误处理;
	 * 
	 * @param ex
	 * @param key
	 */
	public void handleErrorOnGet(Throwable ex, String key) {
		if (ex instanceof IOException) {
			ToodouErrorTool.reportError(typeName, remoteAddr, ex, MemCmd._get.getCmd(), key);
		}
		if (isAll || needStatMemCmds.contains(MemCmd._get)) {
			callStatistics(memName, MemCmd._get.getCmd());
		}
	}

	/**
	 * 获取操作的错误处理;
	 * 
	 * @param ex
	 * @param keys
	 */
	public void handleErrorOnGet(Throwable ex, String[] keys) {
		if (ex instanceof IOException) {
			// The keys are joined into one detail, so in the report line they share the comma
			// separator with the command name.
			ToodouErrorTool.reportError(typeName, remoteAddr, ex, MemCmd._get.getCmd(), StringUtils.join(keys, ","));
		}
		if (isAll || needStatMemCmds.contains(MemCmd._get)) {
			callStatistics(memName, MemCmd._get.getCmd());
		}
	}

	/**
	 * 初始化的错误处理方法;
	 * 
	 * @param ex
	 */
	public void handleErrorOnInit(Throwable ex) {
		// 不做统计
	}

	/**
	 * 更新，增加操作的错误处理;
	 * 
	 * @param ex
	 * @param key
	 */
	public void handleErrorOnSet(Throwable ex, String key) {
		if (ex instanceof IOException) {
			ToodouErrorTool.reportError(typeName, remoteAddr, ex, MemCmd._set.getCmd(), key);
		}
		if (isAll || needStatMemCmds.contains(MemCmd._set)) {
			callStatistics(memName, MemCmd._set.getCmd());
		}
	}

	/**
	 * 获取状态操作的错误处理;
	 * 
	 * @param ex
	 */
	public void handleErrorOnStats(Throwable ex) {
	}

	public boolean isAll() {
		return isAll;
	}

	public void setAll(boolean isAll) {
		this.isAll = isAll;
	}

	/**
	 * mem的名称;
	 * 
	 * @param memName
	 */
	public void setMemName(String memName) {
		this.memName = memName;
	}

	public void setNeedStatMemCmds(Set<MemCmd> needStatMemCmds) {
		// The given set itself is kept, so later changes to it by the caller change which commands
		// are counted.
		this.needStatMemCmds = needStatMemCmds;
	}

	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}
}
