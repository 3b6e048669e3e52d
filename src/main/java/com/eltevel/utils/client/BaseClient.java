/*
 * Fetches a properties text from an HTTP address and builds named memcached clients from it. One
 * kind is a SockIOPool-based MemCachedClient; the other is an xmemcached client wrapped in
 * MemcachedClientAdapter. The constructor loads the props synchronously, calls the subclass's
 * safeCheck, and schedules a daemon task. Every 定时CRON seconds that task re-fetches the props,
 * reinitializes pools whose settings changed, reconfigures or rebuilds xmemcached clients, and,
 * when reportAddr is set, sends collected statistics. Clients are created lazily on first lookup
 * by name. The scheduler thread and caller threads share props, both client maps and the handler
 * maps.
 */
package com.eltevel.utils.client;

import com.danga.MemCached.MemCachedClient;
import com.danga.MemCached.SockIOPool;
import com.eltevel.utils.error.report.XmemcachedErrorHandler;
import com.eltevel.utils.lang.PasswordUtils;
import com.eltevel.utils.lang.StrUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientBuilder;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.transcoders.Transcoder;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class BaseClient {
	/**
	 * Seconds used as both the initial delay and the period of the scheduled reload-and-report
	 * task.
	 */
	private static final long 定时CRON = 60;

	private static final Logger logger = Logger.getLogger(BaseClient.class);

	/**
	 * Resolved once per class load; it is empty if the local host lookup fails, and it stands in
	 * for the app name in reports when app is blank.
	 */
	private final static String hostName = getHostName();

	private String app;

	protected String versionFileName;

	/**
	 * Pool-based clients keyed by memName. Their key set decides which pools loadProps compares
	 * against new props.
	 */
	private Map<String, MemCachedClient> memcacheClients = new ConcurrentHashMap<String, MemCachedClient>();

	private String propAddr;
	private Properties props;

	/**
	 * Starts true but is overwritten by the first scheduled loadProps result before it is read, so
	 * it only reflects the latest reload.
	 */
	private boolean isNeedReinitialize = true;
	
	private String serviceName = "";
	
	private String version = "";

	/**
	 * Names whose pool settings differ between the current and freshly loaded props. Filled by
	 * loadProps and drained by checkPropAddr after the new props are in place.
	 */
	private Set<String> needReinitializeSockIOPools = new HashSet<String>();

	private static final String PROP_KEY_PRE = "memcache.";
	private static final String PROP_KEY_PRE_X = "xmemcache.";
	
	/**
	 * Only filled when statistics are enabled in initMemcacheX. collectReport reads these from the
	 * scheduler thread.
	 */
	private Map<String, XmemcachedErrorHandler> memcachedErrorHandlers = new HashMap<String, XmemcachedErrorHandler>();
	private Map<String, XmemCachedOperHandler> memcachedOperHandlers = new HashMap<String, XmemCachedOperHandler>();

	private boolean retry = false;

	private boolean inited = false;

	/**
	 * Hash of the last applied props text. An identical text on a later fetch makes loadProps
	 * return false without parsing.
	 */
	private String propsMD5;
	/**
	 * Adapters keyed by memName. Each holds either an xmemcached client or a wrapped pool client,
	 * depending on whether xmemcache.<memName>.servers was set at creation.
	 */
	private Map<String, MemcachedClientAdapter> memcacheClientsAdapter = new ConcurrentHashMap<String, MemcachedClientAdapter>();
	
	/**
	 * Read once at construction. A blank value disables collectReport and the per-client
	 * statistics handlers.
	 */
	private String reportAddr;

	private HTTPStatisticsHandler httpStatisticsHandler; 
	
	public BaseClient(String addr) {
		try {
			// Loads props synchronously so the getPropValue calls below have data. If that load
			// left props unset, getPropValue throws and the next block reports it.
			setPropAddr(addr);
		} catch (Throwable e) {
			throw new RuntimeException("load properties failed: "
					+ StrUtils.ex2Str(e));
		}
		
		try {
			reportAddr = getPropValue("reportAddr");
		} catch (Throwable e) {
			throw new RuntimeException("load reportAddr failed: "
					+ StrUtils.ex2Str(e));
		}
		
		// The subclass must return true here or construction fails before any task is scheduled.
		if (!safeCheck()) {
			logger.error("safe check failed!");
			throw new RuntimeException("safe check failed: "
					+ addr);
		}
		Runnable 定时任务 = new Runnable() {
			public void run() {
				// Reload runs before the report, so a report in the same tick already sees
				// handlers for clients rebuilt by this reload.
				checkPropAddr();
				if (StringUtils.isNotBlank(reportAddr)) {
					collectReport();
				}
			};
		};
		Thread thread = new Thread(定时任务, "memcached-checkProp");
		thread.setDaemon(true);
		// First run after 60 seconds, then every 60 seconds. The first load happens synchronously
		// above. The executor's own worker is a daemon too, so it does not keep the JVM alive.
		Executors.newSingleThreadScheduledExecutor(r -> {
					Thread worker = new Thread(r, "memcached-checkProp");
					worker.setDaemon(true);
					return worker;
				}).scheduleAtFixedRate(thread, 定时CRON, 定时CRON, TimeUnit.SECONDS);
	}

	public BaseClient(String addr, String serviceName) {
		this(addr);
		// serviceName is set only after this(addr) has run, so the constructor's own loading and
		// checks see it as empty.
		this.serviceName  = serviceName;
	}
	
	public BaseClient(String addr, String serviceName, String version) {
		this(addr);
		this.serviceName  = serviceName;
		this.version = version;
		// Decided once, using the props loaded during this(addr). A later change to httpStatistics
		// does not create or remove the handler.
		if (StringUtils.isNotEmpty(serviceName) && isNeedHTTPStatistics()) {
			httpStatisticsHandler = new HTTPStatisticsHandler(serviceName);
		}
	}
	
	/**
	 * Joins elements with commas and drops the trailing one. For example, {"a","b"} gives "a,b",
	 * an empty array gives "", and null gives "".
	 */
	private String arrToString(Object[] arr) {
		if (arr == null) {
			return "";
		} 
		StringBuilder buf = new StringBuilder();
		for (Object obj : arr) {
			buf.append(String.valueOf(obj)).append(",");
		}
		
		if (buf.length() > 0) {
			buf.deleteCharAt(buf.length() -1);
		}
		
		return buf.toString();
	}
	
	private void checkPropAddr() {
		try {
			// loadProps also fills needReinitializeSockIOPools and swaps this.props. The pools
			// below are then rebuilt from the new values.
			isNeedReinitialize = loadProps(propAddr);
		} catch (Exception e) {
			logger.error(StrUtils.ex2Str(e));
		}

		if (isNeedReinitialize) {
			try {
				if (logger.isInfoEnabled()) {
					logger.info("----------------- change memcache start --------------------");
				}
				for (String memName : memcacheClients.keySet()) {
					if (needReinitializeSockIOPools.contains(memName)) {
						logger.error("changing pool: " + memName + " finish!");
						// initSockIOPool reads this.props, which now holds the new props, and
						// reapplies every setting to the shared named pool before reinitialize.
						SockIOPool pool = initSockIOPool(memName);
						pool.reinitialize();
						loggerPoolInfo(pool, memName);
					}
				}
				// Replaced after every reinitialize pass, so a name is reinitialized once per
				// detected change.
				needReinitializeSockIOPools = new HashSet<String>(
						memcacheClients.size());
				if (logger.isInfoEnabled()) {
					logger.info("----------------- change memcache end ----------------------");
				}
			} catch (Throwable e) {
				logger.error(StrUtils.ex2Str(e));
			}
			// Reset after the attempt even if a pool reinitialize threw, so the next tick depends
			// only on the next loadProps result.
			isNeedReinitialize = false;
		}
	}

	private void collectReport() {
		//1. 收集服务调用情况
		//2. 收集HTTP情况
		ReportSummary summary  = new ReportSummary(StringUtils.isNotBlank(app) ? app : hostName);
		if (MapUtils.isNotEmpty(memcachedOperHandlers)) {
			for (XmemCachedOperHandler operHandler : memcachedOperHandlers.values()) {
				// Each handler's statistics are logged at debug level and then appended to the
				// summary, call reports and error reports separately.
				List<StatisticsReport> reports = operHandler.getStatistics();
				for (StatisticsReport report : reports) {
					loggerReportInfo(report);
				}
				summary.getMemcachedCallReports().addAll(reports);
			}
		}

		if (MapUtils.isNotEmpty(memcachedErrorHandlers)) {
			for (XmemcachedErrorHandler errorHandler : memcachedErrorHandlers.values()) {
				List<StatisticsReport> reports = errorHandler.getStatistics();
				for (StatisticsReport report : reports) {
					loggerReportInfo(report);
				}
				summary.getMemcachedErrorReport().addAll(reports);
			}
		}
		
		if (httpStatisticsHandler != null) {
			summary.setHttpErrorReport(httpStatisticsHandler.getErrorStatistics());
			summary.setHttpCallReport(httpStatisticsHandler.getCallStatistics());
		}
		
		summary.setAppHostAddr(hostName);
		summary.setAppName(StringUtils.isNotBlank(app) ? app : hostName);
		summary.setServiceName(serviceName);
		summary.setVersion(version);
		
		// Sent each tick, even when no handlers exist and the summary carries only the identity
		// fields.
		ReportServerClient.sendReport(reportAddr, summary);
	}

	private static String getHostName() {
		String hostName;
		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			logger.error(StrUtils.ex2Str(e));
			hostName = "";
		}
		return hostName;
	}

	private int getMemcacheIntProp(String memName, String propKey,
			int defaultVal) {
		// Absent keys fall back to defaultVal. A present but non-numeric value makes
		// Integer.valueOf throw NumberFormatException.
		String propVal = getMemcacheProp(props, memName, propKey);

		if (propVal != null) {
			defaultVal = Integer.valueOf(propVal);
		}
		return defaultVal;
	}

	private int getMemcacheIntProp(Properties props, String memName,
			String propKey, int defaultVal) {
		String propVal = getMemcacheProp(props, memName, propKey);

		if (propVal != null) {
			defaultVal = Integer.valueOf(propVal);
		}

		return defaultVal;
	}
	
	private int getMemcacheIntPropX(String memName,
			String propKey, int defaultVal) {
		String propVal = getMemcachePropX(props, memName, propKey);
		
		if (propVal != null) {
			defaultVal = Integer.valueOf(propVal);
		}
		return defaultVal;
	}
	
	private int getMemcacheIntPropX(Properties props, String memName,
			String propKey, int defaultVal) {
		String propVal = getMemcachePropX(props, memName, propKey);
		
		if (propVal != null) {
			defaultVal = Integer.valueOf(propVal);
		}
		
		return defaultVal;
	}	

	private String getMemcacheProp(String memName, String key) {
		return getMemcacheProp(props, memName, key);
	}

	private String getMemcacheProp(Properties props, String memName, String key) {
		// Keys take the form memcache.<memName>.<key>, for example memcache.session.servers for
		// memName "session".
		return props.getProperty(PROP_KEY_PRE + memName + "." + key);
	}

	private String getMemcachePropX(String memName, String key) {
		return getMemcachePropX(props, memName, key);
	}

	private String getMemcachePropX(Properties props, String memName, String key) {
		// Same as getMemcacheProp but under the xmemcache. prefix, which selects the xmemcached
		// flavor.
		return props.getProperty(PROP_KEY_PRE_X + memName + "." + key);
	}
	
	private final MemcachedClientBuilder getMemcachedClientBuilder(String memName) {
		String servers = getMemcachePropX(memName, "servers");
		// A null return means no xmemcached config. Callers only reach this after checking that
		// servers is non-empty.
		if (StringUtils.isEmpty(servers)) {
			return null;
		}
		int connectionPoolSize = getMemcacheIntPropX(memName, "connectionPoolSize", 1);
		String failureModeStr = getMemcachePropX(memName, "failureMode");
		boolean failureMode = "true".equals(failureModeStr);
		String opTimeoutStr = getMemcachePropX(memName, "opTimeout");
		// opTimeout defaults to 2000 ms and connectTimeout to 1000 ms when the key is absent or
		// empty; the same defaults are used on partial reload.
		long opTimeout = StringUtils.isEmpty(opTimeoutStr) ? 2000L : Long.valueOf(opTimeoutStr).longValue();
		String connectTimeoutStr = getMemcachePropX(memName, "connectTimeout");
		long connectTimeout = StringUtils.isEmpty(connectTimeoutStr) ? 1000L : Long.valueOf(connectTimeoutStr).longValue();
		String weightsStr = getMemcachePropX(memName, "weights");
		// Sized by server count. Empty entries become 1 and positions with no entry stay 0. For
		// servers "h1,h2": weights ",2" gives [1,2], and "3" gives [3,0]. Blank weights passes
		// null to the builder.
		int[] weights = new int[servers.split(",").length];
		if (!StringUtils.isEmpty(weightsStr)) {
			int i = 0;
			for (String weightStr : weightsStr.split(",")) {
				weights[i++] = StringUtils.isEmpty(weightStr) ? 1 : Integer.valueOf(weightStr);
			}
		} else {
			weights = null;
		}
		String transcoderName = getMemcachePropX(memName, "transcoder");
		// These string defaults are names resolved by XmemcachedConfigureFactory below.
		transcoderName = StringUtils.isEmpty(transcoderName) ? "stringTranscoder" : transcoderName;
		boolean primitiveAsString = Boolean.valueOf(getMemcachePropX(memName, "primitiveAsString"));
		String commandFactoryName = getMemcachePropX(memName, "commandFactory");
		commandFactoryName = StringUtils.isEmpty(commandFactoryName) ? "binaryCommandFactory" : commandFactoryName;
		String ioBufferAllocatorName = getMemcachePropX(memName, "ioBufferAllocator");
		ioBufferAllocatorName = StringUtils.isEmpty(ioBufferAllocatorName) ? "simpleBufferAllocator" : ioBufferAllocatorName;
		String sessionLocatorName = getMemcachePropX(memName, "sessionLocator");
		sessionLocatorName = StringUtils.isEmpty(sessionLocatorName) ? "ketamaMemcachedSessionLocator" : sessionLocatorName;

		MemcachedClientBuilder builder = new XMemcachedClientBuilder(
				AddrUtil.getAddressMap(servers.replace(",", " ")), weights);
		builder.setConnectionPoolSize(connectionPoolSize);
		builder.setFailureMode(failureMode);
		builder.setOpTimeout(opTimeout);
		builder.setConnectTimeout(connectTimeout);
		Transcoder transcoder = XmemcachedConfigureFactory.getTranscoder(transcoderName);
		transcoder.setPrimitiveAsString(primitiveAsString);
		builder.setTranscoder(transcoder);
		builder.setCommandFactory(XmemcachedConfigureFactory.getCommandFactory(commandFactoryName));
		builder.setSessionLocator(XmemcachedConfigureFactory.getSessionLocator(sessionLocatorName));
		logger.info("servers          : " + servers);
		logger.info("weights          : " + weightsStr);
		logger.info("connectionPoolSize         : " + connectionPoolSize);
		logger.info("failureMode         :" + failureModeStr);
		logger.info("opTimeout         :" + opTimeoutStr);
		logger.info("connectTimeout       :" + connectTimeoutStr);
		logger.info("primitiveAsString       :" + primitiveAsString);
		logger.info("transcoder       :" + transcoderName);
		logger.info("commandFactory       :" + commandFactoryName);
		logger.info("sessionLocator       :" + sessionLocatorName);
		logger.info("ioBufferAllocator       :" + ioBufferAllocatorName);
		logger.info("\r\n");
		return builder;
	}

	private final MemCachedClient initMemcache(String memName) {
		SockIOPool pool = initSockIOPool(memName);
		// MemCachedClient(memName) uses the SockIOPool registered under the same name, so the pool
		// must be configured and initialized first.
		pool.initialize();
		MemCachedClient memcacheClient = new MemCachedClient(memName);
		memcacheClient.setPrimitiveAsString(Boolean
				.valueOf(getMemcacheProp(memName, "primitiveAsString")));
		// Registering the client here is what makes loadProps compare this name's pool settings on
		// later reloads.
		memcacheClients.put(memName, memcacheClient);
		return memcacheClient;
	}

	private MemcachedClientAdapter initMemcacheAdapter(String memName) {
		// Falls back to the pool-based client when no xmemcache servers key exists for this name,
		// wrapping it so callers see one adapter interface.
		if (StringUtils.isEmpty(getMemcachePropX(memName, "servers"))) {
			return new OmemcachedClientAdapterImpl(initMemcache(memName));
		}
		return initMemcacheX(memName);
	}
	
	private final MemcachedClientAdapter initMemcacheX(String memName) {
		MemcachedClientBuilder builder = getMemcachedClientBuilder(memName);
		MemcachedClient xmemcachedClient = null;
		try {
			// A build IOException becomes a RuntimeException, so the adapter lookup that triggered
			// it fails rather than returning null.
			xmemcachedClient = builder.build();
			xmemcachedClient.setPrimitiveAsString(Boolean.valueOf(getMemcachePropX(memName, "primitiveAsString")));
		} catch (IOException e) {
			logger.error(">>>>>>>>>>>>>>>>>BaseClientX initMemcache , the error is the : ", e);
			throw new RuntimeException(e);
		}
		XmemcachedClientAdapterImpl adapter = new XmemcachedClientAdapterImpl(xmemcachedClient);
		adapter.setMemName(memName);
		// Putting the adapter here replaces any earlier entry. A full reload relies on this to
		// swap in the new client.
		memcacheClientsAdapter.put(memName, adapter);
		String servers = getMemcachePropX(memName, "servers");
		String memStatistics = getPropValue("memStatistics");
		// Statistics handlers are attached only when both reportAddr is set and memStatistics is
		// "true". Only get commands are counted.
		if (StringUtils.isNotBlank(reportAddr) && "true".equals(memStatistics)) {
			XmemcachedErrorHandler errorHandler = new XmemcachedErrorHandler();
			errorHandler.setRemoteAddr(servers);
			errorHandler.addNeedStatMemCmds(MemCmd._get);
			errorHandler.setMemName(memName);
			adapter.setErrorHandler(errorHandler);
			memcachedErrorHandlers.put(memName, errorHandler);
			XmemCachedOperHandler operHandler = new XmemCachedOperHandler();
			operHandler.addNeedStatMemCmds(MemCmd._get);
			operHandler.setMemName(memName);
			adapter.setOperHandler(operHandler);
			memcachedOperHandlers.put(memName, operHandler);
		}
		return adapter;
	}
	
	private final SockIOPool initSockIOPool(String memName) {
		// getInstance returns the same pool object for a name, so a reinitialize in checkPropAddr
		// affects clients already using it.
		SockIOPool pool = SockIOPool.getInstance(memName);

		String servers = getMemcacheProp(memName, "servers");
		int initConn = getMemcacheIntProp(memName, "initConn", 10);
		int minConn = getMemcacheIntProp(memName, "minConn", 20);
		int maxConn = getMemcacheIntProp(memName, "maxConn", 30);
		int maintSleep = getMemcacheIntProp(memName, "maintSleep", 40);
		String nagle = getMemcacheProp(memName, "nagle");
		int socketTO = getMemcacheIntProp(memName, "socketTO", 600);
		int hashingAlg = getMemcacheIntProp(memName, "hashingAlg", 1);
		String weights = getMemcacheProp(memName, "weights");

		// The servers key is required for this flavor, since its value is split here.
		pool.setServers(servers.split(","));
		pool.setInitConn(initConn);
		pool.setMinConn(minConn);
		pool.setMaxConn(maxConn);
		pool.setMaintSleep(maintSleep);
		pool.setNagle(Boolean.valueOf(nagle));
		pool.setSocketTO(socketTO);
		// The connect timeout is fixed at 100 rather than taken from props.
		pool.setSocketConnectTO(100);
		pool.setHashingAlg(hashingAlg);
		if (weights != null) {
			String[] weightsStrArr = weights.split(",");
			Integer[] weightsArr = new Integer[weightsStrArr.length];
			for (int i = 0; i < weightsStrArr.length; i++) {
				// Weights are trimmed before parsing, so "3, 1" gives [3,1].
				weightsArr[i] = Integer.valueOf(weightsStrArr[i].trim());
			}
			pool.setWeights(weightsArr);
		}
		pool.setFailover(true);// 开启失败标记
		pool.setAliveCheck(true);// 启用连接有效性验证

		loggerPoolInfo(pool, memName);

		return pool;
	}

	private boolean isNeedReinitializeSockIOPool(String memName,
			Properties props) {
		// Reads this.props, which still holds the current props while loadProps runs. With only
		// servers "a:11211" set, this gives "a:1121110203040null6001null".
		String oldParamStr = "" + getMemcacheProp(memName, "servers")
				+ getMemcacheIntProp(memName, "initConn", 10)
				+ getMemcacheIntProp(memName, "minConn", 20)
				+ getMemcacheIntProp(memName, "maxConn", 30)
				+ getMemcacheIntProp(memName, "maintSleep", 40)
				+ getMemcacheProp(memName, "nagle")
				+ getMemcacheIntProp(memName, "socketTO", 600)
				+ getMemcacheIntProp(memName, "hashingAlg", 1)
				+ getMemcacheProp(memName, "weights");

		// Defaults fill absent keys on both sides, so removing a line such as maxConn=30 does not
		// count as a change, but changing it to 40 does.
		String newParamStr = "" + getMemcacheProp(props, memName, "servers")
				+ getMemcacheIntProp(props, memName, "initConn", 10)
				+ getMemcacheIntProp(props, memName, "minConn", 20)
				+ getMemcacheIntProp(props, memName, "maxConn", 30)
				+ getMemcacheIntProp(props, memName, "maintSleep", 40)
				+ getMemcacheProp(props, memName, "nagle")
				+ getMemcacheIntProp(props, memName, "socketTO", 600)
				+ getMemcacheIntProp(props, memName, "hashingAlg", 1)
				+ getMemcacheProp(props, memName, "weights");
		return !oldParamStr.equals(newParamStr);
	}

	/**
	 * @return 是否是新的properties
	 */
	private boolean loadProps(String addr) {
		// Returns true only when a non-blank, differently hashed, non-empty props text was parsed
		// and applied. A fetch failure, a blank text, an unchanged hash or empty props all return
		// false.
		if (logger.isInfoEnabled()) {
			logger.info("start to load props from :" + addr);
		}

		try {
			String propsContent = HTTPLongClient.getUrlContent(addr, true, "UTF-8");
			if (StringUtils.isBlank(propsContent)) {
				return false;
			} 
			
			String curMD5 = PasswordUtils.md5(propsContent);
			if (StringUtils.isNotBlank(propsMD5) && propsMD5.equals(curMD5)) {
					return false;
			}
			
			Properties props = new Properties();
			props.load(IOUtils.toInputStream(propsContent));
			
			if (MapUtils.isEmpty(props)) {
				return false;
			}

			// Must run before this.props is replaced, because the comparisons read the old values
			// through this.props.
			for (String memName : memcacheClients.keySet()) {
				if (isNeedReinitializeSockIOPool(memName, props)) {
					needReinitializeSockIOPools.add(memName);
				}
			}

			for (String memName : memcacheClientsAdapter.keySet()) {
				// Also runs before the swap, because the partial reload reads the old servers from
				// this.props to compute node differences.
				xmemecachedDynaLoadProps(memName, props);
			}
			
			this.props = props;
			this.propsMD5 = curMD5;

			// Set only by a successful apply. It stops the retry loop in setPropAddr.
			inited = true;
			return true;
		} catch (Throwable e) {
			logger.error(StrUtils.ex2Str(e));
		}

		return false;
	}

	private void loggerPoolInfo(SockIOPool pool, String memName) {
		if (logger.isInfoEnabled()) {
			logger.info("MemCached Pool init Infomations:" + memName);
			logger.info("servers          :" + arrToString(pool.getServers()));
			logger.info("weights          :" + arrToString(pool.getWeights()));
			logger.info("initConn         :" + pool.getInitConn());
			logger.info("minConn          :" + pool.getMinConn());
			logger.info("maxConn          :" + pool.getMaxConn());
			logger.info("maintSleep       :" + pool.getMaintSleep());
			logger.info("nagle            :" + pool.getNagle());
			logger.info("socketTO         :" + pool.getSocketTO());
			logger.info("socketConnectTO         :" + pool.getSocketConnectTO());
			logger.info("hashingAlg       :" + pool.getHashingAlg());
			// Reads primitiveAsString from the current props rather than from the pool, so it
			// shows the configured value.
			logger.info("primitiveAsString:" + Boolean.valueOf(getMemcacheProp(memName, "primitiveAsString")));
			logger.info("\r\n");
		}
	}

	private void loggerReportInfo(StatisticsReport report) {
		if (logger.isDebugEnabled()) {
			logger.debug("name               :" +  ClassUtils.getShortClassName(report.getClass()));
			logger.debug("host               :" +  hostName + (StringUtils.isNotBlank(getApp()) ? "_" + getApp() : ""));
			logger.debug("statisticsName     :" +  report.getStatisticsName());
			logger.debug("remoteAddr         :" +  report.getRemoteAddr());
			logger.debug("counter            :" +  report.getCounter());
			logger.debug("\r\n");
		}
	}
	
	private void setPropAddr(final String addr) {
		try {
			// Returns early only when a load has already been applied.
			if (inited) {
				return;
			}
			this.propAddr = addr;
			loadProps(addr);
		} catch (Throwable e) {
			logger.error(StrUtils.ex2Str(e));
		}
		
		if (retry) {
			// When retry is set and the first load failed, this polls every 5 seconds until a load
			// succeeds or the thread is interrupted.
			Thread loadpropsThread = new Thread() {
	
				@Override
				public void run() {
					while (!this.isInterrupted() && !inited) {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							// Re-interrupting makes the loop condition false, so the thread ends
							// after one more load attempt.
							this.interrupt();
						}
						
						try {
							loadProps(addr);
						} catch (Throwable e) {
							logger.error(StrUtils.ex2Str(e));
						}
					}
					if (logger.isInfoEnabled()) {
						logger.info("finished load property from:" + BaseClient.this.propAddr);
					}
				}
	
			};
			
			loadpropsThread.setDaemon(true);
			loadpropsThread.start();
		}
	}
	
	private void xmemecachedDynaLoadProps(String memName, Properties props) {
		//运行时动态加载xmemcached相关配置
		String servers = getMemcachePropX(props, memName, "servers");
		// Returns early when the new props lack xmemcache servers for this name, so a pool-based
		// adapter and a removed config are both left untouched.
		if (StringUtils.isEmpty(servers)) {
			return;
		}
		MemcachedClientAdapter adapter = getMemCacheClientAdapter(memName);
		// A null client means there is nothing live to reconfigure.
		MemcachedClient memcached = (MemcachedClient)adapter.getMemcached();
		if (memcached == null) {
			return;
		}
		logger.info("xmemcached reload start, memName=" + memName);
		String reload = getMemcachePropX(props, memName, "reload");
		// Only the exact value "true" rebuilds the whole client. Any other value changes only
		// timeouts, failure mode and the server list on the live client.
		boolean isFullReload = "true".equals(reload);
		// The new adapter replaces the map entry before the old client is shut down, so later
		// lookups get the new client. It is built from the new props, which this.props holds
		// meanwhile; the old ones go back for the other names' comparisons.
		if (isFullReload) {
			Properties oldProps = this.props;
			this.props = props;
			try {
				initMemcacheAdapter(memName);
			} finally {
				this.props = oldProps;
			}
			try {
				memcached.shutdown();
				logger.info("xmemcached reload all config finish, memName=" + memName);
			} catch (IOException e) {
				logger.error("xmemcached reload fail:", e);
			}
		} else {
			// Partial reload leaves the connection pool size, transcoder, command factory and
			// session locator as built. Changing those needs reload=true.
			String failureModeStr = getMemcachePropX(props, memName, "failureMode");
			boolean failureMode = false;
			if ("true".equals(failureModeStr)) {
				failureMode = true;
			}
			String opTimeoutStr = getMemcachePropX(props, memName, "opTimeout");
			long opTimeout = StringUtils.isEmpty(opTimeoutStr) ? 2000L : Long.valueOf(opTimeoutStr).longValue();
			String connectTimeoutStr = getMemcachePropX(props, memName, "connectTimeout");
			long connectTimeout = StringUtils.isEmpty(connectTimeoutStr) ? 1000L : Long.valueOf(connectTimeoutStr).longValue();
			memcached.setFailureMode(failureMode);
			memcached.setOpTimeout(opTimeout);
			memcached.setConnectTimeout(connectTimeout);
			//如果servers有变化
			String oldServers = getMemcachePropX(memName, "servers");
			List<String> oldServerList;
			List<String> newServerList;
			List<String> addNodes = new ArrayList<String>();
			List<String> deleteNodes = new ArrayList<String>();
			// Compares whole strings, so reordering the same servers still yields empty add and
			// delete lists. For example, old "a,b" and new "b,c" adds c and removes a.
			if (!servers.equals(oldServers)) {
				oldServerList = Arrays.asList(oldServers.split(","));
				newServerList = Arrays.asList(servers.split(","));
				addNodes.addAll(CollectionUtils.subtract(newServerList, oldServerList));
				deleteNodes.addAll(CollectionUtils.subtract(oldServerList, newServerList));
				// All additions are made before any removal, and each node's failure is logged
				// without stopping the others.
				for (String node : addNodes) {
					try {
						memcached.addServer(node);
					} catch (Exception e) {
						logger.error("xmemcached reload addServer error, node= " + node, e);
					}
				}
				for (String node : deleteNodes) {
					try {
						memcached.removeServer(node);
					} catch (Exception e) {
						logger.error("xmemcached reload removeServer error, node= " + node, e);
					}
				}
			}
			StringBuilder sb = new StringBuilder();
			sb.append("memName=").append(memName).append(",servers=").append(servers)
				.append(",failureMode=").append(failureMode).append(",opTimeout=").append(opTimeoutStr)
				.append(",connectTimeout=").append(connectTimeoutStr).append(",connectTimeout=").append(connectTimeoutStr)
				.append(",addNodes=").append(addNodes).append(",deleteNodes=").append(deleteNodes);
			logger.info("xmemcached reload part of config finish, " + sb.toString());
		}

	}
	
	public String getApp() {
		return app;
	}

	protected int getIntPropValue(String propKey, int defaultVal) {
		// Reads the current props, so the value can change after a scheduled reload.
		Object propVal = props.get(propKey);
		if (propVal != null) {
			try {
				// A non-numeric value is ignored and the default is returned. For example, "abc"
				// gives defaultVal.
				defaultVal = Integer.valueOf(String.valueOf(propVal));
			} catch (Exception e) {
			}
		}
		return defaultVal;
	}

	protected MemCachedClient getMemCacheClient(String memName) {
		// The first read is unsynchronized on the concurrent map. The second read under the lock
		// stops two threads from both building the same name.
		MemCachedClient client = memcacheClients.get(memName);
		if (client == null) {
			synchronized (this) {
				client = memcacheClients.get(memName);
				if (client == null) {
					client = initMemcache(memName);
				}
			}
		}
		return client;
	}

	protected MemcachedClientAdapter getMemCacheClientAdapter(String memName) {
		MemcachedClientAdapter client = memcacheClientsAdapter.get(memName);
		if (client == null) {
			synchronized (this) {
				client = memcacheClientsAdapter.get(memName);
				if (client == null) {
					client = initMemcacheAdapter(memName);
					// For the xmemcached path this repeats the put done inside initMemcacheX. For
					// the pool path it is the only registration in this map.
					memcacheClientsAdapter.put(memName, client);
				}
			}
		}
		return client;
	}
	
	
	public String getPropAddr() {
		return propAddr;
	}

	protected String getPropValue(String propKey) {
		// Throws NullPointerException if no props were ever loaded.
		return props.getProperty(propKey);
	}

	protected String getPropValue(String propKey, String defaultVal) {
		String propVal = props.getProperty(propKey);
		if (propVal != null) {
			defaultVal = propVal;
		}
		return defaultVal;
	}

	public String getVersionFileName() {
		return versionFileName;
	}

	/**
	 * 子类实现该方法 并返回true 否则写死
	 */
	public abstract boolean safeCheck();

	public void setApp(String app) {
		this.app = app;
	}

	public void setRetry(boolean retry) {
		this.retry = retry;
	}

	public void setVersionFileName(String versionFileName) {
		this.versionFileName = versionFileName;
	}

	public boolean isNeedHTTPStatistics() {
		// Only the exact value "true" enables HTTP statistics.
		return  "true".equals(getPropValue("httpStatistics"));
	}

	public HTTPLongClientEx newInstanceHTTPLongClient(int timeout) {
		// The statistics flag is passed only when a serviceName is also set, matching the
		// condition for creating httpStatisticsHandler.
		return HTTPLongClientEx.newInstance(timeout, isNeedHTTPStatistics() && StringUtils.isNotEmpty(serviceName), serviceName);
	}
	
}
