/*
 * Concurrent map of long counters. Each add and read exists twice, as a static form for any Map<T,
 * Long> and an instance form bound to this map, and the instance methods just forward to the
 * static ones.
 */
package com.eltevel.utils.lang;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CountLongHashMap<K> extends ConcurrentHashMap<K, Long>
{

	private static final long serialVersionUID = -233283496039476991L;

	public CountLongHashMap()
	{
		super();
	}

	public CountLongHashMap(int initialCapacity)
	{
		super(initialCapacity);
	}

	public static <T> Long addCount(Map<T, Long> map, T key)
	{
		return addCount(map, key, 1);
	}

	/**
	 * Returns the new total: adding 5 to an absent key yields 5, and then adding 2 yields 7.
	 */
	public static <T> Long addCount(Map<T, Long> map, T key, long count)
	{
		// merge is atomic on a ConcurrentHashMap, so concurrent adds to one key are all kept.
		return map.merge(key, Long.valueOf(count), Long::sum);
	}

	public long addCount(K key)
	{
		return addCount(key, 1);
	}

	public long addCount(K key, long value)
	{
		return addCount(this, key, value);
	}

	/**
	 * An absent key reads as 0 and is not inserted.
	 */
	public static <T> Long getCount(Map<T, Long> map, T key)
	{
		Long value = map.get(key);
		if (value == null)
		{
			return 0L;
		} else
		{
			return value;
		}
	}

	public long getCount(K key)
	{
		return getCount(this, key);
	}

}
