/*
 * Parses command-line tokens of the form "--key value" into Properties, then reads values either
 * as required or with a default.
 */
package com.eltevel.utils.lang;

import java.util.Properties;

public class CommandLineUtil
{

	/**
	 * A missing key prints a notice and throws a RuntimeException that has no message.
	 */
	public static String getParam(Properties vars, String propertyName)

	{
		String value = vars.getProperty(propertyName);

		if (value == null)
		{
			System.out.println("param " + propertyName + " is not set");
			throw new RuntimeException();
		}
		return value;

	}

	/**
	 * 获取参数值，如果不存则回传默认值
	 * @param vars
	 * @param propertyName
	 * @param defaultValue
	 * @return
	 */
	public static String getParam(Properties vars, String propertyName,
			String defaultValue)
	{
		String value = vars.getProperty(propertyName);

		if (value == null)
		{
			return defaultValue;
		}
		return value;
	}

	/**
	 * 解析命令行参数
	 * @param args
	 * @return
	 */
	public static Properties parseCommandParam(String[] args)
	{
		Properties prop = new Properties();

		for (int i = 0; i < args.length; i++)
		{

			// Example: ["--a","--b"] gives a="--b" and b=""; the token after a key is always taken
			// as its value, and other bare tokens are ignored.
			if (args[i].startsWith("--"))
			{
				String key = args[i].substring(2);
				if (i + 1 < args.length)
				{
					prop.put(key, args[i + 1]);
				} else
				{
					prop.put(key, "");
				}
			}
		}
		return prop;
	}

}
