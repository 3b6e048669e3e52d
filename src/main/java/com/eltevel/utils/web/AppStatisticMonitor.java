/*
 * Counts requests per app name in a map that one scheduled thread swaps out every 60 seconds,
 * logging each app's count and mailing an alert when a per-app limit or the overall threshold was
 * passed in that window. Per-app limits live in a static map shared by all instances, filled from
 * app_access_limit.properties at construction and by addControl. Request threads call check, which
 * increments the app's counter and reports whether it has passed its limit in the current window.
 * Alerts are throttled to at most one per five minutes.
 */
package com.eltevel.utils.web;

import com.eltevel.utils.lang.EmailUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AppStatisticMonitor {

	private static final Logger logger = Logger.getLogger(AppStatisticMonitor.class);
	/**
	 * Maps app name to its per-window limit. An absent or negative limit means unlimited: both
	 * check and checkSchedule skip such entries.
	 */
	private static ConcurrentHashMap<String, Integer> limitedApps = new ConcurrentHashMap<String, Integer>();

	public static final int DEFAULT_CHECK_PERIOD = 60;
	/**
	 * 上次发送邮件的时间
	 */
	private long lastMailTime = 0;

	/**
	 * Volatile so request threads see the fresh map once checkSchedule replaces it. A request that
	 * read the old map just before the swap is counted in the old window.
	 */
	private volatile ConcurrentHashMap<String, AtomicInteger> accessMap = new ConcurrentHashMap<String, AtomicInteger>();

	private int threshold;
	private String monitorMailList;
	private String mailService;
	private long emailSendInterval;
	private ScheduledExecutorService scheduledThreadPool;
	private static String hostName = "";

	static {
		try {
			// Prefixes the alert subject. It stays empty when the host name cannot be resolved.
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
		}
	}

	public AppStatisticMonitor(int threshold, String monitorMailList, String mailService) {

		this.threshold = threshold;
		this.monitorMailList = monitorMailList;
		this.mailService = mailService;
		// 5 * 60 * 1000 = 300000 ms, the minimum gap between two alert mails.
		this.emailSendInterval = 5 * 60 * 1000;

		//init
		loadLimitedApps();
		//check
		scheduledThreadPool = Executors.newScheduledThreadPool(1);
		// First run after 60 s, then every 60 s, so limits and the threshold apply per minute.
		// With a single thread, runs never overlap.
		scheduledThreadPool.scheduleAtFixedRate(new Runnable() {

			@Override
			public void run() {

				// Catching here keeps the schedule alive, because an uncaught exception would
				// cancel all later runs.
				try {
					checkSchedule();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}, DEFAULT_CHECK_PERIOD, DEFAULT_CHECK_PERIOD, TimeUnit.SECONDS);
	}

	/**
	 * Stops the periodic check; the filter calls it at destroy.
	 */
	public void shutdown() {
		// Cancels pending runs and interrupts a check that is in progress.
		scheduledThreadPool.shutdownNow();
	}

	public static void addControl(String app, int limit) {

		limitedApps.put(app, limit);
	}

	/**
	 * Uses get, then putIfAbsent, so two threads racing on a new app end up sharing one counter.
	 * The thread that loses the race adopts the existing counter.
	 */
	private int addOne(String app) {

		AtomicInteger atomicInteger = accessMap.get(app);
		if (atomicInteger == null) {
			atomicInteger = new AtomicInteger(0);
			AtomicInteger existing = accessMap.putIfAbsent(app, atomicInteger);
			if (existing != null) {
				atomicInteger = existing;
			}
		}

		return atomicInteger.incrementAndGet();
	}

	/**
	 * 检查是否需要发送邮件
	 */
	private void checkSchedule() {

		// Takes the old map before swapping in a new one, so incoming requests start a fresh
		// window while the old counts are totalled.
		ConcurrentHashMap<String, AtomicInteger> current = this.accessMap;

		this.accessMap = new ConcurrentHashMap<String, AtomicInteger>();

		logger.info("AppStatisticMonitor===========================");
		int total = 0;
		int sendMailType = SendMailType.NO_MAIL.getValue();
		for (Map.Entry<String, AtomicInteger> app : current.entrySet()) {
			int count = app.getValue() == null ? 0 : app.getValue().get();
			Integer accessLimitCount = limitedApps.get(app.getKey());
			total += count;
			//单个app访问量超限
			if (sendMailType == 0 && accessLimitCount != null && accessLimitCount >= 0 && count > accessLimitCount) {
				sendMailType = sendMailType | SendMailType.APP_LIMIT.getValue();
			}
			logger.info("AppStatisticMonitor: app=" + app.getKey() + "; reqnum=" + app.getValue());
		}
		
		//总访问量超限
		sendMailType = total > this.threshold ? sendMailType | SendMailType.TOTAL_LIMITED.getValue() : sendMailType;
		
		SendMailType sendMailTypeObj = SendMailType.toObj(sendMailType);

		// Mails only if a limit was passed and at least emailSendInterval has elapsed since the
		// last mail. lastMailTime starts at 0, so the first alert is sent at once.
		if (sendMailTypeObj.getValue() > 0 && System.currentTimeMillis() - lastMailTime >= this.emailSendInterval) {
			lastMailTime = System.currentTimeMillis();

			StringBuffer sb = new StringBuffer();
			sb.append("每分钟访问量：总调用量=").append(total).append("，阀值=").append(this.threshold).append(", app访问量：")
					.append(current);
			try {
				if(StringUtils.isNotEmpty(this.monitorMailList)) {
					// The subject is the host name followed by the alert type's description.
					// Sending is skipped when no mail list is configured.
					EmailUtil.sendEmail(this.monitorMailList, null, "noreply@sender.example", AppStatisticMonitor.hostName
							+ sendMailTypeObj.getDesc(), sb.toString(), "22", this.mailService, true);
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			logger.error("AppStatisticMonitor accesses more than threshold : " + sb.toString());
		}

		// The old map is cleared only after it has been reported.
		current.clear();
	}

	/**
	 * If the resource is missing, load fails, the error is logged and no limits are added. Entries
	 * whose values are not integers are skipped silently. Because limitedApps is static, each new
	 * monitor merges its entries into the same map.
	 */
	private void loadLimitedApps() {
		Properties prop = new Properties();
		try {
			prop.load(Thread.currentThread().getContextClassLoader()
					.getResourceAsStream("app_access_limit.properties"));
		} catch (Exception e) {
			logger.error("loadLimitedApps error!!!", e);
		}
		for (Map.Entry<Object, Object> entry : prop.entrySet()) {
			try {
				limitedApps.put((String) entry.getKey(), Integer.valueOf((String) entry.getValue()));
			} catch (Exception e) {
			}
		}
		if (logger.isInfoEnabled()) {
			logger.info("AppStatisticMonitor init  loadLimitedApps = " + limitedApps);
		}
	}

	public boolean check(String app) {

		Integer limitedCount = limitedApps.get(app);
		if (limitedCount == null || limitedCount < 0) {
			addOne(app);
			return false;
		}

		// With a limit of 5, the 5th request in a window returns false (5 < 5 is false) and the
		// 6th returns true.
		return limitedCount < addOne(app);
	}

	enum SendMailType {
		/** 无警告 */
		NO_MAIL(0, "无警告"),

		/** app请求次数超限 */
		APP_LIMIT(1, "app请求次数超限"),

		/** 请求总量超限 */
		TOTAL_LIMITED(2, "请求总量超限"),

		/** 请求总量、app请求次数超限 */
		TOTAL_APP_LIMIT(3, "请求总量、app请求次数超限");

		private int value;
		private String desc;

		private SendMailType(int value, String desc) {
			this.value = value;
			this.desc = desc;
		}

		/**
		 * Any value that matches no constant falls back to NO_MAIL.
		 */
		public static SendMailType toObj(int value) {

			for (SendMailType type : SendMailType.values()) {
				if (type.getValue() == value) {
					return type;
				}
			}

			return SendMailType.NO_MAIL;
		}

		public String getDesc() {
			return desc;
		}

		public int getValue() {
			return value;
		}
	}
}
