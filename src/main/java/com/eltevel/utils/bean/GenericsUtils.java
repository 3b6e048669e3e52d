package com.eltevel.utils.bean;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class GenericsUtils {

	/**
	 * The first type argument of the class's generic superclass, e.g. X for a class extending
	 * Base&lt;X&gt;; Object.class when the superclass has no class as type argument.
	 */
	@SuppressWarnings("rawtypes")
	public static Class getSuperClassGenricType(Class clazz) {
		Type type = clazz.getGenericSuperclass();
		if (type instanceof ParameterizedType) {
			Type[] args = ((ParameterizedType) type).getActualTypeArguments();
			if (args.length > 0 && args[0] instanceof Class) {
				return (Class) args[0];
			}
		}
		return Object.class;
	}
}
