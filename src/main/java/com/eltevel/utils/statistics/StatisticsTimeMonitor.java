/*
 * Counts calls and failures, and sums the elapsed time of successful calls. Once a minute it logs
 * the failure count, the total, the failure percentage and the average time per successful call,
 * then resets all three counters. Each instance starts its own one-thread scheduler in its
 * constructor. The static instance creates one when the class is initialized. Callers report each
 * call through exeNormal with its time, or through exeError.
 */
package com.eltevel.utils.statistics;

import com.eltevel.utils.lang.StrUtils;
import com.eltevel.utils.math.BigDecimalUtils;

import java.math.BigDecimal;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * 平均执行时间和失败率 - 一分钟统计一次
 * 
 */
public class StatisticsTimeMonitor {

	private static final Logger log = Logger.getLogger(StatisticsTimeMonitor.class);

	/**
	 * Shared instance used by main; building it starts its one-minute logging schedule.
	 */
	private static StatisticsTimeMonitor stm = new StatisticsTimeMonitor("tvp times");

	private AtomicInteger errorNums = new AtomicInteger(0);

	private AtomicInteger allNums = new AtomicInteger(0);

	private AtomicLong exeTimes = new AtomicLong(0);

	private String name;

	/**
	 * 平均执行时间和失败率
	 * 
	 * @param name
	 */
	public StatisticsTimeMonitor(final String name) {
		this.name = name;
		// 监控 - 执行时间
		Executors.newScheduledThreadPool(1).scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try {
					log.info(msg());
					// Reset after logging so that each line covers only the last minute.
					clear();
				} catch (RuntimeException e) {
					log.info(StrUtils.ex2Str(e));
				}
			}
		}, 60, 60, TimeUnit.SECONDS);
	}

	public static void main(String[] args) {
		long start = System.currentTimeMillis();
		try {
			long elapsed = System.currentTimeMillis() - start;
			stm.exeNormal(elapsed);
		} catch (Exception e) {
			stm.exeError();
		}

	}

	/**
	 * 清除结果
	 */
	public void clear() {
		errorNums.set(0);
		allNums.set(0);
		exeTimes.set(0l);
	}

	/**
	 * 执行错误
	 */
	public void exeError() {
		allNums.incrementAndGet();
		errorNums.incrementAndGet();
	}

	/**
	 * 执行正确
	 */
	public void exeNormal(long time) {
		allNums.incrementAndGet();
		exeTimes.addAndGet(time);
	}

	/**
	 * @return the allNums
	 */
	public int getAllNums() {
		return allNums.intValue();
	}

	/**
	 * 获得平均时间
	 * 
	 * @return
	 */
	public BigDecimal getAverageExeTime() {
		// Divides the summed time by successful calls only. For example, 3 successes totalling 90
		// ms and 2 errors give 90 / (5 - 2) = 30.
		return BigDecimalUtils.divide(exeTimes.intValue(), allNums.intValue() - errorNums.intValue());
	}

	/**
	 * @return the errorNums
	 */
	public int getErrorNums() {
		return errorNums.intValue();
	}

	/**
	 * 获得失败率
	 * 
	 * @return
	 */
	public String getErrorPercent() {
		return BigDecimalUtils.percent(errorNums.intValue(), allNums.intValue());
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * 获得消息
	 * 
	 * @return
	 */
	public String msg() {
		// Example format: "tvp times:2/5,<percent>,30ms", with the percent text produced by
		// BigDecimalUtils.
		return name + ":" + errorNums + "/" + allNums + "," + getErrorPercent() + "," + getAverageExeTime() + "ms";
	}

}
