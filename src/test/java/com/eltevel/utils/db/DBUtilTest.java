/*
 * Creates a source and a target database on the local server for each run. The source holds values
 * that are hard to export: quotes, a backslash, CRLF, semicolons, commas, Chinese text, NULLs and
 * timestamps. The export test writes create_db.sql and db_data.sql with DBUtil.exportDB, runs them
 * into the target with exeSqlFile, compares statDB output and drops the tables. Other tests cover
 * how exeSqlFile joins lines, skips comments, reports failures and starts at an index. They also
 * cover the gzipped CSV export, paged queries, insertAndGetId and column names. Tests that need
 * more create their own tables or databases and drop them.
 */
package com.eltevel.utils.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/** S6 on the machine's MariaDB; each run makes and drops its own databases. */
public class DBUtilTest {

	/**
	 * The base-36 nanoTime suffix keeps database names from clashing between runs.
	 */
	static final String SUFFIX = Long.toString(System.nanoTime(), 36);
	static final String SRC = "i9_dbutil_src_" + SUFFIX, DST = "i9_dbutil_dst_" + SUFFIX;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Also used by BaseDAOTest. DriverManagerDataSource does not pool, so each getConnection opens
	 * a new connection.
	 */
	static DriverManagerDataSource dataSource(String db) {
		return new DriverManagerDataSource("jdbc:mysql://127.0.0.1:3306/" + db, "root", "");
	}

	@BeforeClass
	public static void createDatabases() {
		JdbcTemplate root = new JdbcTemplate(dataSource("test"));
		// utf8mb4 so the Chinese text is stored intact.
		root.execute("CREATE DATABASE " + SRC + " CHARACTER SET utf8mb4");
		root.execute("CREATE DATABASE " + DST + " CHARACTER SET utf8mb4");
		JdbcTemplate src = new JdbcTemplate(dataSource(SRC));
		// Table and column COMMENTs are present so the export test can check that the DDL leaves
		// them out.
		src.execute("CREATE TABLE i9_user (id int NOT NULL AUTO_INCREMENT PRIMARY KEY,"
				+ " name varchar(40) COMMENT 'user name', created timestamp NULL, seen datetime NULL) COMMENT='users'");
		src.execute("CREATE TABLE i9_note (code varchar(10), txt varchar(40))");
		// The first name is bound as a parameter, so its quote, backslash, CRLF and semicolon
		// reach the table as they are. The second row has NULL times.
		src.update("INSERT INTO i9_user (name, created, seen) VALUES (?, '2024-01-02 03:04:05', '2024-05-06 07:08:09'), ('x', NULL, NULL)",
				"O'Brien\\\r\nline;2");
		// Holds a comma inside Chinese text, an embedded newline and a NULL.
		src.update("INSERT INTO i9_note VALUES ('a', '中文,逗号'), ('b', 'a\nb'), ('c', NULL)");
	}

	@AfterClass
	public static void dropDatabases() {
		JdbcTemplate root = new JdbcTemplate(dataSource("test"));
		root.execute("DROP DATABASE IF EXISTS " + SRC);
		root.execute("DROP DATABASE IF EXISTS " + DST);
	}

