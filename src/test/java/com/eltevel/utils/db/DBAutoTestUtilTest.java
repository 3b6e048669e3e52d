/*
 * Writes a c3p0 pool file under the app home of pooltest. It checks that DBAutoTestUtil builds a
 * working pool for the autotest prefix and a map with one pool per prefix in the file. Each pool
 * is closed after use.
 */
package com.eltevel.utils.db;

import static org.junit.Assert.assertEquals;

import com.eltevel.utils.lang.AppGlobalUtil;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** S7: pools from <APP>_HOME/testconf/auto_test_jdbc.properties; the build sets POOLTEST_HOME. */
public class DBAutoTestUtilTest {

	/** The pool keys AppGlobalUtil reads, for each prefix, on the machine's MariaDB. */
	public static String jdbcProperties(String... prefixes) {
		// Writes one block of keys per prefix. The initialPoolSize value is padded with spaces,
		// which the reader must accept for the pools to start.
		StringBuilder sb = new StringBuilder();
		for (String p : prefixes) {
			sb.append(p + ".driver=com.mysql.cj.jdbc.Driver\n" + p + ".jdbc.url=jdbc:mysql://127.0.0.1:3306/test\n"
					+ p + ".jdbc.username=root\n" + p + ".jdbc.password=\n" + p + ".jdbc.initialPoolSize= 1 \n"
					+ p + ".jdbc.minPoolSize=1\n" + p + ".jdbc.maxPoolSize=2\n" + p + ".jdbc.acquireIncrement=1\n"
					+ p + ".jdbc.maxIdleTime=60\n" + p + ".jdbc.checkoutTimeout=5000\n");
		}
		return sb.toString();
	}

	public static void writeAppFile(String path, String text) throws IOException {
		// The path is relative to AppGlobalUtil.getAppHome("pooltest"), and its parent directories
		// are created first.
		File f = new File(AppGlobalUtil.getAppHome("pooltest"), path);
		f.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(f);
		// The text is all ASCII, written as ISO-8859-1.
		out.write(text.getBytes("ISO-8859-1"));
		out.close();
	}

	@Test
	public void autoTestPoolsComeFromTheAppHome() throws Exception {
		writeAppFile("testconf/auto_test_jdbc.properties", jdbcProperties("autotest", "order"));

		DataSource autotest = DBAutoTestUtil.getAppAutoTestDataSource("pooltest");
		// select 1 returns 1 only over a real connection, so this proves the pool connects.
		assertEquals(1, new JdbcTemplate(autotest).queryForInt("select 1"));
		((ComboPooledDataSource) autotest).close();

		Map<String, DataSource> map = DBAutoTestUtil.getAppDataSourceMap("pooltest");
		// The map is keyed by exactly the prefixes written to the file.
		assertEquals(new HashSet<String>(Arrays.asList("autotest", "order")), map.keySet());
		for (DataSource ds : map.values()) {
			// Every pool in the map uses the JDBC URL from its block.
			assertEquals("jdbc:mysql://127.0.0.1:3306/test", ((ComboPooledDataSource) ds).getJdbcUrl());
			((ComboPooledDataSource) ds).close();
		}
	}
}
