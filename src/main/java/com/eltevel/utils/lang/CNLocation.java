/*
 * Looks up Chinese region names from the cnlocation resource bundle by six-digit code and lists
 * provinces or a province's cities as sorted Location lists. Codes are split by position: the
 * first two digits are the province and the next two the city. The bundle is shared and loaded
 * once when the class loads.
 */
package com.eltevel.utils.lang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * 中国省市区转化
 * 根据code获取位置名称。如110000 为北京市， 110101 北京市东城区 .
 * 获取省取前2位 ： 11
 * 获取市取前4位，其余位置取0 ： 1101+00
 *
 */
@Deprecated
public class CNLocation
{
	/**
	 * A missing bundle fails class initialization, so every static method becomes unusable.
	 */
	public static final ResourceBundle rb = ResourceBundle.getBundle("com/eltevel/utils/lang/cnlocation");

	public CNLocation()
	{
	}

	/**
	 * provinceCode is a province prefix such as "14". Keys ending in "00" but not "0000" are city level, e.g.
	 * "140100" gives code "0100". The name is the text after the first space, so a value without a
	 * space throws StringIndexOutOfBoundsException.
	 */
	public static List getCities(String provinceCode)
	{
		List list = new ArrayList();
		for (Enumeration enumeration = rb.getKeys(); enumeration
				.hasMoreElements();)
		{
			String key = (String) enumeration.nextElement();
			if (key.startsWith(provinceCode) && !key.endsWith("0000") && key.endsWith("00"))
			{
				Location location = new Location();
				location.setCode(key.substring(2));
				String value = rb.getString(key);
				location.setName(value.substring(value.indexOf(" ")).trim());
				list.add(location);
			}
		}

		// Sorting relies on Location's natural ordering.
		Collections.sort(list);
		return list;
	}

	/**
	 * Example: "110101" gives "01"; codes shorter than 4 characters throw.
	 */
	public static String getCity2Code(String code)
	{
		return code.substring(2, 4);
	}

	/**
	 * Example: "110101" gives "0101".
	 */
	public static String getCity4Code(String code)
	{
		return code.substring(2);
	}

	/**
	 * An unknown code prints the exception and returns "" instead of throwing.
	 */
	public static String getLocation(String code)
	{
		String name = "";
		try
		{
			name = rb.getString(code);
		} catch (Exception exception)
		{
			exception.printStackTrace();
		}
		return name;
	}

	/**
	 * Example: "110101" gives "11".
	 */
	public static String getProvinceCode(String code)
	{
		return code.substring(0, 2);
	}

	public static List getProvinces()
	{
		List list = new ArrayList();
		for (Enumeration enumeration = rb.getKeys(); enumeration
				.hasMoreElements();)
		{
			String key = (String) enumeration.nextElement();
			if (key.endsWith("0000"))
			{
				Location location = new Location();
				// Here the whole bundle value is used as the name, with no split at the first
				// space as in getCities.
				location.setCode(key.substring(0, 2));
				location.setName(rb.getString(key));
				list.add(location);
			}
		}

		Collections.sort(list);
		return list;
	}

	public static void main(String args[])
	{
		System.out.println(getLocation("110000"));
		Location location;
		for (Iterator iterator = getProvinces().iterator(); iterator.hasNext(); System.out
				.println(location.getCode() + " " + location.getName()))
		{
			location = (Location) iterator.next();
		}

		System.out.println("----------");
		Location location1;
		for (Iterator iterator1 = getCities("14").iterator(); iterator1
				.hasNext(); System.out.println(location1.getCode() + " "
				+ location1.getName()))
			location1 = (Location) iterator1.next();

	}
}
