/*
 * Builds pooled JDBC DataSources from Properties, reading every setting under a caller-given
 * prefix, and finds an application's home directory from an environment variable. It also
 * redirects System.out and System.err into a file rotated by day. The two static stream fields are
 * shared: initSystemOutFile sets them and destroySystemOutFile closes them, so the latter only
 * does work after the former.
 */
package com.eltevel.utils.lang;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;

public class AppGlobalUtil  {


	

    private static PrintStream outPrintStream;

    private static FileOutputStream outFos;
    
    static Logger logger = Logger.getLogger(AppGlobalUtil.class);

    
	/**
	 * Reads prefix+".driver", ".jdbc.url", ".jdbc.username", ".jdbc.password",
	 * ".jdbc.initialPoolSize", ".jdbc.maxPoolSize" and ".jdbc.checkoutTimeout"; any missing key
	 * throws NullPointerException and a non-numeric size throws NumberFormatException. Max idle
	 * reuses the maxPoolSize value.
	 */
	public static DataSource createApacheDBSource(Properties conf,
			String prefix) throws PropertyVetoException
	{
		BasicDataSource ds = new BasicDataSource();
		ds.setDriverClassName(getPropString(conf, prefix + ".driver"));

		ds.setUrl(getPropString(conf, prefix + ".jdbc.url"));
		ds.setUsername(getPropString(conf, prefix + ".jdbc.username"));
		ds.setPassword(getPropString(conf, prefix + ".jdbc.password"));
		ds.setInitialSize(Integer.parseInt(getPropString(conf, prefix
				+ ".jdbc.initialPoolSize")));
		
		ds.setMaxActive(Integer.parseInt(getPropString(conf, prefix
				+ ".jdbc.maxPoolSize")));
		
		ds.setMaxIdle(Integer.parseInt(getPropString(conf, prefix
				+ ".jdbc.maxPoolSize")));
		ds
				.setMaxWait(Integer.parseInt(getPropString(conf, prefix
						+ ".jdbc.checkoutTimeout")));

		return ds;
	}

	/**
	 * Unlike the DBCP variant, this also reads minPoolSize, acquireIncrement and maxIdleTime, and
	 * it borrows one connection as a check. If the check fails it logs and returns null instead of
	 * throwing, so callers must test for null.
	 */
	public static ComboPooledDataSource createDBSource(Properties conf,
			String prefix) throws PropertyVetoException
	{
		ComboPooledDataSource cpds = new ComboPooledDataSource();
		cpds.setDriverClass(getPropString(conf, prefix + ".driver"));

		cpds.setJdbcUrl(getPropString(conf, prefix + ".jdbc.url"));
		cpds.setUser(getPropString(conf, prefix + ".jdbc.username"));
		cpds.setPassword(getPropString(conf, prefix + ".jdbc.password"));
		cpds.setInitialPoolSize(Integer.parseInt(getPropString(conf, prefix
				+ ".jdbc.initialPoolSize")));
		cpds.setMinPoolSize(Integer
				.parseInt(getPropString(conf, prefix + ".jdbc.minPoolSize")));
		cpds.setMaxPoolSize(Integer
				.parseInt(getPropString(conf, prefix + ".jdbc.maxPoolSize")));
		cpds.setAcquireIncrement(Integer.parseInt(getPropString(conf, prefix
				+ ".jdbc.acquireIncrement")));
		cpds.setMaxIdleTime(Integer.parseInt(getPropString(conf, prefix
				+ ".jdbc.maxIdleTime")));
		cpds.setCheckoutTimeout(Integer.parseInt(getPropString(conf, prefix
				+ ".jdbc.checkoutTimeout")));

		
		logger.info("start test dataSource (" + prefix + ")");


		Connection con = null;

		try
		{
			// Borrowing a connection here makes a bad URL, driver or credentials show up at
			// start-up; close hands it back.
			con = cpds.getConnection();
			
			logger.info("con("+prefix +"):"+con);
			con.close();
		} catch (Exception ex)
		{
			logger.error("datasource error " + prefix,  ex);
			return null;
		}

		logger.info("complete test dataSource -->" + prefix );

		return cpds;
	}
    /**
     * Errors from closing are logged, not rethrown, despite the throws clause.
     */
    public static void destroySystemOutFile() throws IOException 
    {
        try {
			if (outPrintStream!=null)
			{
				outPrintStream.close();
			}
			if (outPrintStream!=null)
			{
				outFos.close();
			}

		} catch (IOException e) {
			logger.error("outPs.close", e);
		}
	}
	/**
	 * Example: appHome "shop" with SHOP_HOME unset loads "/home/shop/conf/jdbc.properties", and
	 * datasource is the key prefix inside it. The result can be null when the test connection
	 * fails.
	 */
	public static DataSource fastGetDataSource(String appHome,
			String datasource) throws IOException, PropertyVetoException
	{
		String file = getAppHome(appHome) + "/conf/jdbc.properties";
		JavaUtil.debugPrint("load " + file);
		Properties conf = PropertyUtil.loadFromFile(file);
		JavaUtil.debugPrint(conf);

		return createDBSource(conf, datasource);
	}

	/**
	 * Example: "shop" checks SHOP_HOME; an unset or empty value falls back to "/home/shop".
	 */
	public static String getAppHome(String baseName)
	{
        String key = baseName.toUpperCase() + "_HOME";
        JavaUtil.debugPrint("check env " + key);
        String path = System.getenv(key);
        if (path != null && path.length() > 0)
        {
        	return path;

        } else
        {
            return "/home/"+ baseName.toLowerCase();
        }
	}

	public static DataSource getDataSource(String file, String datasource) throws IOException,
			PropertyVetoException  {

		JavaUtil.debugPrint("load " + file);
		Properties conf = PropertyUtil.loadFromFile(file);
		JavaUtil.debugPrint(conf);

		return createDBSource(conf, datasource);
	}

	/**
	 * Values are trimmed, so trailing spaces in the properties file do not reach drivers or number
	 * parsing.
	 */
	public static String getPropString(Properties conf, String key)
	{
		String retVal = conf.getProperty(key);

		if (retVal == null)
		{
			throw new NullPointerException(key + " is null");
		}

		return retVal.trim();
	}

	/**
	 * When the file already exists and was last modified on an earlier day, it is renamed to
	 * errfile + "." + that day in yyyy-MM-dd form before a new one is opened. A same-day file is
	 * appended to. Both process-wide streams are then replaced.
	 */
	public static void initSystemOutFile(String errfile) throws IOException
	{
		
        SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd");
		String today = df.format(new Date());
        File f = new File(errfile);
        if(f.exists()){
            long lm = f.lastModified();
            Date d = new Date();
            d.setTime(lm);
            
            String lastFilename = df.format(d);
            
            if(today.equals(lastFilename)==false)
            {
            	f.renameTo(new File(errfile+"."+lastFilename));
            }
        }
        outFos= new FileOutputStream(errfile,true);
		outPrintStream = new PrintStream(outFos);
        JavaUtil.debugPrint("Global:set System out begin"+errfile);
        // The streams are swapped before the closing message is printed, so that message lands in
        // the file.
        System.setErr(outPrintStream);
        System.setOut(outPrintStream);
        System.out.println("Global:set System out end");
	}
	
}
