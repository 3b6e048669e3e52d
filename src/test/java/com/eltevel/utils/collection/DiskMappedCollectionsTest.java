/*
 * Checks that disk-mapped lists and sets of numbers and fixed-length strings keep their entries in
 * a file, so a new instance on the same path sees them. Lists refuse adds past their capacity,
 * while sets overwrite their oldest slot, and a reject override keeps a value out of both memory
 * and file. The last test covers ListTool.safeSublist.
 */
package com.eltevel.utils.collection;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiskMappedCollectionsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String file(String name) {
		// The sub directory does not exist beforehand, so each construction here has to create it.
		return new File(tmp.getRoot(), "sub/" + name).getPath();
	}

	@Test
	public void numberListKeepsItsValuesOnDiskAndRefusesWhenFull() throws Exception {
		DiskMappedNumberList<Long> list = new DiskMappedNumberList<Long>(3, Long.class, file("longs"));
		assertTrue(list.add(1L));
		// 1L << 40 is beyond int range, so all 64 bits must survive the round trip.
		assertTrue(list.add(1L << 40));
		assertTrue(list.add(-7L));
		assertFalse(list.add(9L));
		list.close();
		DiskMappedNumberList<Long> again = new DiskMappedNumberList<Long>(3, Long.class, file("longs"));
		assertEquals(Arrays.asList(1L, 1L << 40, -7L), new java.util.ArrayList<Long>(again));
	}

	@Test
	public void stringListKeepsItsValuesOnDisk() throws Exception {
		// As the adds show, this holds two strings of up to three characters.
		DiskMappedStringList list = new DiskMappedStringList(2, 3, file("strings"));
		assertTrue(list.add("abc"));
		assertTrue(list.add("xyz"));
		assertFalse(list.add("def"));
		list.close();
		DiskMappedStringList again = new DiskMappedStringList(2, 3, file("strings"));
		assertEquals(Arrays.asList("abc", "xyz"), new java.util.ArrayList<String>(again));
	}

	@Test
	public void stringListStoresShorterStringsAndTakesAPlainFileName() throws Exception {
		DiskMappedStringList list = new DiskMappedStringList(2, 5, file("short"));
		assertTrue(list.add("abc"));
		list.close();
		assertEquals(Arrays.asList("abc"), new java.util.ArrayList<String>(new DiskMappedStringList(2, 5, file("short"))));
		// A bare relative name lands in the working directory, so the finally block removes it.
		File plain = new File("disk-mapped-" + System.nanoTime());
		try {
			new DiskMappedStringList(1, 1, plain.getPath()).close();
			assertTrue(plain.exists());
		} finally {
			plain.delete();
		}
	}

	@Test
	public void listSetGivesTheOldElementAndRemoveAllRemovesEveryMatch() throws Exception {
		DiskMappedNumberList<Integer> list = new DiskMappedNumberList<Integer>(4, Integer.class, file("list"));
		list.addAll(Arrays.asList(1, 2, 3, 2));
		// set returns the old 3 and leaves 1, 2, 5, 2; removeAll then drops both 2s, and the
		// absent 9 changes nothing.
		assertEquals(Integer.valueOf(3), list.set(2, 5));
		assertTrue(list.removeAll(Arrays.asList(9, 2)));
		assertEquals(Arrays.asList(1, 5), new java.util.ArrayList<Integer>(list));
		list.close();
		assertEquals(Arrays.asList(1, 5), new java.util.ArrayList<Integer>(new DiskMappedNumberList<Integer>(4, Integer.class, file("list"))));
	}

	@Test
	public void fullNumberSetOverwritesInRingOrderAndSaysStored() throws Exception {
		DiskMappedNumberSet<Integer> set = new DiskMappedNumberSet<Integer>(2, Integer.class, file("ints"));
		assertTrue(set.add(1));
		assertTrue(set.add(2));
		// A duplicate add also returns true. Then 3 overwrites the oldest slot, which holds 1, and
		// 4 next overwrites 2.
		assertTrue(set.add(2));
		assertTrue(set.add(3));
		assertEquals(new HashSet<Integer>(Arrays.asList(2, 3)), new HashSet<Integer>(set));
		assertTrue(set.add(4));
		assertEquals(new HashSet<Integer>(Arrays.asList(3, 4)), new HashSet<Integer>(set));
		// This instance is opened while the first one is still open, and it sees the same file
		// contents.
		DiskMappedNumberSet<Integer> again = new DiskMappedNumberSet<Integer>(2, Integer.class, file("ints"));
		assertEquals(new HashSet<Integer>(Arrays.asList(3, 4)), new HashSet<Integer>(again));
		DiskMappedNumberSet<Integer> refusing = new DiskMappedNumberSet<Integer>(2, Integer.class, file("ints")) {
			@Override
			protected boolean reject(Integer element) {
				return element < 0;
			}
		};
		assertFalse(refusing.add(-1));
		assertEquals(new HashSet<Integer>(Arrays.asList(3, 4)), new HashSet<Integer>(refusing));
		// A fresh instance shows that the rejected -1 was never written.
		assertFalse(new DiskMappedNumberSet<Integer>(2, Integer.class, file("ints")).contains(-1));
	}

	@Test
	public void fullStringSetOverwritesInRingOrderUnlessRejected() throws Exception {
		DiskMappedStringSet set = new DiskMappedStringSet(2, 2, file("set")) {
			@Override
			protected boolean reject(String string) {
				return string.startsWith("x");
			}
		};
		assertTrue(set.add("aa"));
		assertTrue(set.add("bb"));
		// cc overwrites aa, the older of the two slots.
		assertTrue(set.add("cc"));
		assertEquals(new HashSet<String>(Arrays.asList("bb", "cc")), new HashSet<String>(set));
		assertFalse(set.add("xx"));
		assertFalse(set.contains("xx"));
		assertFalse(new DiskMappedStringSet(2, 2, file("set")).contains("xx"));
		assertEquals(new HashSet<String>(Arrays.asList("bb", "cc")), new HashSet<String>(new DiskMappedStringSet(2, 2, file("set"))));
	}

	@Test
	public void safeSublistClampsOrGivesTheListBack() {
		List<Integer> l = Arrays.asList(1, 2, 3, 4);
		// An end of 10 is clamped to the size 4.
		assertEquals(Arrays.asList(2, 3, 4), ListTool.safeSublist(l, 1, 10));
		assertEquals(Arrays.asList(1, 2), ListTool.safeSublist(l, 0, 2));
		// A start at the size, or an empty range, returns the same list object.
		assertSame(l, ListTool.safeSublist(l, 4, 5));
		assertSame(l, ListTool.safeSublist(l, 2, 2));
	}
}
