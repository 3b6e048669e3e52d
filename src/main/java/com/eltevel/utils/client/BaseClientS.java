/*
 * Loads a properties configuration over HTTP and keeps memcache clients built from named sections
 * of it. A client uses the SockIOPool library unless its name has "xmemcache.<name>.servers", in
 * which case it uses xmemcached. It also calls a remote service through HTTP GET or POST against a
 * base URL supplied by the seesaw initializer. The private constructor loads the configuration,
 * reads reportAddr, runs the subclass's safeCheck and schedules a daemon task. Every 60 seconds
 * that task reloads the configuration, detecting change by MD5, and, when reportAddr is set, sends
 * the collected statistics. Clients are created lazily per name and live in concurrent maps. The
 * poller updates pools or xmemcached clients whose settings changed.
 */
package com.eltevel.utils.client;

import com.danga.MemCached.MemCachedClient;
import com.danga.MemCached.SockIOPool;
import com.eltevel.utils.client.seesaw.AppMonitor;
import com.eltevel.utils.client.seesaw.SeesawClientInitializer;
import com.eltevel.utils.client.seesaw.SeesawClientInitializerFactory;
import com.eltevel.utils.error.report.XmemcachedErrorHandler;
import com.eltevel.utils.lang.PasswordUtils;
import com.eltevel.utils.lang.StrUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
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

/**
 * 核心基础类
 * 1.客户端的配置常量（目前仅有memcache相关）
 * 2.客户端的实例对象（目前仅有memcache相关）
 * 
 */
public abstract class BaseClientS {
    /**
     * memcache配置的前缀
     */
    private static final String PROP_KEY_PRE = "memcache.";
    /**
     * Prefix for xmemcached keys; for example getMemcachePropX("user", "servers") reads
     * "xmemcache.user.servers".
     */
    private static final String PROP_KEY_PRE_X = "xmemcache.";
    /**
     * 定期检测配置文件地址的时间，单位：秒
     */
    private static final long 定时CRON = 60;

    /**
     * LOG对象
     */
    private static final Logger logger = Logger.getLogger(BaseClientS.class);
    /**
     * Resolved once when the class loads; stays an empty string if the local host lookup fails,
     * and serves as the report's app name when app is blank.
     */
    private static final String hostName=getHostName();
    /**
     * 配置地址
     */
    private String propAddr;

    /**
     * 加载到的配置文件
     */
    private Properties props;

    /**
     * memcache客户端实例
     */
    private Map<String, MemCachedClient> memcacheClients = new ConcurrentHashMap<String, MemCachedClient>();

    /**
     * memcache客户端适配器实例
     */
    private Map<String, MemcachedClientAdapter> memcacheClientsAdapter = new ConcurrentHashMap<String, MemcachedClientAdapter>();

    /**
     * httpclient
     */
    private HTTPLongClientEx httpLongClient ;

    /**
     * Charset name used by httpGet and httpPost whenever their charSet argument is blank.
     */
    private String charCoding="utf8";
    
    /**
     * 应用的名称，用于监控
     */
    private String app;
    /**
     * Both are sent in every report, and version is also sent as the "ver" request parameter; with
     * the default empty version the URL ends in "&ver=".
     */
    private String serviceName="";
    private String version="";
    
    /**
     * 配置文件的md5值，用于检测是否重新加载配置文件
     */
    private String propsMD5;

    /**
     * 表示是否应该重新加载配置参数
     */
    private boolean isNeedReinitialize = true;

    /**
     * 需要重新加载的连接池集合
     */
    private Set<String> needReinitializeSockIOPools = new HashSet<String>();

    /**
     * Keyed by memcache name and filled only by initMemcacheX when statistics are enabled; a
     * rebuilt client replaces the entries for its name. collectReport reads both maps on the
     * scheduler thread.
     */
    private Map<String, XmemcachedErrorHandler> memcachedErrorHandlers = new HashMap<String, XmemcachedErrorHandler>();
    private Map<String, XmemCachedOperHandler> memcachedOperHandlers = new HashMap<String, XmemCachedOperHandler>();

    /**
     * Stays null unless a constructor taking a version runs with a non-empty serviceName and
     * httpStatistics=true; when null, reports carry no HTTP figures.
     */
    private HTTPStatisticsHandler httpStatisticsHandler;

    /**
     * 表示在配置未加载成功时是否每5s重新获取配置信息
     */
    private boolean retry = false;

    /**
     * 表示是否初始化成功
     */
    private boolean inited = false;

    /**
     * seesaw客户端
     */
    protected SeesawClientInitializer seesawClientInitializer = null;

    /**
     * Default timeout handed to the HTTP client and the seesaw initializer; the constructors
     * taking a timeout overwrite it after both already exist.
     */
    private int soTimeout=1000;
    
    /**
     * Read from the "reportAddr" key at construction; when blank, no statistics handlers are
     * attached and the scheduled task sends nothing.
     */
    private String reportAddr;
    /**
     * 基础构造方法
     * 
     * @param addr 配置文件的地址
     */
    public BaseClientS(String addr, String serviceName,int soTimeout) {
        // The delegated constructor has already built the HTTP client and the seesaw initializer
        // with the default, so the HTTP client is built again and the shared monitor, whose
        // threshold is all the initializer takes the timeout for, is given this timeout.
        this(addr, serviceName);
        this.soTimeout=soTimeout;
        this.httpLongClient = newInstanceHTTPLongClient(this.soTimeout);
        AppMonitor.getInstance(this.soTimeout).set阀值毫秒(this.soTimeout);
    }

