/*
 * Base for value objects, with three reflection-driven helpers: a shallow clone via Object.clone,
 * a copy made by reading each property through ModelUtils.getProperty and writing it to a new
 * instance, and a toString listing properties. cloneSimple and toString only look at fields
 * declared on the runtime class, so superclass fields are neither copied nor printed.
 */
package com.eltevel.utils.lang;

import com.eltevel.utils.bean.ModelUtils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * 所有vo类的父类
 * 
 */
public abstract class BaseObject<E> implements Cloneable, Serializable {

	/**
	 * 克隆方法,不支持深度克隆
	 * 
	 */
	@SuppressWarnings("unchecked")
	public E clone() {
		try {
			// Because this class implements Cloneable, the catch only turns the checked exception
			// into an unchecked one; the copy is shallow, so referenced objects are shared.
			return (E) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new java.lang.IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * 简单克隆方法,通过属性的getter/setter复制非静态字段
	 */
	@SuppressWarnings("unchecked")
	public E cloneSimple() {
		Class cls = this.getClass();
		E cloned = (E) ModelUtils.newInstance(cls);
		Field[] fields = this.getClass().getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			if (Modifier.isStatic(fields[i].getModifiers())) {
				continue;
			}
			String name = fields[i].getName();
			if ("serialVersionUID".equals(name)) {
				continue;
			}
			Object value;
			try {
				// A field without a getter is skipped, leaving the new instance's default for it.
				value = ModelUtils.getProperty(this, name);
			} catch (NoSuchMethodException e) {
				continue;
			}
			ModelUtils.setProperty(cloned, name, value);
		}
		return cloned;
	}

	/**
	 * toString方法
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public String toString() {
		ToStringBuilder toStringBuilder = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
		Field[] fields = this.getClass().getDeclaredFields();
		for (Field field : fields) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			String name = field.getName();
			// A field named "log" is left out, along with static fields and serialVersionUID.
			if ("log".equals(name)) {
				continue;
			}
			if ("serialVersionUID".equals(name)) {
				continue;
			}
			Object value;
			try {
				value = ModelUtils.getProperty(this, name);
			} catch (NoSuchMethodException e) {
				continue;
			}
			// 如果为byte[]类型,取出长度
			if (value instanceof byte[]) {
				value = "" + ((byte[]) value).length;
			}
			// 如果是Date
			if (value instanceof java.util.Date) {
				value = DateTimeUtils.date2StrDateTime((java.util.Date) value);
			}
			// 如果是Calendar
			if (value instanceof java.util.Calendar) {
				value = DateTimeUtils
						.calendar2StrDateTime((java.util.Calendar) value);
			}

			toStringBuilder.append(name, value);
		}
		return toStringBuilder.toString();
	}
}
