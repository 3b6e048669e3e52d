/*
 * MySQL-oriented helpers for dumping and restoring a database, plus small JDBC chores. exportDB
 * walks "show tables", writes each CREATE TABLE with its COMMENT clauses removed by
 * delCommentInfo, and hands each table to exportDBTableData. That method pages through the rows
 * and turns each one into a one-line INSERT via srsToInsertSql, createInsertSqlDataField and
 * mysqlAddSlashs. The reverse path is dropAllTables followed by exeSqlFile, which replays such
 * scripts statement by statement on one connection. The close overloads ignore SQLException and
 * serve the other methods' finally blocks. DBexportToCSV streams a query to gzip CSV through
 * MysqlHugeRowQuery.
 */
package com.eltevel.utils.db;

import com.eltevel.utils.lang.FileLineReader;
import com.eltevel.utils.lang.JavaUtil;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * <pre>
 * Database Utility Class
 * 1.export db> create tables script, and insert data script.
 * 2.drop all tables in database, run sql scripts.
 * </pre>
 *
 */
public class DBUtil {

	/**
	 * Second-precision pattern, so the fractional part of a Timestamp is dropped from exported
	 * INSERT literals.
	 */
	private static SimpleDateFormat sqlDateFieldSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	static String DEFAULT_DBENCODING = "GBK";

	/**
	 * Writes each row of sql as one comma-separated line to a gzip file in GBK, fetching rows
	 * through MysqlHugeRowQuery in pages of 5000. The sql must not carry its own LIMIT, because
	 * one is appended per page. The connection is left open for the caller.
	 */
	public static void DBexportToCSV(Connection conn,String sql,String fileName) throws IOException, SQLException {
		FileOutputStream fos = new FileOutputStream(fileName);
		GZIPOutputStream gzos = new GZIPOutputStream(fos);
		OutputStreamWriter osw = new OutputStreamWriter(gzos,"GBK");
		BufferedWriter bw = new BufferedWriter(osw);
		MysqlHugeRowQuery hrq = new MysqlHugeRowQuery(sql, conn);
		ResultSet rs;
		int count = 0;
		while ((rs = hrq.queryNext()) != null) {
			count++;
			if (count % 10000 == 0) {
				System.out.println("DBexportToCSV:" + count);
			}
			bw.write(formatCSV(rs));
		}
		hrq.closeAll();
		// Closing the BufferedWriter flushes it and closes the streams beneath it, which writes
		// the gzip trailer; the later close calls find them already closed.
		bw.close();
		osw.close();
		gzos.close();
		fos.close();
	}

