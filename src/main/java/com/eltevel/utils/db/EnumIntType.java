/*
 * Types stored as int columns; BaseEnumTypeHandler writes toInt() to statements.
 */
package com.eltevel.utils.db;

public interface EnumIntType<E extends EnumIntType<E>> {
	int toInt();
	E getNull();
}
