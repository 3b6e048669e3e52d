/*
 * Builds the Spring context from dao-context.xml against the local test database. It checks the
 * lines the aspects append to the daily report file set by ToodouErrorTool.changeReportFile. Lines
 * are written for a failing statement, a statement slower than the SQL threshold and a
 * @TimeMonitor method slower than its timeout. Each line is fields joined by ||, and the tests
 * split it and compare fields by position. The report target is static state, so each test first
 * points it into its own temporary folder.
 */
package com.eltevel.utils.error.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eltevel.annotation.TimeMonitor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.ibatis.SqlMapClientCallback;
import org.springframework.orm.ibatis.SqlMapClientTemplate;
import org.springframework.stereotype.Component;

import com.ibatis.sqlmap.client.SqlMapExecutor;

/** S9: the aspects of dao-context.xml write SQL errors, slow SQL and slow @TimeMonitor methods to the daily file. */
public class ErrorReportAspectsTest {

	@Component
	public static class SlowService {
		/**
		 * Sleeping 120 ms against a 50 ms limit makes this call write an exetimeout line.
		 */
		@TimeMonitor(timeout = 50)
		public void slow(int n) throws InterruptedException {
			Thread.sleep(120);
		}

		/**
		 * Same limit, but it returns at once, so it writes nothing.
		 */
		@TimeMonitor(timeout = 50)
		public void quick() {
		}
	}

	/** Marked on the class itself: its calls pass untimed. */
	@Component
	@TimeMonitor
	public static class MarkedService {
		/**
		 * Sleeps far past its 1 ms limit. The three-line count in the first test therefore depends
		 * on the class-level mark keeping this call untimed.
		 */
		@TimeMonitor(timeout = 1)
		public void slowToo() throws InterruptedException {
			Thread.sleep(30);
		}
	}

	/**
	 * Returns the first line containing part, split on a literal || (the pipes are escaped because
	 * split takes a regex). It fails with all lines shown when none matches.
	 */
	static String[] line(List<String> lines, String part) {
		for (String line : lines) {
			if (line.contains(part)) {
				return line.split("\\|\\|");
			}
		}
		throw new AssertionError(part + " not in " + lines);
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sqlErrorSlowSqlAndSlowMethodEachWriteALine() throws Exception {
		String base = tmp.getRoot().getPath() + "/errorReport";
		// The file actually written is this base plus "." plus the day in yyyy-MM-dd plus ".log".
		ToodouErrorTool.changeReportFile(base);
		String url = "jdbc:mysql://127.0.0.1:3306/test";
		// Set before the context is built, since its data source reads this URL.
		System.setProperty("i9.dao.url", url);
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("com/eltevel/utils/db/dao-context.xml");
		try {
			// With the threshold at 0 the failing call also counts as slow, so one call writes
			// both a sqltimeout line and an sql error line. Resetting it to 500 in finally keeps
			// later statements from being reported as slow.
			AspectJSqlErrorHandler.setSqlExeTimeOut(0);
			try {
				context.getBean(SqlMapClientTemplate.class).queryForObject("CouponDAO.broken");
				fail();
			} catch (DataAccessException expected) {
			} finally {
				AspectJSqlErrorHandler.setSqlExeTimeOut(500);
			}
			context.getBean(SlowService.class).slow(7);
			context.getBean(SlowService.class).quick();
			context.getBean(MarkedService.class).slowToo();
		} finally {
			context.close();
		}

		File file = new File(base + "." + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
		// ISO-8859-1 decodes any byte, so reading cannot fail on the file's encoding.
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
		// Exactly the slow SQL, SQL error and slow method lines. quick and MarkedService add none.
		assertEquals(lines.toString(), 3, lines.size());
		String[] slowSql = line(lines, "||sqltimeout||");
		// Field 2 is the level, 3 the kind and 4 the target: the JDBC URL for SQL, the class name
		// for methods.
		assertEquals("warn sqltimeout " + url, slowSql[2] + " " + slowSql[3] + " " + slowSql[4]);
		// Field 6 names the template method and statement id with the argument count, and field 7
		// is NULL when there is no exception.
		assertEquals("method:<queryForObject>CouponDAO.broken,argsize:1||NULL", slowSql[6] + "||" + slowSql[7]);
		String[] error = line(lines, "||sql||");
		// Field 5 is -1 for an error line.
		assertEquals("error sql " + url + " -1 queryForObject,CouponDAO.broken",
				error[2] + " " + error[3] + " " + error[4] + " " + error[5] + " " + error[6]);
		// Field 7 holds the translated exception.
		assertTrue(error[7], error[7].startsWith("org.springframework.jdbc.BadSqlGrammarException"));
		String[] slow = line(lines, "||exetimeout||");
		assertEquals("warn exetimeout " + SlowService.class.getName(), slow[2] + " " + slow[3] + " " + slow[4]);
		// For a slow method, field 5 is the elapsed time in milliseconds, at least the 120 ms
		// sleep.
		assertTrue(slow[5], Integer.parseInt(slow[5]) >= 120);
		// The argument values follow argsize, so the single argument 7 appears as :7.
		assertEquals("method:slow,argsize:1:7||NULL", slow[6] + "||" + slow[7]);
	}

	private static List<String> reportLines(String base) throws Exception {
		File file = new File(base + "." + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
		return Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
	}

	/** A failing callback given to execute is reported without a statement id; its exception reaches the caller. */
	@Test
	public void aFailedCallbackIsReportedAndItsErrorReachesTheCaller() throws Exception {
		String base = tmp.getRoot().getPath() + "/errorReport";
		ToodouErrorTool.changeReportFile(base);
		System.setProperty("i9.dao.url", "jdbc:mysql://127.0.0.1:3306/test");
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("com/eltevel/utils/db/dao-context.xml");
		try {
			// The callback's SQLException is translated by the template into a
			// DataAccessException, which reaches this caller.
			context.getBean(SqlMapClientTemplate.class).execute(new SqlMapClientCallback<Object>() {
				public Object doInSqlMapClient(SqlMapExecutor executor) throws SQLException {
					throw new SQLException("i9 callback failed", "42000", 1064);
				}
			});
			fail();
		} catch (DataAccessException expected) {
		} finally {
			context.close();
		}
		String[] error = line(reportLines(base), "||sql||");
		// Field 6 reads only execute, because a callback has no statement id.
		assertEquals("error sql execute", error[2] + " " + error[3] + " " + error[6]);
	}

	/** A report file that cannot be opened leaves the lines going to the file in use. */
	@Test
	public void aReportFileThatCannotBeOpenedKeepsTheOldOne() throws Exception {
		String base = tmp.getRoot().getPath() + "/errorReport";
		ToodouErrorTool.changeReportFile(base);
		// The first switch succeeds. This one cannot open a file in a missing folder, so writing
		// stays on the first file.
		ToodouErrorTool.changeReportFile(tmp.getRoot().getPath() + "/no/such/folder/errorReport");
		ReportFileTool.writeln("still here");
		// The first file holds only the line written after the failed switch.
		assertEquals("[still here]", reportLines(base).toString());
	}
}
