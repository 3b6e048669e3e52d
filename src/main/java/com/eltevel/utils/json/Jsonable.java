package com.eltevel.utils.json;

import java.util.Map;

/**
 * 可转换为JSON的对象
 */
public interface Jsonable {

	/**
	 * 转换为属性名称Map，用于转换为JSON格式
	 */
    Map<String,Object> getMap4Json();
}
