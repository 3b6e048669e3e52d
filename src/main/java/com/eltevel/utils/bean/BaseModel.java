package com.eltevel.utils.bean;

import com.eltevel.utils.lang.BaseObject;

/**
 * 有id的模型的父类; BaseDAO sets the id of an inserted row through setId.
 */
public abstract class BaseModel<E> extends BaseObject<E> {

	private static final long serialVersionUID = 1L;

	private Integer id;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
}
