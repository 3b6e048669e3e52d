/*
 * Generic iBATIS DAO base: each CRUD method passes its argument to the injected
 * SqlMapClientTemplate under a statement id made of the concrete subclass's simple name and the
 * calling method's name. The mapping file must define matching ids, and null arguments are
 * rejected by Spring's Assert with IllegalArgumentException.
 */
package com.eltevel.utils.db;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.eltevel.utils.bean.BaseModel;
import com.eltevel.utils.bean.ModelUtils;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.springframework.orm.ibatis.SqlMapClientTemplate;
import org.springframework.util.Assert;

public abstract class BaseDAO<E extends BaseModel<?>> {
	@Resource
	protected SqlMapClient sqlMapClient;
	
	@Resource
	protected SqlMapClientTemplate sqlMapClientTemplate;
	
	protected final Logger log = Logger.getLogger(getClass());
	
	public Integer deleteById(Integer id) {
		Assert.notNull(id);
		return sqlMapClientTemplate.delete(sql(), id);
	}
	
	public Integer insertReturnId(E entity) {
		Assert.notNull(entity);
		Integer id = (Integer) sqlMapClientTemplate.insert(sql(), entity);
		// The key returned by the insert statement is written back into the entity as well as
		// returned.
		ModelUtils.setIdValue(entity, id);
		return id;
	}
	
	@SuppressWarnings("unchecked")
	public E queryById(Integer id) {
		Assert.notNull(id);
		return (E) sqlMapClientTemplate.queryForObject(sql(), id);
	}

	/**
	 * Statement id built from the DAO class name and the calling method name.
	 */
	protected String sql() {
		// Frame 1 is the direct caller, so queryById on a subclass ItemDAO yields
		// "ItemDAO.queryById"; calling sql() through a helper method would name the helper
		// instead.
		String methodName = new Throwable().getStackTrace()[1].getMethodName();
		return getClass().getSimpleName() + "." + methodName;
	}
	
	public Integer updateById(E entity) {
		Assert.notNull(entity);
		return sqlMapClientTemplate.update(sql(), entity);
	}
	
}
