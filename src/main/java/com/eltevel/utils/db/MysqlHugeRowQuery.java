/*
 * Streams a large MySQL query one row per queryNext call, reading it in pages through appended
 * LIMIT offset,count clauses on one reused Statement. Each non-null return is positioned on the
 * next row and must not be advanced by the caller. Null means the query is exhausted. closeAll
 * closes the result set and statement but not the connection.
 */
package com.eltevel.utils.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class MysqlHugeRowQuery {
	int cur_line = 0;
	ResultSet rs = null;
	Connection con = null;
	Statement stmt=null;
	String sql;
	int each_rowcount;

	public MysqlHugeRowQuery(String sql,int each_rowcount,Connection con) {
		this.sql = sql;
		this.each_rowcount = each_rowcount;
		this.con = con;
	}

	public MysqlHugeRowQuery(String sql,Connection con) {
		this.sql = sql;
		this.each_rowcount = 5000;
		this.con = con;
	}	
	
	public void closeAll() throws SQLException {
		DBUtil.close(rs);
		DBUtil.close(stmt);
	}

	public int getCurLine(){return cur_line;}
	
	public ResultSet queryNext() throws SQLException {
		 if (rs!=null) {
			 if (rs.next()==false) {
				 rs=null;
			 }
		 }
		if (rs == null) {
			// cur_line counts the rows already returned, so with the default 5000 the second page
			// is "limit 5000,5000"; the sql must not end in its own LIMIT.
			String pageSql = sql + " limit " + cur_line + "," + each_rowcount;
			System.out.println(pageSql);
			if (stmt==null) {
				stmt = con.createStatement();
				stmt.setFetchSize(50000);
			}
			rs = stmt.executeQuery(pageSql);
			if (rs.next()==false) {
				rs.close();rs=null;
			}
		}
		if (rs==null) {return rs;} //没有结果集
		cur_line++;
		return rs;
	}
}
