/*
 * Tests AppGlobalUtil: DBCP and c3p0 data sources built from properties, the app home path, and
 * System.out and System.err sent to a file that is renamed by day. Each test restores what it
 * changes, such as closing the pools and the original streams.
 */
package com.eltevel.utils.lang;

import static com.eltevel.utils.db.DBAutoTestUtilTest.jdbcProperties;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eltevel.utils.db.DBAutoTestUtilTest;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.sql.Connection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.jdbc.core.JdbcTemplate;

/** S7: c3p0 and DBCP pools from properties, the app home, stdout and stderr to a daily file. */
public class AppGlobalUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void poolsFromPropertiesAndAppHome() throws Exception {
		Properties conf = new Properties();
		// jdbcProperties comes from DBAutoTestUtilTest and writes the keys under the given prefix,
		// here "dbcp", which createApacheDBSource then reads back.
		conf.load(new StringReader(jdbcProperties("dbcp")));
		DataSource dbcp = AppGlobalUtil.createApacheDBSource(conf, "dbcp");
		assertEquals(1, new JdbcTemplate(dbcp).queryForInt("select 1"));
		// maxPoolSize=2: two connections at once
		try (Connection one = dbcp.getConnection(); Connection two = dbcp.getConnection()) {
			assertTrue(two.isValid(1));
		}
		((BasicDataSource) dbcp).close();

		// fastGetDataSource reads the properties from the app's conf/jdbc.properties, so the file
		// is written first under the app name "pooltest" and the prefix "main".
		DBAutoTestUtilTest.writeAppFile("conf/jdbc.properties", jdbcProperties("main"));
		DataSource c3p0 = AppGlobalUtil.fastGetDataSource("pooltest", "main");
		assertEquals(1, new JdbcTemplate(c3p0).queryForInt("select 1"));
		((ComboPooledDataSource) c3p0).close();

		// The app name is lower-cased under /home: "i9NoSuchApp" gives "/home/i9nosuchapp",
		// whether or not that directory exists.
		assertEquals("/home/i9nosuchapp", AppGlobalUtil.getAppHome("i9NoSuchApp"));
		try {
			// A prefix with no keys in the properties fails with a NullPointerException naming the
			// first missing key, absent.driver.
			AppGlobalUtil.createDBSource(conf, "absent");
			fail();
		} catch (NullPointerException e) {
			assertEquals("absent.driver is null", e.getMessage());
		}
	}

	@Test
	public void stdoutAndStderrGoToTheDailyFile() throws Exception {
		File log = tmp.newFile("app.out");
		// The file is back-dated a day so that initSystemOutFile sees it as older than today and
		// renames it with yesterday's date before starting a new one.
		long yesterday = System.currentTimeMillis() - 24L * 3600 * 1000;
		assertTrue(log.setLastModified(yesterday));
		// The original streams are put back in finally, so later tests print to the console even
		// if an assert or the redirect throws.
		PrintStream out = System.out, err = System.err;
		try {
			AppGlobalUtil.initSystemOutFile(log.getPath());
			System.out.println("to out");
			System.err.println("to err");
			AppGlobalUtil.destroySystemOutFile();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(yesterday));
		assertTrue(new File(log.getPath() + "." + day).exists());
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		// The \r characters are removed so the check also holds with Windows line endings. The new
		// file opens with the marker line, then both streams' lines in order.
		assertEquals("Global:set System out end\nto out\nto err\n", text.replace("\r", ""));
	}
}
