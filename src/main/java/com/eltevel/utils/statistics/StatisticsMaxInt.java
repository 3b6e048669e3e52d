/*
 * Tracks the running maximum of the int values passed to compare, starting from 0, so it stays 0
 * when all inputs are negative.
 */
package com.eltevel.utils.statistics;

import com.eltevel.utils.lang.BaseObject;

import org.apache.log4j.Logger;

/**
 * 求最大值
 * 
 */
public class StatisticsMaxInt extends BaseObject<StatisticsMaxInt> {

	private static final long serialVersionUID = 8373700809590495772L;

	@SuppressWarnings("unused")
	private static final Logger log = Logger.getLogger(StatisticsMaxInt.class);

	private int maxInt = 0;

	/**
	 * 比较大小
	 * @return 最大值
	 */
	public int compare(int value){
		// Inputs 3, 7, 5 return 3, 7, 7 in turn.
		maxInt = Math.max(maxInt, value);
		return maxInt;
	}
	
	public int getMaxInt() {
		return maxInt;
	}

}
