/*
 * Gives one shared ConfLoad for system.properties in the classpath root, created on the first
 * getInstance or getParam call through a holder class.
 */
package com.eltevel.utils.conf;

import org.apache.log4j.Logger;

public class ConfLoadDefault {
	private final static Logger log = Logger.getLogger(ConfLoadDefault.class);

	private static final class holder {
		/**
		 * Built only when the holder class is first initialized, which the JVM does once and
		 * thread-safely.
		 */
		private static final ConfLoad confLoad = ConfLoad.getInstance(null, null, null, null);
	}

	/**
	 * 获取单例配置文件加载实例
	 * 
	 * @return
	 */
	public static ConfLoad getInstance() {
		return holder.confLoad;
	}

	/**
	 * 获取单例配置文件加载实例下的key对应的属性
	 * 
	 * @return
	 */
	public static String getParam(String key) {
		return getInstance().getParam(key);
	}

	public static void main(String[] args) {
		System.out.println(getInstance().getParams());
	}
}
