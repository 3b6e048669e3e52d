/*
 * Checks how MSNObject parses msnobj attributes and how it writes them. Output keeps the known
 * attributes in a fixed order, drops the empty unknown one, and appends a SHA1C that parses back.
 */
package com.eltevel.msn.model;

import static org.junit.Assert.*;

import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Test;

public class MSNObjectTest {

	@Test
	public void parsesAndWritesMsnobjWithSha1c() throws Exception {
		MSNObject o = MSNObject.parse("<msnobj Creator=\"a@b.com\" Type=\"3\" SHA1D=\"1fvr2Q8N0rNmOlp3m2a5XhZkxqM=\""
				+ " Location=\"TFR2C.tmp\" Size=\"8610\" Friendly=\"AAA=\" Empty=\"\"/>");

		assertEquals("a@b.com", o.getCreator());
		assertEquals("3", o.getType());
		assertEquals("1fvr2Q8N0rNmOlp3m2a5XhZkxqM=", o.getSha1d());
		assertEquals("TFR2C.tmp", o.getLocation());
		assertEquals("8610", o.getSize());
		assertEquals("AAA=", o.getFriendly());

		// SHA1C is the Base64 SHA-1 of each attribute's name followed by its value, in the output
		// order Creator, Size, Type, Location, Friendly, SHA1D.
		String sha1c = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(
				"Creatora@b.comSize8610Type3LocationTFR2C.tmpFriendlyAAA=SHA1D1fvr2Q8N0rNmOlp3m2a5XhZkxqM="
						.getBytes("UTF-8")));
		assertEquals("<msnobj Creator=\"a@b.com\" Size=\"8610\" Type=\"3\" Location=\"TFR2C.tmp\" Friendly=\"AAA=\""
				+ " SHA1D=\"1fvr2Q8N0rNmOlp3m2a5XhZkxqM=\" SHA1C=\"" + sha1c + "\"/>", o.toString());
		assertEquals(sha1c, MSNObject.parse(o.toString()).getSha1c());
		// A null input gives null instead of throwing.
		assertNull(MSNObject.parse(null));
	}
}
