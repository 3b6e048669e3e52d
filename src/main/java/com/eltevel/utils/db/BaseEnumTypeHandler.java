/*
 * iBATIS type handler that stores EnumIntType values in integer columns. Every read path fetches
 * an int and passes it to the subclass's valueOf(int), and setParameter writes toInt(), so
 * subclasses only supply the int-to-value mapping.
 */
package com.eltevel.utils.db;

import com.ibatis.sqlmap.engine.type.BaseTypeHandler;
import com.eltevel.utils.bean.GenericsUtils;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class BaseEnumTypeHandler<E extends EnumIntType<E>> extends BaseTypeHandler {
	
	private static final Logger log = Logger.getLogger(BaseEnumTypeHandler.class);
	
	@SuppressWarnings("unchecked")
	private Class<? extends EnumIntType<?>> cls = (Class<? extends EnumIntType<?>>) GenericsUtils.getSuperClassGenricType(getClass());

	@Override
	public Object getResult(CallableStatement statement, int index) throws SQLException {
		int value = statement.getInt(index);
		// getInt returns 0 for SQL NULL, so wasNull is checked to return null instead of
		// valueOf(0); the other two getResult overloads do the same.
		if (statement.wasNull()) {
			return null;
		}
		return valueOf(value);
	}
	

	@Override
	public Object getResult(ResultSet rs, int index) throws SQLException {
		int value = rs.getInt(index);
		if (rs.wasNull()) {
			return null;
		}
		return valueOf(value);
	}

	@Override
	public Object getResult(ResultSet rs, String columnName) throws SQLException {
		int value = rs.getInt(columnName);
		if (rs.wasNull()) {
			return null;
		}
		return valueOf(value);
	}

	public abstract E valueOf(int value);
	
	public Object valueOf(String str) {
		// Null or empty text gives null; any other text must parse as an int, or Integer.parseInt
		// throws NumberFormatException.
		if (StringUtils.isEmpty(str)) {
			return null;
		}
		return valueOf(Integer.parseInt(str));
	}

	@Override
	public void setParameter(PreparedStatement statement, int index, Object value, String jdbcType) throws SQLException {
		// Expects a non-null EnumIntType; the jdbcType argument is not consulted.
		statement.setInt(index, ((EnumIntType<?>) value).toInt());
	}


}
