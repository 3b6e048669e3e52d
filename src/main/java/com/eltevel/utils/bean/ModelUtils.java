package com.eltevel.utils.bean;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Bean properties through their getters and setters.
 */
public class ModelUtils {

	public static void setIdValue(Object entity, Integer id) {
		setProperty(entity, "id", id);
	}

	public static <T> T newInstance(Class<T> cls) {
		try {
			return cls.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot create " + cls.getName(), e);
		}
	}

	/**
	 * @throws NoSuchMethodException when the property has no getter
	 */
	public static Object getProperty(Object bean, String name) throws NoSuchMethodException {
		try {
			return PropertyUtils.getProperty(bean, name);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		} catch (InvocationTargetException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * A property without a setter is left as it is.
	 */
	public static void setProperty(Object bean, String name, Object value) {
		if (!PropertyUtils.isWriteable(bean, name)) {
			return;
		}
		try {
			PropertyUtils.setProperty(bean, name, value);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
}
