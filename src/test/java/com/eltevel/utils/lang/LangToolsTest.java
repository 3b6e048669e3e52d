/*
 * Tests small lang helpers: CharStream reading by byte count, CommandLineUtil's "--name value"
 * parsing, the per-key counting maps, including under four threads at once, and ArrayTool.int2str.
 */
package com.eltevel.utils.lang;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class LangToolsTest {
	@Test
	public void readsByBytesCountingWideCharsAsTwo() {
		// The first read shows a wide character that starts inside the limit is taken whole: a and
		// b use 2 of the 3 bytes, and 中 is still included. The final read past the end gives "".
		CharStream cs = new CharStream("ab中文cd");
		assertEquals("ab中", cs.readByBytes(3));
		assertEquals("文", cs.readByBytes(2));
		assertEquals("cd", cs.readByBytes(10));
		assertEquals("", cs.readByBytes(1));
	}

	@Test
	public void parsesDoubleDashParameters() {
		// "x" has no leading dashes and is not a key, and "--verbose" at the end has no value, so
		// it maps to "".
		Properties p = CommandLineUtil.parseCommandParam(new String[] { "x", "--host", "h1", "--verbose" });
		assertEquals("h1", CommandLineUtil.getParam(p, "host"));
		assertEquals("", CommandLineUtil.getParam(p, "verbose"));
		assertEquals("80", CommandLineUtil.getParam(p, "port", "80"));
		try {
			// A missing parameter with no default throws instead of returning null.
			CommandLineUtil.getParam(p, "port");
			fail();
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void countsPerKey() {
		CountHashMap<String> ints = new CountHashMap<String>();
		assertEquals(1, ints.addCount("a"));
		assertEquals(4, ints.addCount("a", 3));
		assertEquals(Integer.valueOf(4), ints.get("a"));
		CountLongHashMap<String> longs = new CountLongHashMap<String>();
		assertEquals(0L, longs.getCount("b"));
		assertFalse(longs.containsKey("b"));
		// Starting at Integer.MAX_VALUE, one more increment must reach MAX_VALUE + 1 as a long,
		// not wrap to a negative int.
		longs.addCount("b", Integer.MAX_VALUE);
		assertEquals(Integer.MAX_VALUE + 1L, longs.addCount("b"));
	}

	@Test
	public void countsFromThreadsAtOnceAreAllKept() throws Exception {
		final CountHashMap<String> ints = new CountHashMap<String>();
		final CountLongHashMap<String> longs = new CountLongHashMap<String>();
		// 4 threads × 50,000 increments each should leave exactly 200,000 in both maps if no
		// update is lost.
		ExecutorService pool = Executors.newFixedThreadPool(4);
		for (int t = 0; t < 4; t++) {
			pool.execute(new Runnable() {
				public void run() {
					for (int i = 0; i < 50000; i++) {
						ints.addCount("k");
						longs.addCount("k");
					}
				}
			});
		}
		pool.shutdown();
		assertTrue(pool.awaitTermination(60, TimeUnit.SECONDS));
		assertEquals(Integer.valueOf(200000), ints.get("k"));
		assertEquals(200000L, longs.getCount("k"));
	}

	@Test
	public void turnsIntsIntoStrings() {
		// A null list entry becomes the string "null" rather than failing.
		assertArrayEquals(new String[] { "1", "null", "3" }, ArrayTool.int2str(Arrays.asList(1, null, 3)));
		assertArrayEquals(new String[] { "7" }, ArrayTool.int2str(7));
	}
}
