package com.eltevel.utils.math;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BigDecimalUtils {

	private static final int SCALE = 2;

	private static final BigDecimal HUNDRED = new BigDecimal(100);

	/**
	 * Quotient rounded half up to 2 places; a zero divisor gives 0.00.
	 */
	public static BigDecimal divide(int dividend, int divisor) {
		return divide(new BigDecimal(dividend), divisor);
	}

	/**
	 * Percentage text such as "33.33%"; a zero total gives "0.00%".
	 */
	public static String percent(int num, int total) {
		return divide(new BigDecimal(num).multiply(HUNDRED), total).toPlainString() + "%";
	}

	private static BigDecimal divide(BigDecimal dividend, int divisor) {
		if (divisor == 0) {
			return BigDecimal.ZERO.setScale(SCALE);
		}
		return dividend.divide(new BigDecimal(divisor), SCALE, RoundingMode.HALF_UP);
	}
}
