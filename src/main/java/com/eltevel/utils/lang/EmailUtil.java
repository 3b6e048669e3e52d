/*
 * Sends one mail over SMTP through javax.mail in a single static call, then logs it. Every setting
 * except the per-call SMTP host comes from the system properties.
 */
package com.eltevel.utils.lang;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * 通过SMTP发送邮件
 */
public class EmailUtil {

	private static final Logger logger = Logger.getLogger(EmailUtil.class);

	private EmailUtil() {
	}

	/**
	 * 发送一封邮件。其余的javax.mail设置（如端口mail.smtp.port，默认25）取自系统属性
	 * 
	 * @param to 收件人，多个用逗号隔开
	 * @param cc 抄送，可为空
	 * @param from 发件人
	 * @param subject 主题
	 * @param body 正文
	 * @param mailType 调用方给邮件的标记，记入日志
	 * @param mailService SMTP服务器
	 * @param html 正文是否为HTML
	 */
	public static void sendEmail(String to, String cc, String from, String subject, String body, String mailType,
			String mailService, boolean html) throws MessagingException {
		// The system properties become defaults of a new object, so setting the host here leaves
		// them unchanged for other callers.
		Properties props = new Properties(System.getProperties());
		props.setProperty("mail.smtp.host", mailService);
		MimeMessage message = new MimeMessage(Session.getInstance(props));
		message.setFrom(new InternetAddress(from));
		// InternetAddress.parse splits the comma-separated list; a malformed address throws
		// AddressException, a MessagingException, before anything is sent.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		if (cc != null && cc.length() > 0) {
			message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
		}
		message.setSubject(subject, "UTF-8");
		// The third argument picks the text subtype, html or plain, and the body is encoded as
		// UTF-8.
		message.setText(body, "UTF-8", html ? "html" : "plain");
		message.setSentDate(new Date());
		Transport.send(message);
		// Runs only after Transport.send returns, so a failed send propagates as
		// MessagingException without this log line.
		logger.info("mail " + mailType + " sent to " + to + " via " + mailService);
	}
}
