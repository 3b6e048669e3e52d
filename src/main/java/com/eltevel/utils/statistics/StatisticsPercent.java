package com.eltevel.utils.statistics;

import com.eltevel.utils.lang.BaseObject;
import com.eltevel.utils.lang.StrUtils;
import com.eltevel.utils.math.BigDecimalUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * 计算比例
 * 
 */
public class StatisticsPercent extends BaseObject<StatisticsPercent> {

	private static final long serialVersionUID = 3679427541312631257L;

	private static final Logger log = Logger.getLogger(StatisticsPercent.class);

	private AtomicInteger num = new AtomicInteger(0);

	private AtomicInteger totalNum = new AtomicInteger(0);
	
	/**
	 * Seconds between log-and-reset runs. It is read once, when the constructor schedules the
	 * task.
	 */
	private int refreshTime = 60;
	
	/**
	 * 构造方法
	 */
	public StatisticsPercent() {
		this("default");
	}

	/**
	 * 构造方法
	 * 
	 * @param classInfo
	 *            类
	 */
	public StatisticsPercent(Class<?> classInfo) {
		this(classInfo.getSimpleName());
	}

	/**
	 * 构造方法
	 * 
	 * @param name
	 *            名称
	 */
	public StatisticsPercent(final String name) {
		// Each instance starts its own single-thread scheduler, on a daemon thread. Every
		// refreshTime seconds it logs name, hit count, total and their percentage, then resets
		// both counters, so each line covers one period.
		Executors.newScheduledThreadPool(1, r -> {
			Thread t = new Thread(r, "StatisticsPercent-" + name);
			t.setDaemon(true);
			return t;
		}).scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try {
					log.info(name + "," + num + "," + totalNum + "," + BigDecimalUtils.percent(num.intValue(), totalNum.intValue()));
					clear();
				} catch (RuntimeException e) {
					log.info(StrUtils.ex2Str(e));
				}
			}
		}, refreshTime, refreshTime, TimeUnit.SECONDS);
	}

	/**
	 * 清除结果
	 */
	public void clear() {
		num.set(0);
		totalNum.set(0);
	}
	
	/**
	 * 添加
	 * 
	 * @param counted
	 *            是否统计数量
	 */
	public void increment(boolean counted) {
		if (counted) {
			num.incrementAndGet();
		}
		totalNum.incrementAndGet();
	}

	/**
	 * 添加（只计入总数）
	 * 
	 * @param count
	 *            数量
	 */
	public void incrementFalse(int count) {
		// Adds to the total only, so it lowers the percentage.
		totalNum.addAndGet(count);
	}

	/**
	 * 添加（同时计入数量和总数）
	 * 
	 * @param count
	 *            数量
	 */
	public void incrementTrue(int count) {
		num.addAndGet(count);
		totalNum.addAndGet(count);
	}

}
