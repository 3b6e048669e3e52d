/*
 * Stores each session's attribute map in memcached under its id, with one expiry applied on every
 * write. initOnce must configure the shared connection pool from serverList and expireDateStr
 * before any read or write, and the setters only take effect before that call. Each operation
 * builds a new client on that pool. Reads and saves both refresh the entry's expiry.
 */
package com.eltevel.utils.msession;

import com.danga.MemCached.MemCachedClient;
import com.danga.MemCached.SockIOPool;
import com.eltevel.utils.lang.JavaUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * 利用memcached保存session，实现session的分布式共享以及过期控制。
 * 需要配置memcached服务器列表以及期望的session的超时时间
 * 
 */
public class RemoteSessionManager {

	private static final Logger logger = Logger
			.getLogger(RemoteSessionManager.class);

	// memcached 连接池
	private static SockIOPool pool = null;

	// session 失效日期
	private static Date expire_date = null;

	// 标记是否已经被初始化
	private static boolean inited = false;

	// memcached 服务器，可以有多个，用逗号隔开
	private static String serverList = System.getProperty("memcached.servers", "127.0.0.1:11211");

	// 以分钟为单位的过期时间说明
	private static String expireDateStr = "30";

	// 私有构造函数
	private RemoteSessionManager() {
	}

	/**
	 * 获取memcached的客户端
	 */
	private static MemCachedClient getMemCachedClient() {
		// A new client is made per call, and compression is switched off so maps are stored
		// uncompressed.
		MemCachedClient memCachedClient = new MemCachedClient();
		memCachedClient.setCompressEnable(false);
		memCachedClient.setCompressThreshold(0L);
		return memCachedClient;
	}

	public static String getServerList() {
		return serverList;
	}

	/**
	 * get memcached data by sessionId, creating an empty entry if none exists
	 */
	public static Map<String, Object> getSession(String sessionId) {

		MemCachedClient memCachedClient = getMemCachedClient();
		Map<String, Object> map = (Map<String, Object>) memCachedClient
				.get(sessionId);
		if (map == null) {
			map = new HashMap<String, Object>();
			// Reading an unknown id creates an empty entry, so keyExists is true for it
			// afterwards.
			memCachedClient.set(sessionId, map, expire_date);
		} else {
			// Writing the same map back refreshes its expiry, so each read keeps the session
			// alive.
			memCachedClient.replace(sessionId, map, expire_date);
		}
		return map;
	}

	public static synchronized void initOnce() {
		if (!inited) {
			try {
				// The minutes are held as milliseconds: "30" gives 30 * 1000 * 60 = 1,800,000.
				expire_date = new Date(
						Integer.parseInt(expireDateStr) * 1000 * 60);
				logger.info("expire_date is ... " + expire_date.toString());
				String[] servers = serverList.split(",");
				pool = SockIOPool.getInstance();
				pool.setServers(servers);
				pool.setFailover(true);
				pool.setInitConn(10);
				pool.setMinConn(5);
				pool.setMaxConn(1000);
				pool.setNagle(false);
				pool.setSocketTO(3000);
				pool.setAliveCheck(true);
				pool.initialize();

				// Set only after initialize succeeds. A parse or pool error is printed and leaves
				// it false, so the next call tries again.
				inited = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * delete the memcached data
	 * 
	 * @param sessionId
	 */
	public static void removeSession(String sessionId) {
		MemCachedClient memCachedClient = getMemCachedClient();
		logger.info("begin remove session...");
		memCachedClient.delete(sessionId);
		logger.info("after delete session...");
	}

	public static void saveSession(String sessionId, Map<String, Object> map) {
		MemCachedClient memCachedClient = getMemCachedClient();
		// The existing entry decides between set and replace; both store the whole map with a
		// fresh expiry.
		Map cachedMap = (Map) memCachedClient.get(sessionId);
		if (cachedMap == null) {
			memCachedClient.set(sessionId, map, expire_date);
		} else {
			memCachedClient.replace(sessionId, map, expire_date);
		}
	}

	public static void setExpireDateStr(String expireDateStr) {
		RemoteSessionManager.expireDateStr = expireDateStr;
	}

	public static void setServerList(String serverList) {
		RemoteSessionManager.serverList = serverList;
	}

	public static HttpSession startSession(HttpServletRequest request,
			HttpServletResponse response, String cookieName) {
		String sessionId = CookieUtils.getSessionIdFromCookie(request,
				cookieName);

		// Same choice of id as GlobalSession.start, but the memcached entry is only created when
		// the returned session first reads or writes it.
		if ("".equals(sessionId)) {
			JavaUtil.debugPrint("cookie isn't exist");
			sessionId = UUID.randomUUID().toString();
		} else if (sessionId == null
				|| !getMemCachedClient().keyExists(sessionId)) {
			sessionId = UUID.randomUUID().toString();
		}

		CookieUtils.deleteOtherSessionId(request, response, cookieName);
		CookieUtils.addEffectiveSessionId(request, response, sessionId,
				cookieName);
		return new HttpSessionDecorator(sessionId, request.getSession());
	}


}
