/*
 * Checks that the formatted name decodes %20 before %25, so "%2520" ends up as a literal "%20".
 * Groups with the same second argument are equal even when their names differ.
 */
package com.eltevel.msn.model;

import static org.junit.Assert.*;

import org.junit.Test;

public class GroupTest {

	@Test
	public void formatsNameDecodingSpaceBeforePercent() {
		Group g = new Group("My%20Friends%2520100%25", "7");
		assertEquals("My Friends%20100%", g.getFormattedName());
		assertEquals("My%20Friends%2520100%25", g.getName());
		assertEquals(new Group("other", "7"), g);
		assertNull(new Group("a%20b").getFormattedName());
	}
}
