/*
 * Pins FormatUtil's binary and shortened-number strings, and FromType's lookup by id, to fixed
 * expected values.
 */
package com.eltevel.utils.web;

import static org.junit.Assert.*;

import org.junit.Test;

public class FormatUtilTest {
	@Test
	public void formatsBinaryToTheWidth() {
		assertEquals("00000101", FormatUtil.formatBinary((byte) 5));
		assertEquals("11111111", FormatUtil.formatBinary((byte) -1));
		// A shorter string is zero-padded on the left, and a longer one keeps only its last width
		// digits, so 1101 at width 2 gives 01.
		assertEquals("0101", FormatUtil.formatBinary("101", 4));
		assertEquals("01", FormatUtil.formatBinary("1101", 2));
	}

	@Test
	public void formatsNumbersAsThousandsOnceTooLong() {
		assertEquals("999", FormatUtil.formatNum(999, 4));
		assertEquals("1K", FormatUtil.formatNum(1234, 4));
		// 1580 gives 2K, so the thousands are rounded, not cut off.
		assertEquals("2K", FormatUtil.formatNum(1580, 4));
		assertEquals("1,234", FormatUtil.formatNum(1234, 5));
		assertEquals("1,235K", FormatUtil.formatNum(1234567, 4));
	}

	@Test
	public void findsTheDeviceById() {
		assertEquals(FromType.ANDROID, FromType.getDeviceEnum(2));
		assertTrue(FromType.getDeviceEnum(3).isMobile());
		assertEquals(FromType.NULL, FromType.getDeviceEnum(9));
	}
}
