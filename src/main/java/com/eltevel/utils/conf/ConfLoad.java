/*
 * Loads a properties file into a ConcurrentHashMap and, unless the file sets needAutoRefresh to a
 * value other than "true", reloads it at a fixed period taken from refreshTime, 60 seconds by
 * default. The path is the Windows or other directory, chosen by the os.name check, with the file
 * name appended directly. A reload adds or overwrites keys but never removes keys dropped from the
 * file. Each getInstance call builds a new loader with its own scheduler thread.
 */
package com.eltevel.utils.conf;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ConfLoad {
	private static final Logger log = Logger.getLogger(ConfLoad.class);

	private static final String DEFAULT_CHARSET_NAME = "UTF-8";
	/**
	 * Any os.name containing "windows" in any letter case selects filePathWin.
	 */
	private static final boolean IS_WIN = -1 != System.getProperty("os.name").toLowerCase().indexOf("windows");
	/**
	 * The classpath root as a URL path, ending in '/', so appending the file name gives a full
	 * path.
	 */
	private static final String DEFAULT_FILE_PATH = ConfLoad.class.getResource("/").getPath();
	private static final String DEFAULT_FILE_NAME = "system.properties";
	private static final long DEFAULT_REFRESH_TIME = 60;
	private static final boolean DEFAULT_NEED_AUTO_REFRESH = true;

	private ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
	private ScheduledExecutorService ses = Executors.newScheduledThreadPool(1);
	private String filePathWin;
	private String filePathLinux;
	private String fileName;
	private String charsetName;
	private long refreshTime;

	private ConfLoad(String filePathWin, String filePathLinux, String fileName, String charsetName) {
		// Blank arguments fall back in a chain: the Linux path defaults to the Windows path, which
		// defaults to the classpath root.
		this.filePathWin = StringUtils.isBlank(filePathWin) ? DEFAULT_FILE_PATH : filePathWin;
		this.filePathLinux = StringUtils.isBlank(filePathLinux) ? this.filePathWin : filePathLinux;
		this.fileName = StringUtils.isBlank(fileName) ? DEFAULT_FILE_NAME : fileName;
		this.charsetName = StringUtils.isBlank(charsetName) ? DEFAULT_CHARSET_NAME : charsetName;
		// The first load must succeed: an unreadable file makes load() throw
		// IllegalArgumentException, so no instance and no scheduler task are created.
		load();
		String temp = params.get("needAutoRefresh");
		// A missing needAutoRefresh key means refresh; any value other than exactly "true", e.g.
		// "TRUE", turns refreshing off.
		boolean needAutoRefresh = null == temp ? DEFAULT_NEED_AUTO_REFRESH : "true".equals(temp);
		if (needAutoRefresh) {
			temp = params.get("refreshTime");
			// A non-numeric refreshTime throws NumberFormatException from the constructor, and
			// zero or a negative number makes scheduleAtFixedRate throw IllegalArgumentException.
			refreshTime = null == temp ? DEFAULT_REFRESH_TIME : Long.valueOf(temp);
			ses.scheduleAtFixedRate(new Runnable() {
				public void run() {
					// Catching here keeps an exception from leaving run(), since
					// scheduleAtFixedRate cancels all later runs after one does.
					try {
						load();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}

			}, refreshTime, refreshTime, TimeUnit.SECONDS);
		}
	}

	/**
	 * 获取默认路径配置文件的实例
	 * 
	 * @param fileName
	 * @return
	 */
	public static ConfLoad getInstance(String fileName) {
		return new ConfLoad(null, null, fileName, null);
	}

	/**
	 * 获取自定义路径配置文件的实例
	 * 
	 * @param filePathWin
	 * @param filePathLinux
	 * @param fileName
	 * @param charsetName
	 * @return
	 */
	public static ConfLoad getInstance(String filePathWin, String filePathLinux, String fileName, String charsetName) {
		return new ConfLoad(filePathWin, filePathLinux, fileName, charsetName);
	}

	/**
	 * 根据key获取相应参数
	 * 
	 * @param key
	 * @return
	 */
	public String getParam(String key) {
		return params.get(key);
	}

	/**
	 * 获取参数集合
	 * 
	 * @return
	 */
	public Map<String, String> getParams() {
		// Returns the live map, so a caller's changes are visible to getParam and can be
		// overwritten by the next load.
		return params;
	}

	/**
	 * 加载配置文件方法
	 */
	public void load() {
		Properties p = new Properties();
		String filePath = IS_WIN ? filePathWin : filePathLinux;
		// No separator is added, so a custom directory must end with one.
		filePath += fileName;
		Reader r = null;
		try {
			r = new InputStreamReader(new FileInputStream(filePath), charsetName);
			p.load(r);
		} catch (IOException e) {
			e.printStackTrace();
			// Wrapping keeps load() free of checked exceptions.
			throw new IllegalArgumentException(e.getMessage());
		} finally {
			if (null != r) {
				try {
					r.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Entries are merged into the existing map; keys removed from the file keep their last
		// loaded values.
		for (Entry<Object, Object> entry : p.entrySet()) {
			params.put((String) entry.getKey(), (String) entry.getValue());
		}
	}
}
