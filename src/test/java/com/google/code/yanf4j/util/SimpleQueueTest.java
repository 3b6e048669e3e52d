/*
 * Checks that SimpleQueue keeps first-in, first-out order, grows past the capacity given to its
 * constructor, and polls null once it is empty.
 */
package com.google.code.yanf4j.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class SimpleQueueTest {
	@Test
	public void offersAndPollsInOrderBeyondTheGivenCapacity() {
		SimpleQueue<String> q = new SimpleQueue<String>(1);
		assertTrue(q.offer("a"));
		assertTrue(q.offer("b"));
		assertTrue(q.offer("c"));
		assertEquals(3, q.size());
		assertEquals("a", q.peek());
		assertEquals("a", q.poll());
		assertEquals("b", q.poll());
		assertEquals("c", q.poll());
		assertNull(q.poll());
	}
}
