/*
 * Small array helpers: copy varargs into a mutable list, and render Integer collections or varargs
 * as String arrays.
 */
package com.eltevel.utils.lang;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class ArrayTool
{
	private final static org.apache.log4j.Logger log = org.apache.log4j.Logger
			.getLogger(ArrayTool.class);

	public static <T> List<T> array2List(T... array)
	{
		// Copying into a LinkedList gives a list that supports add and remove, unlike the
		// fixed-size Arrays.asList view.
		return new LinkedList<T>(Arrays.asList(array));
	}

	/**
	 * 将int转为str
	 * 
	 * @param numbers
	 * @return String[]
	 */
	public static String[] int2str(Collection<Integer> numbers)
	{
		// The array size comes from size(), and the order follows the collection's iterator; a
		// null element is written as "null" by String.valueOf.
		String[] strs = new String[numbers.size()];
		int num = 0;

		for (Iterator iterator = numbers.iterator(); iterator.hasNext();)
		{
			Integer integer = (Integer) iterator.next();

			strs[num] = String.valueOf(integer);

			num++;
		}
		return strs;
	}

	public static String[] int2str(Integer... numbers)
	{
		return int2str(Arrays.asList(numbers));
	}
	
	/**
	 * Prints "1" then "2".
	 */
	public static void main(String[] args)
	{
		
		 for (String s : int2str(Integer.valueOf(1),Integer.valueOf(2)))
		{
			 System.out.println(s);
		}
	}
}
