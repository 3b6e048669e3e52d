/*
 * Wraps every SqlMapClientTemplate method with two pieces of advice. One reports any throwable
 * through ToodouErrorTool.reportError. The other times the call and reports it through
 * reportExecuteTimeOut when it takes at least sqlExeTimeOut milliseconds. Both tag the report with
 * the JDBC URL that getDataSourceUrl finds on the target. The threshold is a static field shared
 * by every instance and can be changed at run time through its setter.
 */
package com.eltevel.utils.error.report;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import javax.sql.DataSource;

import org.apache.commons.lang.time.StopWatch;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy;
import org.springframework.orm.ibatis.SqlMapClientTemplate;
import org.springframework.stereotype.Component;

/**
 * sql语句错误及超时统计
 */
@Aspect
@Component
public class AspectJSqlErrorHandler {
    
    /**
     * A URL is found only in three cases: a c3p0 pool used directly, a c3p0 pool behind a
     * TransactionAwareDataSourceProxy, or a DriverManagerDataSource behind that proxy. Any other
     * target or data source gives "".
     */
    private String getDataSourceUrl(Object target) {
	String dbUrl = "";
	ComboPooledDataSource ds = null;
	if (target instanceof SqlMapClientTemplate) {
	    SqlMapClientTemplate dao = (SqlMapClientTemplate) target;
	    DataSource dataSource = dao.getDataSource();
	    if (dataSource instanceof ComboPooledDataSource) {
		ds = (ComboPooledDataSource) dataSource;
	    } else if (dataSource instanceof TransactionAwareDataSourceProxy) {
		DataSource targetDataSource = ((TransactionAwareDataSourceProxy) dataSource).getTargetDataSource();
		if (targetDataSource instanceof ComboPooledDataSource) {
		    ds = (ComboPooledDataSource) targetDataSource;
		} else if (targetDataSource instanceof DriverManagerDataSource) {
		    DriverManagerDataSource ds2 = (DriverManagerDataSource) targetDataSource;
		    dbUrl = ds2.getUrl();
		}
	    }
	}
	if (ds != null) {
	    dbUrl = ds.getJdbcUrl();
	}
	return dbUrl;
    }

    /**
     * Threshold in milliseconds, compared with StopWatch.getTime(); a call taking exactly this
     * long is reported.
     */
    private static long sqlExeTimeOut = 500;

    public static long getSqlExeTimeOut() {
	return sqlExeTimeOut;
    }

    public static void setSqlExeTimeOut(long sqlExeTimeOut) {
	AspectJSqlErrorHandler.sqlExeTimeOut = sqlExeTimeOut;
    }

    /**
     * Reports every throwable from any SqlMapClientTemplate method. A String first argument is
     * reported as the statement id; a call without one (e.g. a callback) is reported without it.
     */
    @AfterThrowing(pointcut = "execution(* org.springframework.orm.ibatis.SqlMapClientTemplate.*(..))", throwing = "ex")
    public void afterSqlException(JoinPoint jp, Throwable ex) {
	String url = getDataSourceUrl(jp.getTarget());
	String method = jp.getSignature().getName();
	Object[] args = jp.getArgs();
	if (args == null || args.length == 0 || !(args[0] instanceof String)) {
	    ToodouErrorTool.reportError("sql", url, ex, method);
	} else {
	    ToodouErrorTool.reportError("sql", url, ex, method, (String) args[0]);
	}
    }

    @Pointcut("execution(* org.springframework.orm.ibatis.SqlMapClientTemplate.*(..))")
    public void queryPointCut() {
    }

    @Around("queryPointCut()")
    public Object queryTimeout(ProceedingJoinPoint pjp) throws Throwable {
	String method = pjp.getSignature().getName();
	Object[] args = pjp.getArgs();
	if (args.length > 0 && args[0] instanceof String) {
	    // With a String first argument the label takes the form "<methodName>statementId", e.g.
	    // "<queryForList>user.findById".
	    method = "<" + method + ">" + args[0];
	}
	String urlInfo = getDataSourceUrl(pjp.getTarget());
	StopWatch sw = new StopWatch();
	sw.start();
	try {
	    // The report sits in finally, so a slow call is timed and reported even when it throws, in
	    // addition to the after-throwing report.
	    return pjp.proceed(pjp.getArgs());
	} finally {
	    sw.stop();
	    long elapsedTime = sw.getTime();
	    if (elapsedTime >= sqlExeTimeOut) {
		String argsSize;
		// A single Number argument is appended to the count; e.g. one Long 42 gives "1:42".
		if (args.length == 1 && pjp.getArgs()[0] instanceof java.lang.Number) {
		    argsSize = String.valueOf(args.length) + ":" + String.valueOf(pjp.getArgs()[0]);
		} else {
		    argsSize = String.valueOf(args.length);
		}
		// The elapsed time is cast to int for the report.
		ToodouErrorTool.reportExecuteTimeOut("sqltimeout", urlInfo, (int) elapsedTime, "method:" + method, "argsize:" + argsSize);
	    }
	}
    }

}
