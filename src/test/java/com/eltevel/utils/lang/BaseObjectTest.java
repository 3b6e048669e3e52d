/*
 * Tests BaseObject's toString and its two copy methods through a Sample bean. Sample has one
 * field, secret, with a setter but no getter, and the tests check how each method treats it.
 */
package com.eltevel.utils.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class BaseObjectTest {

	public static class Sample extends BaseObject<Sample> {
		private static final long serialVersionUID = 1L;
		private int id;
		private Calendar created;
		private byte[] data;
		private String secret; // no getter

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public Calendar getCreated() {
			return created;
		}

		public void setCreated(Calendar created) {
			this.created = created;
		}

		public byte[] getData() {
			return data;
		}

		public void setData(byte[] data) {
			this.data = data;
		}

		public void setSecret(String secret) {
			this.secret = secret;
		}
	}

	private static Sample sample() {
		Sample s = new Sample();
		s.setId(7);
		// Calendar months are 0-based, which is why the constant JANUARY is used; the date prints
		// as 2024-01-02 03:04:05.
		s.setCreated(new GregorianCalendar(2024, Calendar.JANUARY, 2, 3, 4, 5));
		s.setData(new byte[3]);
		s.setSecret("s");
		return s;
	}

	@Test
	public void toStringListsGettersWithShortDatesAndByteLengths() {
		// Only properties with getters are listed, so secret is missing. The calendar is shown as
		// a date-time, and the byte array by its length, 3.
		assertEquals("BaseObjectTest.Sample[id=7,created=2024-01-02 03:04:05,data=3]", sample().toString());
	}

	@Test
	public void cloneIsShallowAndCloneSimpleCopiesThroughGetters() {
		Sample s = sample();
		// clone copies every field, including secret, but shares the array instead of copying it.
		Sample cloned = s.clone();
		assertSame(s.data, cloned.data);
		assertEquals("s", cloned.secret);

		// cloneSimple copies only through getter-setter pairs, so secret, which has no getter,
		// stays null.
		Sample simple = s.cloneSimple();
		assertEquals(7, simple.getId());
		assertSame(s.data, simple.getData());
		assertEquals(s.toString(), simple.toString());
		assertNull(simple.secret);
	}
}
