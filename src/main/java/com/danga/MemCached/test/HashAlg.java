/*
 * Builds a consistent-hash ring for four equally weighted servers from MD5 digests. It then prints
 * the ring's lowest point, its highest point and the first point at or above a sample value.
 */
package com.danga.MemCached.test;

import java.security.MessageDigest;
import java.util.TreeMap;

import org.junit.Test;

public class HashAlg {

    @Test
    public void testMd5() throws Exception {
        String[] servers = new String[] { "10.5.22.51", "10.5.22.52", "10.5.22.53", "10.5.22.54" };
        int totalweight = servers.length;

        MessageDigest digester = MessageDigest.getInstance("MD5");

        TreeMap<Long, String> ring = new TreeMap<Long, String>();
        for (int i = 0; i < servers.length; i++) {
            int thisWeight = 1;
            // With weight 1 of a total 4, floor(1*4*40/4) gives 40 digests per server, so each
            // server gets 160 ring points.
            double factor = Math.floor((double) (thisWeight * (servers.length * 40)) / totalweight);
            for (long j = 0; j < factor; j++) {
                byte[] d = digester.digest((servers[i] + "-" + j).getBytes());
                for (int h = 0; h < 4; h++) {
                    // Reads bytes 3, 2, 1 and 0 of each 4-byte group as one unsigned 32-bit value,
                    // and masks each byte with 0xFF so it cannot go negative.
                    Long k = ((long) (d[3 + h * 4] & 0xFF) << 24) | ((long) (d[2 + h * 4] & 0xFF) << 16) | ((long) (d[1 + h * 4] & 0xFF) << 8)
                            | (long) (d[0 + h * 4] & 0xFF);
                    ring.put(k, servers[i]);
                }
            }
        }
        System.out.println(ring.firstKey());
        System.out.println(ring.lastKey());
        System.out.println(ring.tailMap(8124713l).firstKey());
    }

}
