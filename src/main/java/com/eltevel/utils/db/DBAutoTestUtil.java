/*
 * Builds DataSources for automated tests from testconf/auto_test_jdbc.properties under the
 * application's home directory. It gives either one fixed "autotest" source or one source per
 * connection prefix found in the file. Both methods reload the file on every call and pass the
 * properties and a prefix to AppGlobalUtil.createDBSource.
 */
package com.eltevel.utils.db;

import com.eltevel.utils.lang.AppGlobalUtil;
import com.eltevel.utils.lang.JavaUtil;
import com.eltevel.utils.lang.PropertyUtil;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import javax.sql.DataSource;

public class DBAutoTestUtil {
    
	public static DataSource getAppAutoTestDataSource(String appName) throws IOException, PropertyVetoException 
	{
		String autoTestPropertyFile =  AppGlobalUtil.getAppHome(appName) + "/testconf/auto_test_jdbc.properties";
		JavaUtil.debugPrint("load " + autoTestPropertyFile);
		Properties properties = PropertyUtil.loadFromFile(autoTestPropertyFile);
		JavaUtil.debugPrint(properties);
		return AppGlobalUtil.createDBSource(properties, "autotest");
	}

	public static HashMap<String, DataSource> getAppDataSourceMap(String appName) throws IOException, PropertyVetoException 
	{
		String autoTestPropertyFile =  AppGlobalUtil.getAppHome(appName) + "/testconf/auto_test_jdbc.properties";
		JavaUtil.debugPrint("load " + autoTestPropertyFile);
		Properties properties = PropertyUtil.loadFromFile(autoTestPropertyFile);
		HashSet<String> prefixs = new HashSet<String>();
		for (Object obj : properties.keySet()) {
			String key = obj.toString();
			// A key such as main.jdbc.url yields the prefix main. The set drops duplicates, and
			// each prefix becomes one map entry whose DataSource is built from the same
			// properties.
			if (key.endsWith(".jdbc.url")) {
				prefixs.add(key.substring(0, key.length() - ".jdbc.url".length()));
			}
		}
		HashMap<String, DataSource> map = new HashMap<String, DataSource>();
		for (String prefix : prefixs) {
			map.put(prefix,
				AppGlobalUtil.createDBSource(properties, prefix));
		}
		return map;
	}
    
}
