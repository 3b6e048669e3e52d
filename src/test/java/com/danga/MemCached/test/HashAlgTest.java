/*
 * Runs the HashAlg test class through JUnitCore and requires exactly one test to run, with no
 * failures.
 */
package com.danga.MemCached.test;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public class HashAlgTest {
	@Test
	public void runsUnderJUnitCore() {
		Result r = JUnitCore.runClasses(HashAlg.class);
		assertEquals(1, r.getRunCount());
		assertTrue(r.wasSuccessful());
	}
}
