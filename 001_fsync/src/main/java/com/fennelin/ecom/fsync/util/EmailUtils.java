/*
 * Sends a fixed-subject plain-text alert through one SMTP server to five hard-coded addresses,
 * using commons-email. Every setting except the body is rebuilt inside the method on each call,
 * and any failure is logged to the normal logger rather than thrown.
 */
package com.fennelin.ecom.fsync.util;

import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.SimpleEmail;
import org.apache.log4j.Logger;

/**
 * 发送简单文本邮件的工具类 （ 封装 commons-email）
 * 
 */
public class EmailUtils {
    private static final Logger LOG = LogUtils.getLoggerForNormal();
    
    /**
     * Callers cannot tell whether delivery worked, because the catch takes every Exception and the
     * method returns normally either way.
     */
    public static void sendSimpleTextMessage(String message){
    	try{
    		Email emailInfo = new SimpleEmail(); 
      	    /**
      	     * HostName:邮件服务器的主机名
      	     * SmtpPort:发件服务器的SMTP端口
      	     * Authenticator:SMTP 认证的用户名和密码
               From:邮件来源地址
               Subject:邮件主题
               Message:邮件内容
               To:邮件目的地址
        	 */
        	emailInfo.setHostName("smtp.mail.example");  
        	// The login below is only sent once STARTTLS has encrypted the connection to a server
        	// whose certificate names this host.
        	emailInfo.setSmtpPort(25);
        	emailInfo.setStartTLSEnabled(true);
        	// Requiring STARTTLS makes the send fail, rather than continue unencrypted, when the
        	// server does not offer it.
        	emailInfo.setStartTLSRequired(true);
        	emailInfo.setSSLCheckServerIdentity(true);
        	emailInfo.setAuthenticator(new DefaultAuthenticator("sender@mail.example", "CHANGE_ME"));
        	emailInfo.setFrom("noreply@mail.example"); 
        	emailInfo.setSubject("Fsync exception");
        	emailInfo.setMsg(message);
        	emailInfo.addTo("sender@mail.example");
        	emailInfo.addTo("recipient1@mail.example");
        	emailInfo.addTo("recipient2@mail.example");
        	emailInfo.addTo("recipient3@mail.example");
        	emailInfo.addTo("recipient4@mail.example");
        	emailInfo.send();
        	
    	}catch(Exception ex){
    		LOG.error("Send Simple Text Message! ", ex);
    	}
    }
}
