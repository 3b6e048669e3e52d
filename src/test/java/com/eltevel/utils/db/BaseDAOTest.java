/*
 * Creates a database with a per-run name and one table, and points i9.dao.url at it. It then
 * builds the Spring context from dao-context.xml and takes a CouponDAO bean from it. The tests run
 * insert, query, update and delete through BaseDAO. They check that the enum status column is
 * stored as its int code and that a null status stays null instead of turning into the code-0
 * constant. The context is closed before the database is dropped.
 */
package com.eltevel.utils.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.eltevel.utils.bean.BaseModel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/** S8: a DAO, its sqlmap and an int-coded enum column, wired by Spring 3.2 (dao-context.xml). */
public class BaseDAOTest {

	/**
	 * toInt gives the stored column value. getNull returns NONE, whose code 0 is the case kept
	 * apart from SQL NULL.
	 */
	public enum CouponStatus implements EnumIntType<CouponStatus> {
		NONE(0), NEW(1), USED(2);
		private final int code;

		CouponStatus(int code) {
			this.code = code;
		}

		public int toInt() {
			return code;
		}

		public CouponStatus getNull() {
			return NONE;
		}
	}

	public static class CouponStatusHandler extends BaseEnumTypeHandler<CouponStatus> {
		/**
		 * Maps a stored int back by a linear search over the constants, and gives null for a code
		 * no constant has.
		 */
		public CouponStatus valueOf(int value) {
			for (CouponStatus s : CouponStatus.values()) {
				if (s.toInt() == value) {
					return s;
				}
			}
			return null;
		}
	}

	/**
	 * Its id comes from BaseModel, through getId.
	 */
	public static class Coupon extends BaseModel<Coupon> {
		private static final long serialVersionUID = 1L;
		private String name;
		private CouponStatus status;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public CouponStatus getStatus() {
			return status;
		}

		public void setStatus(CouponStatus status) {
			this.status = status;
		}
	}

	/**
	 * All of its operations come from BaseDAO. The context must hold a bean of this type for
	 * getBean(CouponDAO.class).
	 */
	public static class CouponDAO extends BaseDAO<Coupon> {
	}

	/**
	 * The base-36 nanoTime suffix makes each run's database name unique. It holds only letters,
	 * digits and underscores, so it can be concatenated into SQL.
	 */
	static final String DB = "i9_dao_" + Long.toString(System.nanoTime(), 36);
	static ClassPathXmlApplicationContext context;

	@BeforeClass
	public static void start() {
		// Runs through the test database, because the new database does not exist yet.
		new JdbcTemplate(DBUtilTest.dataSource("test")).execute("CREATE DATABASE " + DB);
		new JdbcTemplate(DBUtilTest.dataSource(DB)).execute(
				"CREATE TABLE i9_coupon (id int NOT NULL AUTO_INCREMENT PRIMARY KEY, name varchar(40), status int)");
		// Must be set before the context below is built, since the context connects to this URL.
		System.setProperty("i9.dao.url", "jdbc:mysql://127.0.0.1:3306/" + DB);
		context = new ClassPathXmlApplicationContext("com/eltevel/utils/db/dao-context.xml");
	}

	@AfterClass
	public static void stop() {
		context.close();
		new JdbcTemplate(DBUtilTest.dataSource("test")).execute("DROP DATABASE IF EXISTS " + DB);
	}

	static Coupon coupon(String name, CouponStatus status) {
		Coupon c = new Coupon();
		c.setName(name);
		c.setStatus(status);
		return c;
	}

	@Test
	public void insertQueryUpdateDelete() {
		CouponDAO dao = context.getBean(CouponDAO.class);
		Coupon c = coupon("first", CouponStatus.NEW);
		// Returns the generated key and also sets it on the model, as the next assertion shows.
		Integer id = dao.insertReturnId(c);
		assertEquals(id, c.getId());
		Coupon got = dao.queryById(id);
		assertEquals("first", got.getName());
		assertEquals(CouponStatus.NEW, got.getStatus());

		got.setName("second");
		got.setStatus(CouponStatus.USED);
		// Update and delete return the affected row count, 1 here.
		assertEquals(Integer.valueOf(1), dao.updateById(got));
		assertEquals(CouponStatus.USED, dao.queryById(id).getStatus());
		// Read with plain JDBC: 2 is USED's code, so the column holds the int code rather than the
		// name.
		assertEquals(2, new JdbcTemplate(DBUtilTest.dataSource(DB)).queryForInt("select status from i9_coupon where id=?", id));

		assertEquals(Integer.valueOf(1), dao.deleteById(id));
		assertNull(dao.queryById(id));
	}

	@Test
	public void nullAndZeroCodesStayApart() {
		CouponDAO dao = context.getBean(CouponDAO.class);
		// A null status is stored as NULL and read back as null, not as NONE.
		assertNull(dao.queryById(dao.insertReturnId(coupon("none", null))).getStatus());
		// NONE is stored as 0 and read back as NONE, unlike the NULL above.
		assertEquals(CouponStatus.NONE, dao.queryById(dao.insertReturnId(coupon("zero", CouponStatus.NONE))).getStatus());
	}
}
