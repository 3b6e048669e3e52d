/*
 * Reports a daily metric value by an HTTP GET to an endpoint chosen once when the class loads. The
 * endpoint comes from the dashboard.url system property, and its default depends on
 * TudouUtil.isTestEnv().
 */
package com.eltevel.utils.lang;

import java.io.IOException;

public class DashBoardUtil
{
	static boolean isTestEnv = true;

	static String biUriPrifix = null;

	static
	{
		isTestEnv = TudouUtil.isTestEnv();

		if (isTestEnv)
		{

            // The system property wins in both environments; the environment only picks the
            // default.
            biUriPrifix = System.getProperty("dashboard.url", "http://dashboard-test.example:9080/webserv/input.do");
		} else
		{
			biUriPrifix = System.getProperty("dashboard.url", "http://dashboard-prod.example/dashboard/webserv/input.do");
		}
	}

	/**
	 * Example: item "signup" and value 3 produce prefix + "?itemName=signup&date=" + date +
	 * "&value=3". The arguments are appended as given, and the body returned by HttpClient.get is
	 * passed back.
	 */
	public static String reporetDailyInputValue(String date,
			String dashBoardItemName, int value) throws IOException
	{
		StringBuilder sb = new StringBuilder();

		sb.append(biUriPrifix).append("?itemName=").append(dashBoardItemName);
		sb.append("&date=").append(date).append("&value=");
		sb.append(value);

		String url = sb.toString();

		HttpClient client = new HttpClient();

		client.setUrl(url);

		return client.get();
	}
}