    /**
     * Goes through the version constructor, so httpStatisticsHandler is already decided from the
     * loaded configuration before the timeout is applied.
     */
    public BaseClientS(String addr, String serviceName, String version,int soTimeout) {
        // As above, the timeout is applied after the HTTP client and the seesaw initializer
        // already exist.
        this(addr,serviceName,version);
        this.soTimeout=soTimeout;
        this.httpLongClient = newInstanceHTTPLongClient(this.soTimeout);
        AppMonitor.getInstance(this.soTimeout).set阀值毫秒(this.soTimeout);
    }
    
    /**
     * Leaves version empty and never creates httpStatisticsHandler, so reports from this form
     * carry no HTTP statistics even when httpStatistics=true.
     */
    public BaseClientS(String addr, String serviceName) {
        this(addr);
        this.serviceName = serviceName;
        // Must follow the serviceName assignment: newInstanceHTTPLongClient reads serviceName,
        // which is still empty inside the private constructor.
        this.httpLongClient = newInstanceHTTPLongClient(this.soTimeout);
        this.initSeesaw();
    }
    /**
     * Every public constructor runs this first. The order is: load the configuration, read
     * reportAddr from it, run the subclass check, then start the poll. The public constructors
     * create the HTTP client once serviceName is set.
     */
    private BaseClientS(String addr) {

        /**
         * 加载配置参数
         */
        try {
            // setPropAddr catches its own exceptions and loadProps reports failure by returning
            // false, so a failed load does not throw here; props simply stays null.
            this.setPropAddr(addr);
        } catch (Throwable e) {
            throw new RuntimeException("load properties failed: " + StrUtils.ex2Str(e));
        }
        //load report addr
        try {
            // If nothing was loaded, props is null and getPropValue throws, so an unreachable or
            // blank configuration aborts construction with "load reportAddr failed".
            this.reportAddr=this.getPropValue("reportAddr");
        } catch (Throwable e) {
            throw new RuntimeException("load reportAddr failed: " + StrUtils.ex2Str(e));
        }
        // safeCheck runs inside the superclass constructor, before any subclass constructor body,
        // so fields the subclass sets in its own constructor are not yet assigned when it is
        // called.
        if (!this.safeCheck()) {
            logger.error("safe check failed!");
            throw new RuntimeException("safe check failed: " + addr);
        }
        // Only run() is used. The executor calls it on its own worker thread, which its thread
        // factory names and makes a daemon, so it does not keep the JVM alive.
        Thread t = new Thread(new Runnable() {
            // Reloads first, so the report sent in the same run already reflects any handlers
            // rebuilt by the reload.
            public void run() {
                checkPropAddr();
                if(StringUtils.isNotBlank(reportAddr)){
                    collectReport();
                }
            }
        }, "memcached-checkProp");
        // The first poll runs 60 seconds after construction, then every 60 seconds, the initial
        // load having happened synchronously above. If run throws, the executor suppresses all
        // later runs; checkPropAddr catches its errors but collectReport does not.
        t.setDaemon(true);
        // 启动定时获取配置文件及上报数据
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread worker = new Thread(r, "memcached-checkProp");
            worker.setDaemon(true);
            return worker;
        }).scheduleAtFixedRate(t, 定时CRON, 定时CRON, TimeUnit.SECONDS);
    }

    /**
     * Same order as the two-argument constructor, additionally recording version and creating the
     * HTTP statistics handler from the configuration loaded by the private constructor.
     */
    public BaseClientS(String addr, String serviceName, String version) {
        this(addr);
        this.serviceName = serviceName;
        this.version = version;
        this.httpLongClient = newInstanceHTTPLongClient(this.soTimeout);
        if(StringUtils.isNotEmpty(serviceName) && isNeedHTTPStatistics()){
            this.httpStatisticsHandler = new HTTPStatisticsHandler(serviceName);
        }
        initSeesaw();
    }

    /**
     * 将Object数组转换为字符串
     * 
     * @param data Object数组
     * @return 将Object数组规则化输出
     */
    private String arrToString(Object[] data) {
        // Returns "" for null; each element goes through String.valueOf and the trailing comma is
        // dropped, so {"a:1", null} gives "a:1,null" and an empty array gives "".
        if (data == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (Object str : data) {
            sb.append(String.valueOf(str)).append(",");
        }
        // 删除最后一个逗号
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    /**
     * 检测配置文件地址，并在发现地址配置文件改变的情况下重新加载配置文件
     */
    private void checkPropAddr() {
        // loadProps returns true only when the fetched text is non-blank, its MD5 differs from the
        // last accepted one and it parses to a non-empty Properties; any other outcome leaves this
        // pass with nothing to do.
        try {
            /**
             * 加载配置文件
             */
            this.isNeedReinitialize = this.loadProps(this.propAddr);
        } catch (Exception e) {
            logger.error(StrUtils.ex2Str(e));
        }

        if (this.isNeedReinitialize) {
            try {
                if (logger.isInfoEnabled()) {
                    logger.info("----------------- change memcache start --------------------");
                }
                /**
                 * 需要重新加载的memcache连接池清单，这在后续的属性更新以及参数添加的情况下会使用
                 */
                String reinitKey;
                SockIOPool pool;

                // 根据需要更改的SockIOPools集合，重新加载连接池
                for (Iterator<String> iter = this.memcacheClients.keySet().iterator(); iter
                        .hasNext();) {
                    reinitKey = iter.next();
                    if (this.needReinitializeSockIOPools.contains(reinitKey)) {
                        logger.error("changing pool: " + reinitKey + " finish!");
                        // initSockIOPool reads this.props, which loadProps has already replaced,
                        // so the pool gets the new settings before reinitialize applies them.
                        pool = this.initSockIOPool(reinitKey);
                        pool.reinitialize();
                        loggerPoolInfo(pool, reinitKey);
                    }
                }
                // 清空重新加载的连接池集合信息
                this.needReinitializeSockIOPools = new HashSet<String>(this.memcacheClients.size());

                if (logger.isInfoEnabled()) {
                    logger.info("----------------- change memcache end ----------------------");
                }
            } catch (Throwable e) {
                logger.error(StrUtils.ex2Str(e));
            }
            // Cleared even when reinitialization threw, so a failed pool is not retried until the
            // configuration changes again.
            this.isNeedReinitialize = false;
        }
    }

    /**
     * Collects every call and error statistic from the xmemcached handlers and, if present, the
     * HTTP figures into one summary. That summary is sent to reportAddr, with hostName standing in
     * for a blank app name.
     */
    private void collectReport() {
        ReportSummary reportSummary = new ReportSummary(StringUtils.isNotBlank(this.app)?this.app : hostName);
        if (MapUtils.isNotEmpty(this.memcachedOperHandlers)) {
            for (XmemCachedOperHandler handler : this.memcachedOperHandlers.values()) {
                List<StatisticsReport> statistics = handler.getStatistics();
                for (StatisticsReport statisticsReport : statistics) {
                    this.loggerReportInfo(statisticsReport);
                }

                reportSummary.getMemcachedCallReports().addAll(statistics);
            }
        }
        if (MapUtils.isNotEmpty(this.memcachedErrorHandlers)) {
            for (XmemcachedErrorHandler handler : this.memcachedErrorHandlers.values()) {
                List<StatisticsReport> statistics = handler.getStatistics();
                for (StatisticsReport statisticsReport : statistics) {
                    this.loggerReportInfo(statisticsReport);
                }

                reportSummary.getMemcachedErrorReport().addAll(statistics);
            }
        }
        if (this.httpStatisticsHandler != null) {
            reportSummary.setHttpErrorReport(this.httpStatisticsHandler.getErrorStatistics());
            reportSummary.setHttpCallReport(this.httpStatisticsHandler.getCallStatistics());
        }
        reportSummary.setAppHostAddr(hostName);
        reportSummary.setAppName(StringUtils.isNotBlank(this.app) ? this.app : hostName);
        reportSummary.setServiceName(this.serviceName);
        reportSummary.setVersion(this.version);
        ReportServerClient.sendReport(this.reportAddr, reportSummary);

    }

    /**
     * Runs during static initialization, so it must not throw; any failure is logged and "" is
     * returned.
     */
    private static String getHostName(){
        String result="";
         try {
                InetAddress ia = InetAddress.getLocalHost();
                result=ia.getHostName();
        } catch (Exception e) {
            logger.error(StrUtils.ex2Str(e));
        }
        
        return result;
    }
    
    /**
     * 在配置文件中获取配置参数，如果没有进行配置采用默认值
     * 
     * @param section 对一个中的配置段名称
     * @param key 参数名
     * @param defaultValue 当不填写的时候的默认值
     * @return
     */
    private int getMemcacheIntProp(String section, String key, int defaultValue) {
        // Missing key gives the default; a present value goes through Integer.valueOf, so
        // "memcache.a.maxConn=50" gives 50 and a non-numeric value throws NumberFormatException to
        // the caller.
        int result = defaultValue;
        String strValue = this.getMemcacheProp(section, key);
        if (strValue != null) {
            result = Integer.valueOf(strValue);
        }
        return result;
    }
    
    
    /**
     * Same as above but against a given Properties, used to read a newly fetched configuration
     * before it replaces props.
     */
    private int getMemcacheIntProp(Properties mprops,String section, String key, int defaultValue) {
        int result = defaultValue;
        String strValue = this.getMemcacheProp(mprops,section, key);
        if (strValue != null) {
            result = Integer.valueOf(strValue);
        }
        return result;
    }
    /**
     * xmemcache-prefixed counterpart of getMemcacheIntProp, with the same default and parsing
     * rules.
     */
    private int getMemcacheIntPropX(String section, String key, int defaultValue) {
        int result = defaultValue;
        String strValue = this.getMemcachePropX(section, key);
        if (strValue != null) {
            result = Integer.valueOf(strValue);
        }
        return result;
    }

    /**
     * xmemcache-prefixed lookup against a given Properties, otherwise identical.
     */
    private int getMemcacheIntPropX(Properties mprops,String section, String key, int defaultValue) {
        int result = defaultValue;
        String strValue = this.getMemcachePropX(mprops,section, key);
        if (strValue != null) {
            result = Integer.valueOf(strValue);
        }
        return result;
    }
    
    /**
     * 在配置文件中获取配置参数
     * 
     * @param section
     * @param key
     * @return
     */
    private String getMemcacheProp(String section, String key) {
        return this.getMemcacheProp(this.props, section, key);
    }
    
    private String getMemcacheProp(Properties mprops,String section, String key) {
        // Builds the key as prefix, section, dot and key; section "user" with key "servers" reads
        // "memcache.user.servers", and a missing key yields null.
        return mprops.getProperty(PROP_KEY_PRE + section + "." + key);
    }

    private String getMemcachePropX(String section, String key) {
        return this.getMemcachePropX(this.props, section, key);
    }

    private String getMemcachePropX(Properties mprops,String section, String key) {
        return mprops.getProperty(PROP_KEY_PRE_X + section + "." + key);
    }
    
    /**
     * Returns null when the name has no xmemcache servers. Unset keys default to pool size 1,
     * failureMode false (only the exact text "true" enables it), opTimeout 2000, connectTimeout
     * 1000, stringTranscoder, binaryCommandFactory and ketamaMemcachedSessionLocator.
     */
    private final MemcachedClientBuilder getMemcachedClientBuilder(String memcacheName) {
        MemcachedClientBuilder builder=null;
        String servers = this.getMemcachePropX(memcacheName, "servers");
        if(StringUtils.isEmpty(servers)){
            return null;
        }else{
            
            int connectionPoolSize = this.getMemcacheIntPropX(memcacheName, "connectionPoolSize", 1);
            String failureModeStr = this.getMemcachePropX(memcacheName, "failureMode");
            boolean failureMode = false;
            if("true".equals(failureModeStr)){
                failureMode = true;
            }
            
            String opTimeoutStr = this.getMemcachePropX(memcacheName, "opTimeout");
            long opTimeout = 2000;
            if(!StringUtils.isEmpty(opTimeoutStr)){
                opTimeout = Long.valueOf(opTimeoutStr);
            }
            
            String connectTimeoutStr = this.getMemcachePropX(memcacheName, "connectTimeout");
            long connectTimeout = 1000;
            if(!StringUtils.isEmpty(connectTimeoutStr)){
                connectTimeout = Long.valueOf(connectTimeoutStr);
            }
            
            String weightsStr = this.getMemcachePropX(memcacheName, "weights");
            // The array is sized by the server count and filled in order, with empty entries
            // becoming 1; three servers with weights "3,,2" give {3, 1, 2}. Listing more weights
            // than servers throws ArrayIndexOutOfBoundsException.
            int[] weights = new int[servers.split(",").length];
            if (!StringUtils.isEmpty(weightsStr)) {
                String[] weightsStrArray = weightsStr.split(",");
                int i = 0;
                for (String str : weightsStrArray) {
                    weights[i++] = StringUtils.isEmpty(str) ? 1 : Integer.valueOf(str);
                }
            }else{
                weights = null;
            }
                
            String transcoder = this.getMemcachePropX(memcacheName, "transcoder");
            if(StringUtils.isEmpty(transcoder)){
                transcoder = "stringTranscoder";
            }
            boolean primitiveAsString = Boolean.valueOf(this.getMemcachePropX(memcacheName, "primitiveAsString"));
             
            String commandFactory = this.getMemcachePropX(memcacheName, "commandFactory");
            if(StringUtils.isEmpty(commandFactory)){
                commandFactory = "binaryCommandFactory";
            }
            
            String ioBufferAllocator = this.getMemcachePropX(memcacheName, "ioBufferAllocator");
            if(StringUtils.isEmpty(ioBufferAllocator)){
                ioBufferAllocator = "simpleBufferAllocator";
            }
            
            String sessionLocator = this.getMemcachePropX(memcacheName, "sessionLocator");
            if(StringUtils.isEmpty(sessionLocator)){
                sessionLocator= "ketamaMemcachedSessionLocator";
            }
            
            // Commas are turned into spaces because getAddressMap takes space-separated addresses,
            // so "h1:11211,h2:11211" becomes "h1:11211 h2:11211".
            builder = new XMemcachedClientBuilder(AddrUtil.getAddressMap(servers.replace(",", " ")), weights);
            builder.setConnectionPoolSize(connectionPoolSize);
            builder.setFailureMode(failureMode);
            builder.setOpTimeout(opTimeout);
            builder.setConnectTimeout(connectTimeout);
            Transcoder transcoderObj = XmemcachedConfigureFactory.getTranscoder(transcoder);
            // Boolean.valueOf is true only for "true" in any letter case; a missing key gives
            // false.
            transcoderObj.setPrimitiveAsString(primitiveAsString);
            
            builder.setTranscoder(transcoderObj);
            builder.setCommandFactory(XmemcachedConfigureFactory.getCommandFactory(commandFactory));
            builder.setSessionLocator(XmemcachedConfigureFactory.getSessionLocator(sessionLocator));
          
            logger.info("servers          : " + servers);
            logger.info("weights          : " + weightsStr);
            logger.info("connectionPoolSize         : " + connectionPoolSize);
            logger.info("failureMode         :" + failureModeStr);
            logger.info("opTimeout         :" + opTimeoutStr);
            logger.info("connectTimeout       :" + connectTimeoutStr);
            logger.info("primitiveAsString       :" + primitiveAsString);
            logger.info("transcoder       :" + transcoder);
            logger.info("commandFactory       :" + commandFactory);
            logger.info("sessionLocator       :" + sessionLocator);
            logger.info("ioBufferAllocator       :" + ioBufferAllocator);
            logger.info("\r\n");

        }
        return builder;
    }

    /**
     * 进行memcached客户端的加载 1.需要加载相关的连接池configureForMemCached 2.创建一个客户端，并同时保存
     * 
     * @return MemCachedClient 加载成功的客户端
     */
    private final MemCachedClient initMemcache(String memcacheName) {
        // 加载连接池
        SockIOPool pool = this.initSockIOPool(memcacheName);
        // The MemCachedClient below is created with the same name, which is how it finds this
        // pool, so the pool must be initialized first.
        pool.initialize();
        // 创建客户端 
        MemCachedClient mc = new MemCachedClient(memcacheName);
        mc.setPrimitiveAsString(Boolean.valueOf(this.getMemcacheProp(memcacheName,
                "primitiveAsString")));

        // Stored here so later getMemCacheClient calls reuse it and checkPropAddr can find the
        // name when its settings change.
        this.memcacheClients.put(memcacheName, mc);
        return mc;
    }
    
    
    /**
     * The xmemcache servers key decides the library. Without it, the SockIOPool client is wrapped;
     * initMemcache records the raw client, and the caller records the wrapper.
     */
    private MemcachedClientAdapter initMemcacheAdapter(String memcacheName){
        if(StringUtils.isEmpty(this.getMemcachePropX(memcacheName, "servers"))){
            return new OmemcachedClientAdapterImpl(this.initMemcache(memcacheName)) ;
        }else{
            return initMemcacheX(memcacheName);
        }
        
    }
    
    private final MemcachedClientAdapter initMemcacheX(String memcacheName) {
        // Not null here, because initMemcacheAdapter calls this only when the servers key is
        // non-empty.
        MemcachedClientBuilder builder = this.getMemcachedClientBuilder(memcacheName);
        MemcachedClient mc = null;
        try {
            // If build throws IOException, no adapter is stored and the caller gets the error.
            mc = builder.build();
            mc.setPrimitiveAsString(Boolean.valueOf(this.getMemcachePropX(memcacheName,
            "primitiveAsString")));
        } catch (IOException e) {
            logger.error(">>>>>>>>>>>>>>>>>BaseClientX initMemcache , the error is the : ", e);
            throw new RuntimeException(e);
        }
        XmemcachedClientAdapterImpl memcachedClient = new XmemcachedClientAdapterImpl(mc);
        memcachedClient.setMemName(memcacheName);
        // Stored before returning, so a reload that calls initMemcacheAdapter swaps the map entry
        // immediately.
        this.memcacheClientsAdapter.put(memcacheName, memcachedClient);
        String servers = this.getMemcachePropX(memcacheName, "servers");
        String enableStatStr = this.getPropValue("memStatistics");
        // Statistics require both a non-blank reportAddr and memStatistics exactly "true"; both
        // handlers are set to track only the get command and are registered under this name for
        // collectReport.
        if (StringUtils.isNotBlank(this.reportAddr) && "true".equals(enableStatStr)) {
            XmemcachedErrorHandler memcachedErrorHandler = new XmemcachedErrorHandler();
            memcachedErrorHandler.setRemoteAddr(servers);
            memcachedErrorHandler.addNeedStatMemCmds(MemCmd._get);
            memcachedErrorHandler.setMemName(memcacheName);
            memcachedClient.setErrorHandler(memcachedErrorHandler);
            this.memcachedErrorHandlers.put(memcacheName, memcachedErrorHandler);

            XmemCachedOperHandler memcachedOperHandler = new XmemCachedOperHandler();
            memcachedOperHandler.addNeedStatMemCmds(MemCmd._get);
            memcachedOperHandler.setMemName(memcacheName);
            memcachedClient.setOperHandler(memcachedOperHandler);
            this.memcachedOperHandlers.put(memcacheName, memcachedOperHandler);
        }


        return memcachedClient;
    }
    
    /**
     * 初始化seesaw
     */
    private void initSeesaw() {
        // A failure here wraps into a RuntimeException, aborting construction after the
        // configuration has already loaded and the poller has started.
        try {
            seesawClientInitializer = SeesawClientInitializerFactory.newSeesawClientInitializer(serviceName,soTimeout);
        } catch (Throwable e) {
            throw new RuntimeException("seesaw init failed: " + StrUtils.ex2Str(e));
        }
    }

    /**
     * 加载连接池
     * 
     * @param section - 连接池名
     * @return SockIOPool 加载成功的连接池
     */
    private final SockIOPool initSockIOPool(String section) {
        // getInstance returns the same named pool on each call, so a reload changes the pool the
        // existing client already uses rather than creating a new one.
        SockIOPool pool = SockIOPool.getInstance(section);

        // Required: a missing servers key leaves null, and the split below then throws.
        String servers = this.getMemcacheProp(section, "servers");

        int initConn = this.getMemcacheIntProp(section, "initConn", 10);
        int minConn = this.getMemcacheIntProp(section, "minConn", 20);
        int maxConn = this.getMemcacheIntProp(section, "maxConn", 30);

        int maintSleep = this.getMemcacheIntProp(section, "maintSleep", 40);

        String nagle = this.getMemcacheProp(section, "nagle");
        int socketTO = this.getMemcacheIntProp(section, "socketTO", 600);

        int hashingAlg = this.getMemcacheIntProp(section, "hashingAlg", 1);
        String weightsStr = this.getMemcacheProp(section, "weights");

        pool.setServers(servers.split(","));
        pool.setInitConn(initConn);
        pool.setMinConn(minConn);
        pool.setMaxConn(maxConn);

        pool.setMaintSleep(maintSleep);
        // Missing nagle gives false; the connect timeout set below is fixed at 100 and is not read
        // from the configuration.
        pool.setNagle(Boolean.valueOf(nagle));
        pool.setSocketTO(socketTO);
        pool.setSocketConnectTO(100);
        pool.setHashingAlg(hashingAlg);

        // Weights are trimmed before parsing, so "3, 2" gives {3, 2}; any non-numeric entry throws
        // NumberFormatException.
        if (weightsStr != null) {
            String[] weightsStrArray = weightsStr.split(",");
            Integer[] weights = new Integer[weightsStrArray.length];
            for (int i = 0; i < weightsStrArray.length; i++) {
                weights[i] = Integer.valueOf(weightsStrArray[i].trim());
            }
            pool.setWeights(weights);
        }

        // Failover and alive checking are always enabled, whatever the configuration says.
        pool.setFailover(true);
        pool.setAliveCheck(true);

        this.loggerPoolInfo(pool, section);

        return pool;
    }

    /**
     * 检测该连接池是否需要重新加载
     * 
     * @param section - 连接池key
     * @param newProps - 新属性
     * @return true - 需要，false - 不需要
     */
    private boolean isNeedReinitializeSockIOPool(String section, Properties newProps) {
        // Compares the old and new settings as concatenated strings. Missing keys contribute their
        // defaults or "null", so replacing an absent maxConn with "maxConn=30" gives 30 on both
        // sides and no reinit. A non-numeric new value throws, which makes loadProps reject the
        // whole configuration.
        String oldMemcacheConfig = this.getMemcacheProp(section, "servers")
                + this.getMemcacheIntProp(section, "initConn", 10)
                + this.getMemcacheIntProp(section, "minConn", 20)
                + this.getMemcacheIntProp(section, "maxConn", 30)
                + this.getMemcacheIntProp(section, "maintSleep", 40)
                + this.getMemcacheProp(section, "nagle")
                + this.getMemcacheIntProp(section, "socketTO", 600)
                + this.getMemcacheIntProp(section, "hashingAlg", 1)
                + this.getMemcacheProp(section, "weights");

        String newMemcacheConfig = this.getMemcacheProp(newProps, section, "servers")
                + this.getMemcacheIntProp(newProps, section, "initConn", 10)
                + this.getMemcacheIntProp(newProps, section, "minConn", 20)
                + this.getMemcacheIntProp(newProps, section, "maxConn", 30)
                + this.getMemcacheIntProp(newProps, section, "maintSleep", 40)
                + this.getMemcacheProp(newProps, section, "nagle")
                + this.getMemcacheIntProp(newProps, section, "socketTO", 600)
                + this.getMemcacheIntProp(newProps, section, "hashingAlg", 1)
                + this.getMemcacheProp(newProps, section, "weights");

        return !oldMemcacheConfig.equals(newMemcacheConfig);
    }

    /**
     * 加载配置文件 如果配置文件改变则需要重新加载
     * 
     * @param addr 配置文件的网络地址
     * @return
     */
    private boolean loadProps(String addr) {
        if (logger.isInfoEnabled()) {
            logger.info("start to load props from :" + addr);
        }
        try {
            // Always fetches the full text; the MD5 check below is what avoids reprocessing
            // unchanged content.
            String propsContent = HTTPLongClient.getUrlContent(addr, true,"UTF-8");
            if (StringUtils.isBlank(propsContent)) {
                return false;
            }

            /**
             * 读取配置文件的MD5值
             */
            String md5 = PasswordUtils.md5(propsContent);

            /**
             * 如果配置文件的MD5值和原配置文件的MD5值相同，那么就没有必要继续
             */
            if (StringUtils.isNotBlank(this.propsMD5) && this.propsMD5.equals(md5)) {
                // The stored MD5 is empty until the first accepted load, so that load always
                // proceeds past this check.
                return false;
            } else {
                /**
                 * 获取配置参数
                 */
            	Properties prop = new Properties();
                prop.load(IOUtils.toInputStream(propsContent));

                /**
                 * 验证参数的合法性
                 */
                if (MapUtils.isEmpty(prop)) {
                    // The MD5 is not recorded on this path, so the same empty-parsing content is
                    // parsed again on every poll.
                    return false;
                }

                /**
                 * 筛选出需要修改的参数
                 */
                for (Iterator<String> iter = this.memcacheClients.keySet().iterator(); iter
                        .hasNext();) {
                    // Must run before this.props is replaced, because isNeedReinitializeSockIOPool
                    // reads the current props as the old configuration.
                    String key = iter.next();
                    if (this.isNeedReinitializeSockIOPool(key, prop)) {
                        this.needReinitializeSockIOPools.add(key);
                    }
                }

                
                for (Iterator<String> iter = this.memcacheClientsAdapter.keySet().iterator(); iter
                        .hasNext();) {
                    String key = iter.next();
                    // xmemcached clients are updated immediately, while this.props still holds the
                    // old configuration, which the partial update compares server lists against.
                    this.xmemecachedDynaLoadProps(key,prop);
                    
                }
                // Props and MD5 are committed only after every step above succeeds; if anything
                // throws, both stay old and the same content is tried again on the next poll.
                this.props = prop;
                this.propsMD5 = md5;
                this.inited=true;
                return true;
            }
        } catch (Throwable e) {
            logger.error(StrUtils.ex2Str(e));
            // Every failure becomes false, so callers never see an exception from loading.
            return false;
        }
    }

    /**
     * 日志输出连接池的相关配置参数
     * 
     * @param pool - 连接池
     * @param section - 连接池key名
     */
    private void loggerPoolInfo(SockIOPool pool, String section) {
        // Prints the values the pool actually holds, not the raw properties, so the defaults
        // applied above are visible.
        if (logger.isInfoEnabled()) {
            logger.info("MemCached Pool init Infomations:" + section);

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
            logger.info("primitiveAsString:"
                    + Boolean.valueOf(this.getMemcacheProp(section, "primitiveAsString")));

            logger.info("\r\n");
        }
    }
    
    /**
     * Debug-only dump of one statistic, tagging the host with "_" plus app when app is set.
     */
    private void loggerReportInfo(StatisticsReport statisticsReport) {
        if (logger.isDebugEnabled()) {
            logger.debug("name               :" + ClassUtils.getShortClassName(statisticsReport.getClass()));
            logger.debug("host               :" + hostName+(StringUtils.isNotBlank(this.getApp()) ? "_"+ this.getApp() : ""));
            logger.debug("statisticsName     :" + statisticsReport.getStatisticsName());
            logger.debug("remoteAddr         :" + statisticsReport.getRemoteAddr());
            logger.debug("counter            :" + statisticsReport.getCounter());
            logger.debug("\r\n");
        }
    }
    
    

    /**
     * 设置配置文件地址
     * 
     * @param addr 网络配置文件的地址
     */
    private void setPropAddr(final String addr) {
        try {
            // Once a load has succeeded, later calls change nothing, including propAddr.
            if (this.inited) {
                return;
            }

            this.propAddr = addr;
            this.loadProps(this.propAddr);
        } catch (Throwable e) {
            logger.error(StrUtils.ex2Str(e));
        }
        // retry is read only here; when set, a daemon thread keeps loading until a load succeeds.
        if (this.retry) {
            Thread t = new Thread() {
                @Override
                public void run() {
                    //当加载成功的时候直接退出
                    while (!this.isInterrupted() && !BaseClientS.this.inited) {
                        try {
                            // Sleeps 5 seconds between attempts; the loop ends when inited turns
                            // true or the thread is interrupted.
                            Thread.sleep(1000 * 5);
                        } catch (InterruptedException e) {
                            // Catching InterruptedException clears the interrupt flag, so it is
                            // set again to end the loop after one more load attempt.
                            this.interrupt();
                        }
                        try {
                            BaseClientS.this.loadProps(addr);
                        } catch (Throwable e) {
                            logger.error(StrUtils.ex2Str(e));
                        }
                    }
                    if (logger.isInfoEnabled()) {
                        logger.info("finished load property from:" + BaseClientS.this.propAddr);
                    }
                }
            };
            t.setDaemon(true);
            t.start();
        }
    }
    
    /**
     * A name whose new configuration has no xmemcache servers is left untouched.
     */
    private void xmemecachedDynaLoadProps(String memName,Properties prop) {
    	String servers = this.getMemcachePropX(prop, memName, "servers");
    	if(StringUtils.isEmpty(servers)){
    		return;
    	}
    	MemcachedClient mc = (MemcachedClient)this.getMemCacheClientAdapter(memName).getMemcached();
        if(mc != null){
        	logger.info("xmemcached reload start, memName="+memName);
        	// Only reload exactly "true" rebuilds the whole client; otherwise only timeouts,
        	// failure mode and the server list are changed in place.
        	boolean isReload = "true".equals(this.getMemcachePropX(prop, memName, "reload"));
        	if(isReload){//重新加载
        		// The replacement is stored in memcacheClientsAdapter before the old client is
        		// shut down, so callers switch to it first. It is built from the new prop, which
        		// this.props holds meanwhile; the old one goes back for the other names.
        		Properties oldProps = this.props;
        		this.props = prop;
        		try {
        			this.initMemcacheAdapter(memName);
        		} finally {
        			this.props = oldProps;
        		}
        		try {
					// The old client is shut down only after its replacement is stored; a shutdown
					// error is logged and the new client stays in use.
					mc.shutdown();
					logger.info("xmemcached reload all config finish, memName="+memName);
				} catch (IOException e) {
					logger.error("xmemcached reload fail:",e);
				}
        	}else{//部分参数使用新配置
        		
	        	// Same defaults as getMemcachedClientBuilder. Settings such as connectionPoolSize,
	        	// weights or transcoder are not applied on this path and take effect only through
	        	// reload=true.
	        	boolean failureMode = false;
		        String failureModeStr = this.getMemcachePropX(prop, memName, "failureMode");
		        if("true".equals(failureModeStr)){
		            failureMode = true;
		        }
		        
		        String opTimeoutStr = this.getMemcachePropX(prop, memName, "opTimeout");
		        long opTimeout = 2000;
		        if(!StringUtils.isEmpty(opTimeoutStr)){
		            opTimeout = Long.valueOf(opTimeoutStr);
		        }
		        
		        String connectTimeoutStr = this.getMemcachePropX(prop, memName, "connectTimeout");
		        long connectTimeout = 1000;
		        if(!StringUtils.isEmpty(connectTimeoutStr)){
		        	connectTimeout = Long.valueOf(connectTimeoutStr);
		        }
            
		        mc.setFailureMode(failureMode);
		        mc.setOpTimeout(opTimeout);
		        mc.setConnectTimeout(connectTimeout);
		        //动态更新memcahed server节点
		        String oldServers = this.getMemcachePropX(memName, "servers");
			    List<String> oldServersList = null;
	    		List<String> newServerList = Arrays.asList(servers.split(","));
		    	List<String> addList = new ArrayList<String>();
		    	List<String> delList = new ArrayList<String>();
		        // Strings are compared first, so "a,b" against "b,a" enters the branch but both
		        // lists come out empty. Old "a:1,b:1" and new "b:1,c:1" add c:1 and remove a:1.
		        if (!servers.equals(oldServers)){
		        	oldServersList = Arrays.asList(oldServers.split(","));
		        	addList.addAll(CollectionUtils.subtract(newServerList, oldServersList));
		        	delList.addAll(CollectionUtils.subtract(oldServersList, newServerList));
		        	for(String node: addList){
		        		try {
							// Each node is handled separately; one failing add or remove is logged
							// and the remaining nodes are still processed.
							mc.addServer(node);
						} catch (Exception e) {
							logger.error("xmemcached reload addServer error, node= "+ node, e);
						}
		        	}
		        	for(String node: delList){
		        		try {
							mc.removeServer(node);
						} catch (Exception e) {
							logger.error("xmemcached reload removeServer error, node= "+ node, e);
						}
		        	}
		        }
		        
		        StringBuilder log = new StringBuilder();
		        log.append("memName=").append(memName).append(",servers=").append(servers).append(",failureMode=").append(failureMode).append(",opTimeout=").append(opTimeoutStr).append(",connectTimeout=").append(connectTimeoutStr).append(",connectTimeout=").append(connectTimeoutStr).append(",addNodes=").append(addList).append(",deleteNodes=").append(delList);
		        logger.info("xmemcached reload part of config finish, " + log.toString());
        	}
        	
        	
        }
	}

    /** 应用名称 */
    public String getApp() {
        return app;
    }

    /**
     * Reads the raw key without any prefix; a non-numeric value falls back to the default
     * silently, so "timeout=abc" returns defaultValue.
     */
    protected int getIntPropValue(String key,int defaultValue){
        Object value=this.props.get(key);
        if(value!=null){
            try {
                defaultValue=Integer.valueOf(String.valueOf(value));
            } catch (Exception e) {
                
            }
        }
        return defaultValue;
    }
    
    /**
     * 获取memcache客户端实例
     * 
     * @return
     */
    protected MemCachedClient getMemCacheClient(String memcacheName) {
        // The first read takes no lock; on a miss, it locks this and checks again, so concurrent
        // first callers create only one client per name.
        MemCachedClient mc = this.memcacheClients.get(memcacheName);
        if (mc == null) {
            synchronized (this) {
                mc = this.memcacheClients.get(memcacheName);
                if (mc == null) {
                    mc = this.initMemcache(memcacheName);
                }
            }
        }
        return mc;
    }
    
    protected MemcachedClientAdapter getMemCacheClientAdapter(String memcacheName) {
        MemcachedClientAdapter mc = this.memcacheClientsAdapter.get(memcacheName);
        if (mc == null) {
            synchronized (this) {
                mc = this.memcacheClientsAdapter.get(memcacheName);
                if (mc == null) {
                    mc = this.initMemcacheAdapter(memcacheName);
                    // For xmemcached names initMemcacheX has already stored the same adapter; for
                    // SockIOPool names this is the only place the wrapper is stored.
                    this.memcacheClientsAdapter.put(memcacheName, mc);
                }
            }
        }
        return mc;
    }

    /** 获得配置地址 */
    public String getPropAddr() {
        return propAddr;
    }
    
    protected String getPropValue(String key){
        // Reads whatever configuration the poller last committed; before any successful load,
        // props is null and this throws NullPointerException.
        return this.props.getProperty(key);
    }
    
    protected String getPropValue(String key,String defaultValue){
        // A key missing from the configuration gives defaultValue; an empty string value is
        // returned as is.
        String result=this.props.getProperty(key);
        return result!=null?result:defaultValue;
    }

    /**
     * 获取seesaw客户端
     * 
     * @return seesaw客户端
     */
    public SeesawClientInitializer getSeesawClientInitializer() {
        return this.seesawClientInitializer;
    }

    public boolean isNeedHTTPStatistics(){
        // Only the exact text "true" enables it; reads props, so it works only after a successful
        // load.
        return "true".equals(getPropValue("httpStatistics"));
    }
    
    public HTTPLongClientEx newInstanceHTTPLongClient(int soTimeout){
        // Statistics are requested only when httpStatistics=true and serviceName is non-empty;
        // with the empty serviceName of the private constructor they would never be on.
        return HTTPLongClientEx.newInstance(soTimeout,
                this.isNeedHTTPStatistics() && StringUtils.isNotEmpty(this.serviceName), this.serviceName);
    }
    
    /**
     * 安全性检测，供子类收拾覆写以实现安全性检测
     * 
     * @return true - 监测通过 false-监测未通过
     */
    public abstract boolean safeCheck();

    /** 应用名称 */
    public void setApp(String app) {
        // Must be set before httpGet or httpPost, which reject a blank app; reports also use it in
        // place of hostName.
        this.app = app;
    }

    /**
     * 是否需要重试，用于在未启动完成，连接debug环境时的异常现象
     * 
     * @param retry
     */
    public void setRetry(boolean retry) {
        this.retry = retry;
    }
    
    protected String versionFileName;

    public String getVersionFileName() {
        return versionFileName;
    }

    public void setVersionFileName(String versionFileName) {
        this.versionFileName = versionFileName;
    }
    
    /**
     * Builds accessUrl + path + query. Parameter keys are not encoded; values are encoded with
     * charSet or utf8. Example: app "shop", version "", params {id=5} and path "user/get" give
     * accessUrl + "/user/get?javaClient=true&app=shop&id=5&ver=".
     */
    public String httpGet(Map<String,Object>params,String path,String charSet) throws Exception{
        if(StringUtils.isBlank(this.getApp())){
            throw new IllegalArgumentException("app参数不可为空");
        }
        StringBuilder builder = new StringBuilder();
        for(Entry<String, Object> param:params.entrySet()){
            builder.append("&"+param.getKey()+"="+URLEncoder.encode(String.valueOf(param.getValue()),
                    StringUtils.isBlank(charSet)?charCoding:charSet));
        }
        String accessUrl=this.seesawClientInitializer.getAccessUrl();
        if(StringUtils.isBlank(accessUrl)){
            throw new Exception("no Available urls.....");
        }
        // A leading "/" is added when path lacks one, so "user/get" and "/user/get" give the same
        // URL.
        String url =accessUrl + (!StringUtils.startsWith(path, "/") ? ("/" + path) : path)+"?javaClient=true&app=" + this.getApp() + builder.toString()+"&ver="+this.version;
        if (logger.isDebugEnabled()) {
            logger.debug(accessUrl);
        }
        // Timing starts only after an access URL was obtained. The finally block records the
        // elapsed time for that URL on success and failure alike.
        long startTime = System.currentTimeMillis();
        try {
            return this.httpLongClient.geturlcontent(url, true, StringUtils.isBlank(charSet)?charCoding:charSet);
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
            throw e;
        } finally {
            long responseTime = System.currentTimeMillis() - startTime;
            seesawClientInitializer.recordAccessTime(accessUrl, responseTime);
        }
    }
    
    public String httpPost(Map<String,Object>params,String path,String charSet) throws Exception{
        if(StringUtils.isBlank(this.getApp())){
            throw new IllegalArgumentException("app参数不可为空");
        }
        // Writes into the caller's map, so the caller sees app, javaClient and ver afterwards; an
        // unmodifiable map makes this throw before any request is sent.
        params.put("app",this.getApp());
        params.put("javaClient",true);
        params.put("ver",this.version);
        
        String accessUrl=this.seesawClientInitializer.getAccessUrl();
        if(StringUtils.isBlank(accessUrl)){
            throw new Exception("no Available urls.....");
        }
        // The URL carries no query string here; all parameters, including those added above,
        // travel in the POST body.
        String url =accessUrl + (!StringUtils.startsWith(path, "/") ? ("/" + path) : path);
        if (logger.isDebugEnabled()) {
            logger.debug(accessUrl);
        }
        long startTime = System.currentTimeMillis();
        try {
            // The elapsed time is recorded in finally, so failed calls also count toward the
            // seesaw initializer's record for this URL.
            return this.httpLongClient.geturlcontent2(url, false, params, StringUtils.isBlank(charSet)?charCoding:charSet);
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
            throw e;
        } finally {
            long responseTime = System.currentTimeMillis() - startTime;
            seesawClientInitializer.recordAccessTime(accessUrl, responseTime);
        }
    }
    
}
