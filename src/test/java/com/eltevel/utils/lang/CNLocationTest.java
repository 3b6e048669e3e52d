/*
 * Tests CNLocation's lookups: the name for a full six-digit code, provinces and cities sorted by
 * code, and main's printout. Output is compared as UTF-8 so the Chinese names match.
 */
package com.eltevel.utils.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CNLocationTest {

	/**
	 * Renders each Location as "code name" in list form, so a whole result can be compared as a
	 * single string.
	 */
	private static String codesAndNames(List<?> locations) {
		List<String> out = new ArrayList<String>();
		for (Object o : locations) {
			out.add(((Location) o).getCode() + " " + ((Location) o).getName());
		}
		return out.toString();
	}

	@Test
	public void provincesAndCitiesSortedByCode() throws Exception {
		assertEquals("北京市", CNLocation.getLocation("110000"));
		assertEquals("[11 北京市, 12 天津市, 14 山西省, 31 上海市, 33 浙江省, 44 广东省]",
				codesAndNames(CNLocation.getProvinces()));
		// 140105 is a district, not a city
		assertEquals("[0100 太原市, 0200 大同市, 0300 阳泉市]", codesAndNames(CNLocation.getCities("14")));

		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Standard output is captured as UTF-8 to read main's printout. It is restored in finally
		// so later tests still print normally.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			CNLocation.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String printed = buf.toString("UTF-8");
		assertTrue(printed, printed.startsWith("北京市"));
		assertTrue(printed, printed.contains("44 广东省") && printed.contains("0300 阳泉市"));
	}

	@Test
	public void unknownCodeGivesEmptyName() {
		// A code absent from the data gives an empty string, not null.
		assertEquals("", CNLocation.getLocation("990000"));
	}
}
