/*
 * Sends a separate email to each recipient in a comma-separated list, using the SMTP host and
 * credentials from a properties file. The arguments are the config path, the recipients, the
 * subject and the body, plus an optional attachment location and name.
 */
package com.tortatix.sendemail;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.mail.internet.MimeUtility;

import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.MultiPartEmail;

/**
 * 发送邮件类
 */
public class SendEmail {

    public static void main(String[] args) throws EmailException, MalformedURLException, UnsupportedEncodingException {
    	System.out.println("user config:"+args[0]+" !!");
    	Properties p = new Properties();
    	try (FileInputStream in = new FileInputStream(args[0])) {
    		// If loading fails, the error is printed and thrown.
    		p.load(in);
    	} catch (IOException e) {
    		System.out.println("load config error!!");
    		e.printStackTrace();
    		throw new EmailException(e);
    	}
    	String[] sendUser=args[1].split(",");
    	for (int i=0;i<sendUser.length;i++) {
       // 创建邮件附件
    	MultiPartEmail email = new MultiPartEmail();
    	email.setCharset("UTF-8");
    		EmailAttachment attachment = new EmailAttachment();
    		if(args.length>4){
    			if(args[4].toLowerCase().matches(".*https?://.*")){
    				attachment.setURL(new URL(args[4]));
    			} else {
    				attachment.setPath(args[4]);
    			}
    			attachment.setDisposition(EmailAttachment.ATTACHMENT);
    			// When a fifth argument is given, a sixth must follow as the attachment name.
    			attachment.setName(MimeUtility.encodeText(args[5]));
    			email.attach(attachment);
    		}
    	email.setHostName(p.getProperty("service"));
    	email.setAuthentication(p.getProperty("userName"), p.getProperty("pwd"));
        // 收件人列表
    	email.addTo(sendUser[i], sendUser[i].substring(0,sendUser[i].indexOf("@")));
        // 邮件作者
        email.setFrom(p.getProperty("userEmail"), p.getProperty("userName"));
        // 邮件主题
        email.setSubject(args[2]);
        // 邮件内容
        email.setMsg(args[3]);
        // 发送邮件
        email.send();
        // Reached only if send did not throw; an exception stops all remaining recipients.
        System.out.println("send email to"+sendUser[i].substring(0,sendUser[i].indexOf("@"))+"succeed !!");
    	}
    }
}
