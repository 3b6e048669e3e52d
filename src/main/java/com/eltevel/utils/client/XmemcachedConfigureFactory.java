/*
 * Maps configuration names to new xmemcached components: a command protocol, a session locator
 * that picks a server per key, and a transcoder that converts values to and from bytes. Each
 * method compares the name case-sensitively against fixed literals. A null or unmatched name falls
 * back to a default, so a typo silently selects the default rather than failing.
 */
package com.eltevel.utils.client;

import net.rubyeye.xmemcached.CommandFactory;
import net.rubyeye.xmemcached.MemcachedSessionLocator;
import net.rubyeye.xmemcached.command.BinaryCommandFactory;
import net.rubyeye.xmemcached.command.KestrelCommandFactory;
import net.rubyeye.xmemcached.command.TextCommandFactory;
import net.rubyeye.xmemcached.impl.ArrayMemcachedSessionLocator;
import net.rubyeye.xmemcached.impl.ElectionMemcachedSessionLocator;
import net.rubyeye.xmemcached.impl.KetamaMemcachedSessionLocator;
import net.rubyeye.xmemcached.impl.LibmemcachedMemcachedSessionLocator;
import net.rubyeye.xmemcached.impl.PHPMemcacheSessionLocator;
import net.rubyeye.xmemcached.impl.RandomMemcachedSessionLocaltor;
import net.rubyeye.xmemcached.impl.RoundRobinMemcachedSessionLocator;
import net.rubyeye.xmemcached.transcoders.IntegerTranscoder;
import net.rubyeye.xmemcached.transcoders.LongTranscoder;
import net.rubyeye.xmemcached.transcoders.SerializingTranscoder;
import net.rubyeye.xmemcached.transcoders.StringTranscoder;
import net.rubyeye.xmemcached.transcoders.TokyoTyrantTranscoder;
import net.rubyeye.xmemcached.transcoders.Transcoder;
import net.rubyeye.xmemcached.transcoders.WhalinTranscoder;
import net.rubyeye.xmemcached.transcoders.WhalinV1Transcoder;

public class XmemcachedConfigureFactory {
  /**
   * Null, "binaryCommandFactory" and any unknown name all give the binary protocol. Calling equals
   * on the literal keeps a null name from throwing.
   */
  public static CommandFactory getCommandFactory(String cmdFactory) {
    // The default is built first and then replaced when a name matches, so the first branch only
    // rebuilds the same type.
    CommandFactory commandFactory = new BinaryCommandFactory();
    if ("binaryCommandFactory".equals(cmdFactory) == true) {
      commandFactory = new BinaryCommandFactory();
    } else if ("kestrelCommandFactory".equals(cmdFactory) == true) {
      commandFactory = new KestrelCommandFactory();
    } else if ("textCommandFactory".equals(cmdFactory) == true) {
      commandFactory = new TextCommandFactory();
    }
    return commandFactory;
  }

  /**
   * Defaults to KetamaMemcachedSessionLocator for null or unknown names; each call builds a new
   * locator.
   */
  public static MemcachedSessionLocator getSessionLocator(String locator) {
    MemcachedSessionLocator memcachedSessionLocator = new KetamaMemcachedSessionLocator();
    if ("ketamaMemcachedSessionLocator".equals(locator) == true) {
      memcachedSessionLocator = new KetamaMemcachedSessionLocator();
    } else if ("electionMemcachedSessionLocator".equals(locator) == true) {
      memcachedSessionLocator = new ElectionMemcachedSessionLocator();
    } else if ("arrayMemcachedSessionLocator".equals(locator) == true) {
      memcachedSessionLocator = new ArrayMemcachedSessionLocator();
    } else if ("libmemcachedMemcachedSessionLocator".equals(locator) == true) {
      memcachedSessionLocator = new LibmemcachedMemcachedSessionLocator();
    } else if ("phpMemcacheSessionLocator".equals(locator) == true) {
      memcachedSessionLocator = new PHPMemcacheSessionLocator();
    } else if ("randomMemcachedSessionLocaltor".equals(locator) == true) {
      memcachedSessionLocator = new RandomMemcachedSessionLocaltor();
    } else if ("roundRobinMemcachedSessionLocator".equals(locator) == true) {
      memcachedSessionLocator = new RoundRobinMemcachedSessionLocator();
    }
    return memcachedSessionLocator;
  }

  public static Transcoder getTranscoder(String codec) {
    Transcoder transcoder = new StringTranscoder();
    if ("stringTranscoder".equals(codec) == true) {
      transcoder = new StringTranscoder();
    } else if ("integerTranscoder".equals(codec) == true) {
      transcoder = new IntegerTranscoder();
    } else if ("longTranscoder".equals(codec) == true) {
      transcoder = new LongTranscoder();
    } else if ("serializingTranscoder".equals(codec) == true) {
      transcoder = new SerializingTranscoder();
    } else if ("whalinTranscoder".equals(codec) == true) {
      transcoder = new WhalinTranscoder();
    } else if ("whalinV1Transcoder".equals(codec) == true) {
      transcoder = new WhalinV1Transcoder();
    } else if ("tokyoTyrantTranscoder".equals(codec) == true) {
      transcoder = new TokyoTyrantTranscoder();
    }
    return transcoder;
  }
}