	@Test
	public void exportRunIntoEmptyDatabaseAndDropAll() throws Exception {
		DriverManagerDataSource src = dataSource(SRC), dst = dataSource(DST);
		String dir = tmp.getRoot().getPath();
		// exportDB returns a summary with the table count and writes its two SQL files into dir.
		assertEquals("tableCount:2\r\n", DBUtil.exportDB(src, dir));
		String ddl = new String(Files.readAllBytes(new File(dir, "create_db.sql").toPath()), StandardCharsets.UTF_8);
		// The DDL must carry no COMMENT clauses.
		assertFalse(ddl, ddl.contains("COMMENT"));

		DBUtil.exeSqlFile(dst, dir + "/create_db.sql");
		DBUtil.exeSqlFile(dst, dir + "/db_data.sql");
		// statDB gives one tab-separated line of table name and row count per table, then the
		// count of tables.
		assertEquals("i9_note\t3\r\ni9_user\t2\r\ntableCount:2\r\n", DBUtil.statDB(dst));
		assertEquals(DBUtil.statDB(src), DBUtil.statDB(dst));
		JdbcTemplate copy = new JdbcTemplate(dst);
		// The value with a quote, backslash, CRLF and semicolon survives the file round trip
		// unchanged.
		assertEquals("O'Brien\\\r\nline;2", copy.queryForObject("select name from i9_user where id=1", String.class));
		// The .0 comes from java.sql.Timestamp.toString. The timestamp and datetime columns both
		// come back equal.
		assertEquals("2024-01-02 03:04:05.0", copy.queryForObject("select created from i9_user where id=1", Object.class).toString());
		assertEquals("2024-05-06 07:08:09.0", copy.queryForObject("select seen from i9_user where id=1", Object.class).toString());
		assertEquals("中文,逗号", copy.queryForObject("select txt from i9_note where code='a'", String.class));

		// dropAllTables returns the number of tables it dropped.
		assertEquals(2, DBUtil.dropAllTables(dst));
		assertEquals("tableCount:0\r\n", DBUtil.statDB(dst));
	}

	@Test
	public void sqlFileSkipsCommentsJoinsLinesIgnoresFailuresAndResumesAfterIdx() throws Exception {
		JdbcTemplate dst = new JdbcTemplate(dataSource(DST));
		dst.execute("CREATE TABLE i9_run (n int)");
		File sql = tmp.newFile("run.sql");
		// The comment line is skipped, the second insert spans two lines and one statement is
		// invalid.
		Files.write(sql.toPath(), ("insert into i9_run values (1);\n-- insert into i9_run values (9);\n"
				+ "insert into i9_run\n values (2);\nno such statement;\ninsert into i9_run values (3);\n")
				.getBytes(StandardCharsets.UTF_8));
		// Starting at 1 leaves out the first insert. The invalid statement fails without stopping
		// the run, so only 2 and 3 arrive.
		DBUtil.exeSqlFile(dataSource(DST), sql.getPath(), 1);
		assertEquals(Arrays.asList(2, 3), dst.queryForList("select n from i9_run order by n", Integer.class));
		dst.execute("DROP TABLE i9_run");
	}

	@Test
	public void exportedKeysDatesNumbersAndBytesLoadBack() throws Exception {
		// A separate pair of databases, because this test needs a foreign key and other column
		// types. They are dropped in finally.
		String from = SRC + "_k", to = DST + "_k";
		JdbcTemplate root = new JdbcTemplate(dataSource("test"));
		root.execute("CREATE DATABASE " + from);
		root.execute("CREATE DATABASE " + to);
		try {
			JdbcTemplate src = new JdbcTemplate(dataSource(from));
			src.execute("CREATE TABLE i9_parent (id int NOT NULL AUTO_INCREMENT PRIMARY KEY)");
			src.execute("CREATE TABLE i9_child (pid int, d date, t time, amount decimal(10,2), flag tinyint(1), b varbinary(4),"
					+ " FOREIGN KEY (pid) REFERENCES i9_parent (id))");
			src.execute("INSERT INTO i9_parent VALUES (5)");
			// In MySQL an inserted 0 in an AUTO_INCREMENT column normally takes the next value.
			// The reload must still keep id 0, which the child's foreign key also points to.
			src.execute("UPDATE i9_parent SET id = 0");
			// A date, a time, a decimal with a trailing zero, a tinyint(1) and binary bytes that a
			// text export must carry.
			src.execute("INSERT INTO i9_child VALUES (0, '2024-01-02', '03:04:05', 12.50, 1, X'00ff27')");
			String dir = tmp.getRoot().getPath();
			DBUtil.exportDB(dataSource(from), dir);
			DBUtil.exeSqlFile(dataSource(to), dir + "/create_db.sql");
			DBUtil.exeSqlFile(dataSource(to), dir + "/db_data.sql");
			JdbcTemplate copy = new JdbcTemplate(dataSource(to));
			assertEquals(Arrays.asList(0), copy.queryForList("select id from i9_parent", Integer.class));
			// The decimal keeps its two-place scale, and the bytes come back equal by hex.
			assertEquals(Arrays.asList("0|2024-01-02|03:04:05|12.50|1|00FF27"), copy.queryForList(
					"select concat_ws('|', pid, d, t, amount, flag, hex(b)) from i9_child", String.class));
		} finally {
			root.execute("DROP DATABASE IF EXISTS " + from);
			root.execute("DROP DATABASE IF EXISTS " + to);
		}
	}

