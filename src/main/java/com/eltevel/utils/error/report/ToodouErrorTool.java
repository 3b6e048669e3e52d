/*
 * Formats error and timeout reports into single "||"-separated lines and passes them, through
 * reflection, to a separately loaded ReportFileTool class. The static initializer first resolves
 * that class, then records the local host's IP address. To resolve it, the initializer prefers the
 * thread's context class loader, or that loader's parent when it is a web application loader, and
 * falls back to this class's own loader. Both public report methods go through report, which
 * builds the line, turns line breaks into spaces, caps its length and calls writeln.
 */
package com.eltevel.utils.error.report;

import com.eltevel.utils.lang.DateUtil;

import java.net.InetAddress;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * 错误监控工具类
 */
public class ToodouErrorTool {

	// BUFF大小
	private static final int BUFF_SIZE = 1024;

	// 日期格式
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	// 没有超时时间的错误通知
	private static final String REPORT_LEVEL = "error";

	// 有超时时间的错误通知
	private static final String REPORT_TIMEOUT_LEVEL = "warn";

	// 分隔符
	private static final String SEPERATOR = "||";

	// 没有超时参数填入默认值
	private static final int TIMEOUT_DEFAULT = -1;

	// 本地IP地址
	private static String hostName = null;

	// 错误操作类
	private static Class<?> fileTool = null;
	static {
		// 类的加载器
		initErrorReportClass();
		// 初始化本地IP地址
		initHostName();
	}
	
	/**
	 * 修改报错文件日志;
	 * 
	 * @param newFileName
	 */
	public static void changeReportFile(String newFileName) throws Exception{
		// Passes the Class object as the receiver, so the call succeeds only if ReportFileTool
		// declares a public static changeReportFile(String). Any failure reaches the caller,
		// including a NullPointerException when loading failed and fileTool is null.
		fileTool.getMethod("changeReportFile", String.class).invoke(fileTool, newFileName);   	
	}

	/**
	 * 初始化错误操作类ReportFileTool
	 */
	private static void initErrorReportClass() {
		ClassLoader loader = null;
		try {
			// 获取当前类加载器
			loader = Thread.currentThread().getContextClassLoader();
			
			// 如果为 webapp或者tomcat 类加载器, 获取上级
			if (loader != null && loader.toString().toLowerCase().indexOf("WebappClassLoader".toLowerCase()) != -1) {
				loader = loader.getParent();
			}
			
			// 类加载器
			if(loader == null){
				// The context loader can be null, so the loader that loaded this class is used
				// instead.
				loader = ToodouErrorTool.class.getClassLoader();
			}
			
			System.out.println("ErrorReport: use->" + loader.toString());
			// 加载错误操作类ReportFileTool
			fileTool =
					Class.forName("com.eltevel.utils.error.report.ReportFileTool", true, loader);
		}
		catch (Exception e) {
			// Only a missing class triggers a second attempt with this class's own loader. Any
			// other failure is just printed, and fileTool stays null.
			if (e instanceof ClassNotFoundException) {
				System.out.println("ErrorReport: fail to use->" + loader.toString());
				
				System.out.println("ErrorReport: try->");
				try {
					loader = ToodouErrorTool.class.getClassLoader();
					System.out.println(loader.toString());
					fileTool = Class.forName("com.eltevel.utils.error.report.ReportFileTool", true, loader);
					System.out.println("ErrorReport: class loader loaded sucess!");
				}
				catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			else {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 初始化本地IP地址
	 */
	private static void initHostName() {
		try {
			InetAddress addr = InetAddress.getLocalHost();
			// If the lookup fails, hostName stays null and report writes "null" in the host field.
			hostName = addr.getHostAddress();
		}
		catch (Exception e) {
			// ignore
		}
	}

	/**
	 * 编写错误日志
	 * 
	 * @param level 错误级别
	 * @param type 错误类型
	 * @param reportAddr 错误URL
	 * @param timeout 超时时间
	 * @param ex 异常
	 * @param detail 错误细节
	 */
	private static void report(String level, String type, String reportAddr, int timeout, Throwable ex,
			String... detail) {

		// 获取时间
		String time = DateUtil.dateToString(new Date(), DATE_FORMAT);

		// 编写日志详细信息
		StringBuilder sb = new StringBuilder();
		// Field order: time||host||level||type||address||timeout||details joined by
		// commas||exception text or NULL.
		sb.append(time);
		sb.append(SEPERATOR);
		sb.append(hostName);
		sb.append(SEPERATOR);
		sb.append(level);
		sb.append(SEPERATOR);
		sb.append(type);
		sb.append(SEPERATOR);
		sb.append(reportAddr);
		sb.append(SEPERATOR);
		sb.append(timeout);
		sb.append(SEPERATOR);
		// StringUtils.join returns null for a null array, which is appended as "null".
		sb.append(StringUtils.join(detail, ','));
		sb.append(SEPERATOR);
		if (ex != null) {
			sb.append(ex.toString());
		}
		else {
			sb.append("NULL");
		}

		// 换行替换为空格, 并截断长度
		StringBuilder sb2 = new StringBuilder();
		for (int i = 0; i < sb.length(); i++) {
			char ac = sb.charAt(i);
			if ((ac == '\n') || (ac == '\r')) {
				ac = ' ';
			}
			sb2.append(ac);
			// The loop stops after index BUFF_SIZE - 2 = 1022, so at most 1023 characters are
			// written.
			if (i >= (BUFF_SIZE - 2)) {
				break;
			}
		}

		try {
			writeln(sb2);
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 没有超时时间的错误通知
	 * 
	 * @param type 错误类型
	 * @param remoteAddr 错误URL
	 * @param ex 异常
	 * @param detail 错误细节
	 */
	public static void reportError(String type, String remoteAddr, Throwable ex, String... detail) {
		// A timeout of -1 marks a report that has no timeout.
		report(REPORT_LEVEL, type, remoteAddr, TIMEOUT_DEFAULT, ex, detail);
	}

	/**
	 * 有超时时间的错误通知
	 * 
	 * @param type 错误类型
	 * @param remoteAddr 错误URL
	 * @param timeout 超时时间
	 * @param detail 错误细节
	 */
	public static void reportExecuteTimeOut(String type, String remoteAddr, int timeout, String... detail) {
		report(REPORT_TIMEOUT_LEVEL, type, remoteAddr, timeout, null, detail);
	}

	/**
	 * 编写日志
	 * 
	 * @param buff 编写内容
	 */
	private static void writeln(CharSequence buff) throws Exception {
		// Like changeReportFile, this needs a public static writeln(CharSequence) on the loaded
		// class.
		fileTool.getMethod("writeln", CharSequence.class).invoke(fileTool, buff);
	}
}
