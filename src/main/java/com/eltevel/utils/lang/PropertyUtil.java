/*
 * Loads a properties file at a path into a new Properties object.
 */
package com.eltevel.utils.lang;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertyUtil {

	/**
	 * 从文件读取属性
	 */
	public static Properties loadFromFile(String file) throws IOException {
		Properties properties = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			properties.load(in);
		} finally {
			// Closing in finally releases the stream even when load throws on a malformed file.
			in.close();
		}
		return properties;
	}
}