	/**
	 * Null-tolerant close that ignores SQLException, so it can sit in a finally block without
	 * replacing an exception already in flight. The four overloads below behave the same for their
	 * types.
	 */
	public static void close(CallableStatement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	public static void close(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
			}
		}
	}

	public static void close(PreparedStatement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	public static void close(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
			}
		}
	}

	public static void close(Statement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * SQL表达式的值绝对类型统一为String类型，代表一个SQL常量
	 * 
	 * @param fieldClassName
	 * @param fieldValue
	 * @return
	 */
	private static String createInsertSqlDataField(
			String fieldClassName, Object fieldValue) {
		// Renders one value as a SQL literal by its JDBC class name. Null becomes null, except a
		// null Timestamp becomes the zero date. Integer and Byte stay bare, String is escaped and
		// quoted, byte[] becomes a hex literal, Boolean stays bare, and other classes (Date, Time,
		// BigDecimal, ...) are escaped and quoted toString().
		String result;
		if (fieldValue == null) {
			if ("java.sql.Timestamp".equals(fieldClassName)) {
				result = "'0000-00-00 00:00:00'";
			} else {
				result = "null";
			}
		} else if ("java.lang.Integer".equals(fieldClassName)
					|| "java.lang.Byte".equals(fieldClassName)) {
			result = fieldValue.toString();
		} else if ("java.lang.String".equals(fieldClassName)) {
			result = "'" + mysqlAddSlashs(fieldValue.toString()) + "'";
		} else if ("java.sql.Timestamp".equals(fieldClassName)) {
			result = "'" + sqlDateFieldSdf.format((Timestamp) fieldValue)
					+ "'";
		} else if (fieldValue instanceof byte[]) {
			// Each byte becomes two lowercase hex digits, so the bytes 10 and -1 give X'0aff'.
			StringBuilder hex = new StringBuilder("X'");
			for (byte b : (byte[]) fieldValue) {
				hex.append(String.format("%02x", b));
			}
			result = hex.append("'").toString();
		} else if (fieldValue instanceof Boolean) {
			JavaUtil.debugPrint("className:" + fieldClassName);
			result = fieldValue.toString();
		} else {
			JavaUtil.debugPrint("className:" + fieldClassName);
			result = "'" + mysqlAddSlashs(fieldValue.toString()) + "'";
		}
		return result;
	}

	/**
	 * 删除注释信息
	 * 
	 * @param sql
	 * @return
	 */
	public static String delCommentInfo(String sql) {
		// Each pass cuts at most one column comment (COMMENT '...') and one table comment
		// (COMMENT='...'), from the keyword through the next single quote, and the loop repeats
		// while either cut happened. For example "`a` int COMMENT 'x'," becomes "`a` int ,". A
		// first-form comment with no closing quote stays in place.
		boolean bFind = false;
		int pos;
		do {
			pos = sql.indexOf("COMMENT '");
			if (pos >= 0) {
				int cp = sql.indexOf('\'', pos + "COMMENT '".length());
				if (cp >= 0) {
					JavaUtil.debugPrint(pos + " " + cp);
					bFind = true;
					sql = sql.substring(0, pos) + sql.substring(cp + 1);
				} else {
					bFind = false;
				}
			} else {
				bFind = false;
			}

			pos = sql.indexOf("COMMENT='");
			if (pos >= 0) {
				int cp = sql.indexOf('\'', pos + "COMMENT='".length());
				if (cp >= 0) {
					JavaUtil.debugPrint(pos + " " + cp);
					bFind = true;
					sql = sql.substring(0, pos) + sql.substring(cp + 1);
				}
			}
		} while (bFind);
		return sql;
	}

	/**
	 * 删除数据库中所有表.
	 * 
	 * @param dataSource
	 * @return
	 * @throws SQLException
	 */
	public static int dropAllTables(DataSource dataSource) throws SQLException {
		// The table list is fetched through JdbcTemplate first. The drops then run on one separate
		// connection, because the two SET statements are session settings that must precede the
		// drops in that same session. With foreign key checks off, tables can be dropped in any
		// order. A failing drop throws after the statement and connection are closed.
		JdbcTemplate jst = new JdbcTemplate(dataSource);
		SqlRowSet srs = jst.queryForRowSet("show tables;");
		int tableCount = 0;
		Connection conn = dataSource.getConnection();
		Statement pss = null;
		try {
			pss = conn.createStatement();

			pss.execute("SET FOREIGN_KEY_CHECKS=0;");
			pss.execute("SET SQL_MODE='NO_AUTO_VALUE_ON_ZERO';");
			while (srs.next()) {
				pss.execute("drop table `" + srs.getString(1) + "`");
				tableCount++;
			}
		} finally {
			DBUtil.close(pss);
			DBUtil.close(conn);
		}
		return tableCount;
	}

	/**
	 * 执行单行SQL，一个ddl语句，一个DML语句等
	 * 
	 * @param dataSource
	 * @param sql
	 */
	public static void exeSql(DataSource dataSource, String sql) {
		// Runs one complete statement through a fresh JdbcTemplate; Spring turns any SQLException
		// into its unchecked DataAccessException.
		new JdbcTemplate(dataSource).execute(sql);
	}

	public static void exeSqlFile(DataSource dataSource,
			String sqlFilePath) throws IOException,SQLException {
		// An idx of 0 runs every statement in the file.
		exeSqlFile(dataSource, sqlFilePath, 0);
	}

    /**
     * 按行执行sql文件
     *
     * @param sqlFilePath
     */
    public static void exeSqlFile(DataSource dataSource,
            String sqlFilePath, int idx) throws IOException,SQLException {
        // Statements are numbered from 1 in file order, and those numbered idx or lower are
        // assembled but not run, so idx 120 starts execution at statement 121. All statements
        // share one Statement and connection, so SET commands at the top of a script stay in
        // effect for the rest.
        JdbcTemplate jst = new JdbcTemplate(dataSource);
        FileLineReader file = new FileLineReader(sqlFilePath,"UTF-8");
        String line;
        int sqlCount = 0;
        StringBuilder sql = new StringBuilder();
		Connection conn = dataSource.getConnection();
		Statement pss = null;
        try {
        	pss = conn.createStatement();
            while ((line = file.ReadLine()) != null) {
                // Only lines starting with "--" in the first column count as comments. Lines are
                // joined with a line break until one contains ';', so "select a" followed by "from
                // t;" stays "select a\nfrom t;".
                if (line.startsWith("--")) {
                    continue;
                }
                // A statement ends on the first line containing ';', and that whole line is sent
                // with it, including any text after the ';'. Lines after the last ';' are never
                // executed.
                if (line.indexOf(';') >= 0) {
                    sql.append(line);
                    String leftSql = sql.toString();
                    sqlCount++;
                    // Every 500th statement is echoed, but only once numbering has passed idx.
                    if (sqlCount % 500 == 0) {
                    	if (sqlCount>idx) {
                            JavaUtil.debugPrint("\r\n"+sqlCount + ":" + leftSql);
                        }
                    }
                    if (sqlCount>idx) {
                    	// A failing statement is printed with its number and execution continues
                    	// with the next one.
                    	try {
                            pss.execute(leftSql);
                        } catch (Exception e) {
                            System.err.println(sqlCount + ":" + leftSql + " failed: " + e);
                        }
                    }
                    // The buffer is cleared whether the statement ran, was skipped or failed.
                    sql.setLength(0);
                } else {
                    sql.append(line).append('\n');
                }
            }
       } finally {
    	    DBUtil.close(pss);
       	    DBUtil.close(conn);		
       }
    }
	
	/**
	 * 导出
	 * 
	 * @param dataSource
	 * @param exportPathDir
	 * @throws IOException
	 */
	public static String exportDB(DataSource dataSource,
			String exportPathDir) throws IOException {
		// Writes create_db.sql (DDL) and db_data.sql (INSERTs) in UTF-8. Header lines start with
		// "--", so exeSqlFile skips them; the session settings let the tables be recreated and
		// filled in any order, zero keys included.
		String create_db_sql_path = exportPathDir + "/create_db.sql";
		String db_data_path = exportPathDir + "/db_data.sql";
		FileOutputStream fos_create_db_sql = new FileOutputStream(
				create_db_sql_path);
		OutputStreamWriter os_create_db_sql = new OutputStreamWriter(
				fos_create_db_sql, "UTF-8");
		FileOutputStream fos_db_data = new FileOutputStream(db_data_path);
		OutputStreamWriter os_db_data = new OutputStreamWriter(fos_db_data,
				"UTF-8");
		os_db_data.write("-- --db data script by utf8 encoding\r\n");
		os_db_data.write("SET FOREIGN_KEY_CHECKS=0;\r\n");
		os_db_data.write("SET SQL_MODE=\"NO_AUTO_VALUE_ON_ZERO\";\r\n");
		os_create_db_sql.write("-- --create db script by utf8 encoding\r\n");
		os_create_db_sql.write("SET FOREIGN_KEY_CHECKS=0;\r\n");
		os_create_db_sql.write("SET SQL_MODE=\"NO_AUTO_VALUE_ON_ZERO\";\r\n");

		// Only the table count ends up in the returned text.
		StringBuffer statBuff = new StringBuffer();
		JdbcTemplate jst = new JdbcTemplate(dataSource);
		SqlRowSet tables = jst.queryForRowSet("show tables;");
		int tableCount = 0;
		while (tables.next()) {
			String table_name = tables.getString(1);
			String sql = "SHOW CREATE TABLE `" + tables.getString(1) + "`;";
			JavaUtil.debugPrint(sql);
			SqlRowSet trs = jst.queryForRowSet(sql);
			// SHOW CREATE TABLE returns one row whose second column holds the CREATE statement.
			trs.next();
			String createTableSql = trs.getString(2);
			System.out.println(createTableSql);
			os_create_db_sql.write(delCommentInfo(createTableSql));
			// The CREATE text has no terminator; the ';' added here is what lets exeSqlFile split
			// the script into statements.
			os_create_db_sql.write(";\r\n");

			// Rows go to the shared data writer table by table, in the same order as the DDL.
			exportDBTableData(dataSource, os_db_data, table_name);

			tableCount++;
		}
		statBuff.append("tableCount:" + tableCount + "\r\n");
		// Closing each writer flushes its buffered text before the file stream beneath it is
		// closed.
		os_create_db_sql.close();
		fos_create_db_sql.close();
		os_db_data.close();
		fos_db_data.close();
		return statBuff.toString();
	}

	public static void exportDBTableData(DataSource dataSource,
			OutputStreamWriter os_db_data, String table_name)
			throws IOException {
		JdbcTemplate jst = new JdbcTemplate(dataSource);
		// The row count decides whether anything is written and, together with the key type, how
		// the table is paged. An empty table adds nothing to the script.
		int dataCount = jst.queryForInt("select count(*) from `" + table_name
				+ "`;");
		JavaUtil.debugPrint("data count:" + dataCount);
		if (dataCount != 0) {
			// This one-row query is read only for its metadata: column names and the Java class
			// name JDBC maps each column to.
			SqlRowSet trs = jst.queryForRowSet("select * from `" + table_name
					+ "` limit 1;");
			int attrCount = trs.getMetaData().getColumnCount();
			HashMap<String, String> javaTypeByName = new HashMap<String, String>();
			HashMap<Integer, String> javaTypeByIndex = new HashMap<Integer, String>();
			for (int i = 1; i <= attrCount; i++) {
				String field_name = trs.getMetaData().getColumnName(i);
				String javaType = trs.getMetaData().getColumnClassName(i);
				javaTypeByIndex.put(i, javaType);
				javaTypeByName.put(field_name, javaType);
			}

			String priField = null;
			// desc lists one row per column, and the first row with Key PRI is taken, so with a
			// composite key only its first column is considered.
			SqlRowSet trs2 = jst.queryForRowSet("desc  `" + table_name + "`;");
			trs2.getMetaData().getColumnCount();
			while (trs2.next()) {
				if ("PRI".equalsIgnoreCase(trs2.getString("Key"))) {
					priField = trs2.getString("Field");
					break;
				}
			}

			// 10 means no primary key, 1 an Integer key and 0 any other key. The next test narrows
			// this to 1 only for an Integer key on more than 200000 rows, so 150000 rows with an
			// Integer key still use offset paging.
			int create_insert_type = 10;
			if (priField != null) {
				String pri_java_type = javaTypeByName.get(priField);
				JavaUtil.debugPrint("keyJavaType:" + pri_java_type);
				if ("java.lang.Integer".equals(pri_java_type)) {
					create_insert_type = 1;
				} else {
					create_insert_type = 0;
				}
			}
			// large tables with an integer primary key are paged by id range
			if ((dataCount > 200000) & create_insert_type == 1) {
				create_insert_type = 1;
			} else {
				create_insert_type = 0;
			}

			if (create_insert_type == 1) {
				// Ranges are [i, i+100000) for i from 0 up to the largest key. A maximum of 250000
				// gives three queries covering 0 to 299999, and keys below 0 fall in no range.
				int maxKey = jst.queryForInt("select max(`" + priField
						+ "`) from `" + table_name + "`");
				int step = 100000;
				int totalCount = 0;
				for (int i = 0; i <= maxKey; i = i + step) {
					String sql = "select * from `" + table_name + "` where `"
							+ priField + "`>=" + i + " and `" + priField + "`<"
							+ (i + step);
					JavaUtil.debugPrint(sql);
					SqlRowSet rs = jst.queryForRowSet(sql);
					int curRowCount = 0;
					while (rs.next()) {
						curRowCount++;
						os_db_data.write(srsToInsertSql(table_name, rs));
					}
					totalCount += curRowCount;
					JavaUtil.debugPrint("pri id type->totalCount:" + totalCount);
				}
			} else {
				int step = 100000;
				int totalCount = 0;
				// Pages in the order of all columns, so no row is skipped or read twice.
				StringBuilder orderBy = new StringBuilder("1");
				for (int c = 2; c <= attrCount; c++) {
					orderBy.append(",").append(c);
				}
				for (int i = 0;; i = i + step) {
					String sql = "select * from `" + table_name + "` order by " + orderBy
							+ " limit " + i + "," + step;
					JavaUtil.debugPrint(sql);
					SqlRowSet rs = jst.queryForRowSet(sql);
					int curRowCount = 0;
					while (rs.next()) {
						curRowCount++;
						os_db_data.write(srsToInsertSql(table_name, rs));
					}
					// With the loop's increment, the next offset becomes the previous one plus the
					// rows actually read. A page of 100000 from offset 0 moves the offset to
					// 100000, and the first empty page ends the loop.
					i = i - step + curRowCount;
					totalCount += curRowCount;
					if (curRowCount == 0) {
						break;
					}
					JavaUtil.debugPrint("limit type->totalCount:" + totalCount);
				}
			}
		}
	}

	/**
	 * format a value as a CSV field: commas become full-width commas, line breaks are removed.
	 * @param value
	 * @return
	 */
	public static String formatCSV(String value) {
		if (value == null) {
			value = "";
		}
		// Fields are not quoted, so commas are swapped for the full-width comma and line breaks
		// are dropped, which keeps one row per line and a fixed field count.
		value = value.replaceAll(",", "\uff0c");
		value = value.replaceAll("\n", "");
		value = value.replaceAll("\r", "");
		return value;
	}

	static String formatCSV(ResultSet rs) throws SQLException {
		// Formats only the row the ResultSet is currently on and does not advance it, which
		// matches the positioned rows MysqlHugeRowQuery returns; the line ends with "\n".
		int attrCount = rs.getMetaData().getColumnCount();
		StringBuffer str = new StringBuffer();

		for (int i = 1; i <= attrCount; i++) {
			if (i > 1) {
				str.append(",");
			}
			str.append(formatCSV(rs.getString(i)));
		}
		str.append("\n");
		return str.toString();
	}

	public static Date getDateTime(ResultSet rs, String columnName)
			throws SQLException {
		// Expects a non-NULL column, since getTimestamp returns null for SQL NULL.
		Timestamp ts = rs.getTimestamp(columnName);
		return new Date(ts.getTime());
	}

	public static ArrayList getTableColNames(Connection conn, String table_name)
			throws SQLException {
		ArrayList columns = new ArrayList();
		String DatabaseProductName = conn.getMetaData()
				.getDatabaseProductName();
		// For Oracle, column names come from the metadata of a one-row query. Other databases ask
		// DatabaseMetaData.getColumns for every column of the table in the connection's catalog,
		// with an empty schema pattern.
		if (DatabaseProductName.equals("Oracle")) {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("select * from " + table_name
					+ " where rownum < 2");
			try {
				int numberOfColumns = rs.getMetaData().getColumnCount();
				for (int i = 1; i <= numberOfColumns; i++) {
					columns.add(rs.getMetaData().getColumnName(i));
				}
			} finally {
				close(rs);
				close(stmt);
			}
		} else {
			ResultSet rs = conn.getMetaData().getColumns(conn.getCatalog(), "", table_name, "%");
			try {
				while (rs.next()) {
					columns.add(rs.getString("column_name"));
				}
			} finally {
				close(rs);
			}
		}
		return columns;
	}
	
	/**
	 * IDLIST,to String like( 1,3,4,5 ).
	 * @param list
	 * @return
	 */
	public static String idInStrPack(List list) {
		// Joins the elements with commas and no spaces or parentheses, so [1, 3, 4] becomes
		// "1,3,4"; an empty list gives an empty string.
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				result.append(",");
			}
			result.append(list.get(i));
		}
		return result.toString();
	}

   /**
    * 
    * @param dataSource
    * @param sql
    * @param params
    * @return
    * @throws SQLException
    */
	public static int insertAndGetId(DataSource dataSource, String sql,
			Object[] params) throws SQLException {
		Connection conn = dataSource.getConnection();
		PreparedStatement pss = conn.prepareStatement(sql);
		try {
			// The params are bound in order to placeholders 1 to n.
			for (int i = 1; i <= params.length; i++) {
				pss.setObject(i, params[i - 1]);
			}
			// The id is read on the same connection because MySQL keeps LAST_INSERT_ID() per
			// connection.
			pss.executeUpdate();
			ResultSet rs = pss.executeQuery("SELECT LAST_INSERT_ID()");
			rs.next();
			int id = rs.getInt(1);
			rs.close();
			return id;
		} finally {
			// The nested finally closes the connection even if closing the statement throws.
			try {
				pss.close();
			} finally {
				conn.close();
			}
		}
	}

	/**
	 * Puts a backslash before single quotes, double quotes and backslashes, and turns CR and LF
	 * into the two-character sequences \r and \n. So it's becomes it\'s, and every value fits on
	 * one line, which exeSqlFile's line-based splitting relies on.
	 */
	public static String mysqlAddSlashs(String str) {
		StringBuilder buff = new StringBuilder();
		int len = str.length();
		for (int i = 0; i < len; i++) {
			char ch = str.charAt(i);
			if (ch == '\r') {
				buff.append("\\r");
				continue;
			} else if (ch == '\n') {
				buff.append("\\n");
				continue;
			}
			if (ch == '\'' || ch == '\"' || ch == '\\')
				buff.append("\\");
			buff.append(ch);
		}
		return buff.toString();
	}

	public static void setDateTime(PreparedStatement pss, int i, Date date)
			throws SQLException {
		// Keeps millisecond precision; date must be non-null.
		pss.setTimestamp(i, new Timestamp(date.getTime()));
	}

	public static void setDefDBEnCoding(String encoding) {
		DEFAULT_DBENCODING = encoding;
	}

	private static String srsToInsertSql(String table_name,
			SqlRowSet rs) {
		// Column names and values are built side by side so their positions match. The result is a
		// single line such as insert into `t` (`id`,`name`) values(1,'a'); ending in CRLF.
		int attrCount = rs.getMetaData().getColumnCount();
		StringBuilder s1 = new StringBuilder();
		StringBuilder s2 = new StringBuilder();
		s1.append("insert into `");
		s1.append(table_name);
		s1.append("` (");
		for (int j = 1; j <= attrCount; j++) {
			String fieldName = rs.getMetaData().getColumnName(j);
			String javaClassName = rs.getMetaData().getColumnClassName(j);

			Object value = rs.getObject(j);
			if (j > 1) {
				s1.append(",");
				s2.append(",");
			}
			s1.append("`" + fieldName + "`");
			s2.append(createInsertSqlDataField(javaClassName, value));
		}
		s1.append(") values(" + s2.toString() + ");\r\n");
		return s1.toString();
	}

	public static String statDB(DataSource dataSource) {
		// Writes one line per table as name, tab and row count, then a tableCount line; each table
		// costs one count(*) query.
		StringBuffer statBuff = new StringBuffer();
		JdbcTemplate jst = new JdbcTemplate(dataSource);
		SqlRowSet tables = jst.queryForRowSet("show tables;");
		int tableCount = 0;
		while (tables.next()) {
			int dataCount = jst.queryForInt("select count(*) from `"
					+ tables.getString(1) + "`;");
			statBuff.append(tables.getString(1) + "\t" + dataCount + "\r\n");
			tableCount++;
		}
		statBuff.append("tableCount:" + tableCount + "\r\n");
		return statBuff.toString();
	}

}
