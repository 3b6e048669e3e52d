/*
 * Checks that XmemcachedConfigureFactory turns lower-camel names into xmemcached command
 * factories, session locators and transcoders, and that it falls back to a default for any other
 * name.
 */
package com.eltevel.utils.client;

import static org.junit.Assert.*;

import net.rubyeye.xmemcached.command.BinaryCommandFactory;
import net.rubyeye.xmemcached.command.TextCommandFactory;
import net.rubyeye.xmemcached.impl.ArrayMemcachedSessionLocator;
import net.rubyeye.xmemcached.impl.KetamaMemcachedSessionLocator;
import net.rubyeye.xmemcached.transcoders.SerializingTranscoder;
import net.rubyeye.xmemcached.transcoders.StringTranscoder;

import org.junit.Test;

public class XmemcachedConfigureFactoryTest {
	@Test
	public void mapsNamesAndFallsBackForUnknownOnes() {
		assertTrue(XmemcachedConfigureFactory.getCommandFactory("textCommandFactory") instanceof TextCommandFactory);
		// The match is case-sensitive, so the capitalised name counts as unknown and yields the
		// binary factory.
		assertTrue(XmemcachedConfigureFactory.getCommandFactory("TextCommandFactory") instanceof BinaryCommandFactory);
		assertTrue(XmemcachedConfigureFactory.getSessionLocator("arrayMemcachedSessionLocator") instanceof ArrayMemcachedSessionLocator);
		// null yields the Ketama locator, and an unknown transcoder name yields the string
		// transcoder.
		assertTrue(XmemcachedConfigureFactory.getSessionLocator(null) instanceof KetamaMemcachedSessionLocator);
		assertTrue(XmemcachedConfigureFactory.getTranscoder("serializingTranscoder") instanceof SerializingTranscoder);
		assertTrue(XmemcachedConfigureFactory.getTranscoder("nope") instanceof StringTranscoder);
	}
}
