/*
 * Limits requests by client address with two independent fixed-window counters, and a request
 * passes only if both counters allow it.
 */
package com.eltevel.utils.web;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 按来源IP计数：在检查周期内和高级别检查周期内，单个IP的浏览量都不得超过各自的最多浏览量
 */
public class IpCheckUtil {

	private final Counter counter;
	private final Counter counterHigh;

	/**
	 * @param checkPeriod 检查周期，单位秒
	 * @param maxNumPerTime 每个检查周期内，单个IP最多浏览量
	 * @param checkPeriodHigh 高级别检查周期，单位秒
	 * @param maxNumPerTimeHigh 高级别里，每个检查周期内，单个IP最多浏览量
	 */
	public IpCheckUtil(int checkPeriod, int maxNumPerTime, int checkPeriodHigh, int maxNumPerTimeHigh) {
		this.counter = new Counter(checkPeriod, maxNumPerTime);
		this.counterHigh = new Counter(checkPeriodHigh, maxNumPerTimeHigh);
	}

	/**
	 * 记一次访问
	 * 
	 * @return true 表示允许访问
	 */
	public boolean check(HttpServletRequest request) {
		String ip = request.getRemoteAddr();
		long now = System.currentTimeMillis();
		boolean allowed = counter.add(ip, now);
		// Both counters are bumped before the results are combined, so a request refused by one
		// still counts against the other.
		return counterHigh.add(ip, now) && allowed;
	}

	/**
	 * 一个级别的计数：每个IP的周期从它在周期外的第一次访问开始
	 */
	private static class Counter {
		private final long periodMillis;
		private final int maxNum;
		/** IP -> {周期开始时间, 周期内浏览量} */
		private final Map<String, long[]> ips = new HashMap<String, long[]>();

		Counter(int period, int maxNum) {
			// The 1000L keeps the multiplication in long, so a large period in seconds does not
			// overflow int.
			this.periodMillis = period * 1000L;
			this.maxNum = maxNum;
		}

		synchronized boolean add(String ip, long now) {
			long[] entry = ips.get(ip);
			// A window starts at the first request after the previous window has ended; for
			// example, with period 60 s and max 3, requests at 0, 10 and 20 s pass, one at 30 s
			// fails, and one at 60 s opens a new window and passes.
			if (entry == null || now - entry[0] >= periodMillis) {
				entry = new long[] { now, 0 };
				ips.put(ip, entry);
			}
			// Refused requests still raise the count, so they stay refused until the window ends.
			return ++entry[1] <= maxNum;
		}
	}
}
