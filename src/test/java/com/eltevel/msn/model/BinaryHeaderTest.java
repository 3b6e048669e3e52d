/*
 * Checks that BinaryHeader writes its fields as a 48-byte little-endian block, parses that block
 * back to the same field values and bytes, and refuses a shorter input.
 */
package com.eltevel.msn.model;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class BinaryHeaderTest {
	@Test
	public void parsesWhatItWritesLittleEndian() {
		BinaryHeader h = new BinaryHeader();
		h.setSessionId(0x01020304);
		h.setIdentifier(-5);
		// Offsets and sizes use values beyond 32 bits, so all eight bytes of these long fields
		// must survive the round trip.
		h.setDataOffset(0x0102030405L << 8);
		h.setTotalDataSize(1L << 40);
		h.setMessageLength(1202);
		h.setFlag(0x20);
		h.setAKLIdentifier(7);
		h.setAKLUniqueId(8);
		h.setAKLDataSize(9);
		byte[] bytes = h.getBytes();
		assertEquals(48, bytes.length);
		assertEquals(4, bytes[0]);
		// Session id 0x01020304 is stored lowest byte first: 4 at index 0 and 1 at index 3.
		assertEquals(1, bytes[3]);

		BinaryHeader back = new BinaryHeader();
		// Padded to 60 bytes to show that parse accepts input longer than the header.
		back.parse(Arrays.copyOf(bytes, 60));
		assertEquals(0x01020304, back.getSessionId());
		assertEquals(-5, back.getIdentifier());
		assertEquals(0x0102030405L << 8, back.getDataOffset());
		assertEquals(1L << 40, back.getTotalDataSize());
		assertEquals(1202, back.getMessageLength());
		assertEquals(0x20, back.getFlag());
		assertEquals(9, back.getAKLDataSize());
		assertArrayEquals(bytes, back.getBytes());
	}

	@Test(expected = RuntimeException.class)
	public void refusesAShortHeader() {
		// 47 bytes is one byte short of the header.
		new BinaryHeader().parse(new byte[47]);
	}
}