	@Test
	public void sqlFileJoinsLinesWithABreakAndPrintsFailures() throws Exception {
		JdbcTemplate dst = new JdbcTemplate(dataSource(DST));
		dst.execute("CREATE TABLE i9_lines (n int)");
		File sql = tmp.newFile("lines.sql");
		Files.write(sql.toPath(), "insert into i9_lines\nvalues (4);\nno such statement;\n".getBytes(StandardCharsets.UTF_8));
		// System.err is swapped to capture exeSqlFile's failure output, and restored in finally.
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try {
			DBUtil.exeSqlFile(dataSource(DST), sql.getPath());
		} finally {
			System.setErr(err);
		}
		assertEquals(Arrays.asList(4), dst.queryForList("select n from i9_lines", Integer.class));
		// The failing statement is printed as 2:no such statement;, a number followed by its text.
		assertTrue(printed.toString(), printed.toString().contains("2:no such statement;"));
		dst.execute("DROP TABLE i9_lines");
	}

	@Test
	public void csvExportIsGzippedGbkOneLinePerRow() throws Exception {
		File csv = new File(tmp.getRoot(), "note.csv.gz");
		String sql = "select code, txt from i9_note order by code";
		Connection conn = dataSource(SRC).getConnection();
		try {
			// The CSV export uses the given connection. The connection stays open afterwards
			// (asserted below) and is reused for the paged query.
			DBUtil.DBexportToCSV(conn, sql, csv.getPath());
			// pages of two rows still give every row once, in order
			MysqlHugeRowQuery query = new MysqlHugeRowQuery(sql, 2, conn);
			List<String> codes = new ArrayList<String>();
			ResultSet rs;
			while ((rs = query.queryNext()) != null) {
				codes.add(rs.getString(1));
			}
			query.closeAll();
			assertEquals(Arrays.asList("a", "b", "c"), codes);
			// closeAll leaves the caller's connection open.
			assertFalse(conn.isClosed());
		} finally {
			conn.close();
		}
		// The file is read back through GZIP and then decoded as GBK.
		BufferedReader in = new BufferedReader(new InputStreamReader(
				new GZIPInputStream(new FileInputStream(csv)), "GBK"));
		List<String> lines = new ArrayList<String>();
		for (String line; (line = in.readLine()) != null;) {
			lines.add(line);
		}
		in.close();
		// An ASCII comma inside a value becomes the fullwidth comma U+FF0C so it cannot split a
		// field. An embedded newline is removed, giving ab, and NULL becomes an empty field.
		assertEquals(Arrays.asList("a,中文\uff0c逗号", "b,ab", "c,"), lines);
	}

	@Test
	public void insertAndGetIdReturnsTheNewKey() throws Exception {
		JdbcTemplate dst = new JdbcTemplate(dataSource(DST));
		dst.execute("CREATE TABLE i9_seq (id int NOT NULL AUTO_INCREMENT PRIMARY KEY, v varchar(9))");
		String sql = "insert into i9_seq (v) values (?)";
		// In a fresh table the generated keys come back as 1 and then 2.
		assertEquals(1, DBUtil.insertAndGetId(dataSource(DST), sql, new Object[] { "a" }));
		assertEquals(2, DBUtil.insertAndGetId(dataSource(DST), sql, new Object[] { "b" }));
		assertEquals("b", dst.queryForObject("select v from i9_seq where id=2", String.class));
		dst.execute("DROP TABLE i9_seq");
	}

	@Test
	public void tableColNamesAreAllColumnsInOrder() throws Exception {
		Connection conn = dataSource(SRC).getConnection();
		try {
			// All columns are listed in table definition order.
			assertEquals(Arrays.asList("id", "name", "created", "seen"), DBUtil.getTableColNames(conn, "i9_user"));
		} finally {
			conn.close();
		}
	}
}
