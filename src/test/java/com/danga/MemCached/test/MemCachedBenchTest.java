/*
 * Runs MemCachedBench.main against a live memcached server and checks both its printed timings and
 * the keys it leaves behind. Keys are first put into a known state with raw text-protocol
 * commands. Standard output is captured while main runs, and the same command helper then reads
 * the keys back.
 */
package com.danga.MemCached.test;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;

import org.junit.Test;

public class MemCachedBenchTest {

	@Test
	public void mainRunsItsTimingsAgainstMemcached() throws Exception {
		// Clears the keys inspected afterwards and stores testKey10, so that their later state
		// shows what main did to them.
		command("delete foo0\r\n", "\r\n");
		command("delete foo99999\r\n", "\r\n");
		command("set testKey10 0 0 1\r\nx\r\n", "\r\n");

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush is on, so every line main prints reaches the buffer before it is read.
		System.setOut(new PrintStream(printed, true));
		try {
			MemCachedBench.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String text = printed.toString();
		// Echoes the captured output to the real standard output.
		out.print(text);

		assertTrue(text, text.matches("(?s)1000 sets: \\d+ms\\s+1000 sets: \\d+ms\\s+1000 gets: \\d+ms\\s+"
				+ "1000 getMulti: \\d+ms\\s+1000 deletes: \\d+ms\\s+\\d+ ops\\s*"));
		// the first step deletes its keys; the second leaves "foo" + i, holding its own name
		assertEquals("END\r\n", command("get testKey10\r\n", "END\r\n"));
		assertTrue(command("get foo0\r\n", "END\r\n").matches("(?s)VALUE foo0 .*foo0\r\nEND\r\n"));
		assertTrue(command("get foo99999\r\n", "END\r\n").matches("(?s)VALUE foo99999 .*foo99999\r\nEND\r\n"));
		// foo100000 stays absent, so the kept keys end at foo99999.
		assertEquals("END\r\n", command("get foo100000\r\n", "END\r\n"));
	}

	/** Sends one command to memcached and reads its answer up to the given end. */
	private static String command(String cmd, String end) throws Exception {
		// Takes the first entry of the comma-separated memcached.servers property, defaulting to
		// port 11211 on the loopback address; for example, "h1:1,h2:2" gives host h1 and port 1.
		String[] hostPort = System.getProperty("memcached.servers", "127.0.0.1:11211").split(",")[0].split(":");
		try (Socket s = new Socket(hostPort[0], Integer.parseInt(hostPort[1]))) {
			s.setSoTimeout(5000);
			OutputStream os = s.getOutputStream();
			os.write(cmd.getBytes("ISO-8859-1"));
			os.flush();
			InputStream in = s.getInputStream();
			StringBuilder sb = new StringBuilder();
			int c;
			// Reads one byte at a time until the text ends with end or the stream closes.
			// ISO-8859-1 maps each byte to one char. The 5-second timeout turns a missing end into
			// an exception instead of a hang.
			while (!sb.toString().endsWith(end) && (c = in.read()) != -1) {
				sb.append((char) c);
			}
			return sb.toString();
		}
	}
}
