package com.eltevel.utils.lang;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 用于计数的hashmap, key为指定的数据类型,value 为整形。
 * @param <K>
 */
public class CountHashMap<K> extends ConcurrentHashMap<K, Integer>
{

	private static final long serialVersionUID = -233283496039476991L;

	public CountHashMap()
	{
		super();
	}

	public CountHashMap(int initialCapacity)
	{
		super(initialCapacity);
	}

	public static <T> Integer addCount(Map<T, Integer> map, T key)
	{
		return addCount(map, key, 1);
	}

	/**
	 * A missing key starts at count. Negative counts decrement, and int overflow wraps. Null keys
	 * throw on ConcurrentHashMap.
	 */
	public static <T> Integer addCount(Map<T, Integer> map, T key, int count)
	{
		// merge is atomic on a ConcurrentHashMap, so concurrent adds to one key are all kept.
		return map.merge(key, Integer.valueOf(count), Integer::sum);
	}

	public int addCount(K key)
	{
		return addCount(key, 1);
	}

	public int addCount(K key, int value)
	{
		return addCount(this, key, value);
	}
}
