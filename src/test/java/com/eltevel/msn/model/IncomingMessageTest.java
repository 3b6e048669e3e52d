/*
 * Tests how IncomingMessage splits a protocol line. The first word is the header. For ordinary
 * commands, a numeric second word becomes the transaction id. The remaining words become indexed
 * parameters, and toString gives back the original line.
 */
package com.eltevel.msn.model;

import static org.junit.Assert.*;

import org.junit.Test;

public class IncomingMessageTest {

	@Test
	public void parsesCommandWithTransactionIdAndServerAddresses() {
		String line = "XFR 10 NS 207.46.106.118:1863 0 207.46.104.20:1863";
		IncomingMessage m = IncomingMessage.getInstance(line);

		assertEquals("XFR", m.getHeader());
		assertEquals(10, m.getTransactionId());
		assertFalse(m.isNotify());
		// Four parameters follow the header and the transaction id: NS, the first address, 0, and
		// the second address.
		assertEquals(4, m.size());
		assertEquals("NS", m.get(0));
		assertEquals(0, m.getInt(2));
		ServerInfo info = m.getServerInfo(1);
		assertEquals("207.46.106.118", info.getHost());
		assertEquals(1863, info.getPort());
		assertEquals("207.46.104.20", m.getServerInfo(3).getHost());
		assertNull(m.getServerInfo(9));
		// An index out of range, in either direction, gives null instead of throwing.
		assertNull(m.get(-1));
		assertEquals(line, m.toString());
	}

	@Test
	public void parsesPushCommandsWithoutTransactionId() {
		IncomingMessage m = IncomingMessage.getInstance("NLN NLN a@b.com Alice%20B");
		assertEquals("NLN", m.getHeader());
		// A notify command has no transaction id, so the id is -1 and the second NLN stays as
		// parameter 0.
		assertTrue(m.isNotify());
		assertEquals(-1, m.getTransactionId());
		assertEquals(3, m.size());
		assertEquals("a@b.com", m.get(1));
		assertEquals("NLN NLN a@b.com Alice%20B", m.toString());

		// A line holding only a header has no parameters.
		IncomingMessage out = IncomingMessage.getInstance("OUT");
		assertTrue(out.isNotify());
		assertEquals(0, out.size());
		assertEquals("OUT", out.toString());
	}

	@Test
	public void splitsOnSingleSpaces() {
		IncomingMessage m = IncomingMessage.getInstance("VER 1 a  b ");
		assertEquals(1, m.getTransactionId());
		assertEquals(3, m.size());
		// The double space yields an empty parameter between "a" and "b", and the trailing space
		// adds nothing.
		assertEquals("", m.get(1));
		assertEquals("b", m.get(2));
	}

	@Test(expected = NumberFormatException.class)
	public void rejectsNonNumericTransactionId() {
		IncomingMessage.getInstance("VER x MSNP15");
	}
}
