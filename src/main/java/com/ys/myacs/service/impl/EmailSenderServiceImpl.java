/*
 * Sends one HTML alarm email per call. The SMTP settings are read from the database on every call,
 * so changed settings take effect on the next email. A new JavaMailSenderImpl is built from them,
 * the content is placed into the outer template at ${content}, and the logo is attached inline
 * before sending. Failures are logged and swallowed, so callers never see them.
 */
package com.ys.myacs.service.impl;

import com.ys.myacs.dao.EmailSettingDao;
import com.ys.myacs.dao.bean.EmailSetting;
import com.ys.myacs.service.EmailSenderService;

import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;

@Service
public class EmailSenderServiceImpl implements EmailSenderService {

    private final Logger LOG = LoggerFactory.getLogger(EmailSenderServiceImpl.class);

    @Autowired
    private EmailSettingDao emailSettingDao;

    /**
     * 发送邮件,支持html邮件,带logo
     *
     * @param to      收件邮箱
     * @param subject 主题
     * @param content 内容
     */
    @Override
    public void sendMimeEmail(String fromAlias, String to, String subject, String content, String template, String logo) {

        // 读取配置
        EmailSetting emailSetting = emailSettingDao.queryEmailSetting();
        // Without stored settings the call returns quietly and nothing is sent.
        if (emailSetting == null) {
            // 查询不到配置则不发送邮件
            LOG.warn("cannot read email settings, do not send email");
            return;
        }

        // 配置属性
        Properties mailProperties = new Properties();
        mailProperties.put("mail.transport.protocol", "smtp");
        mailProperties.put("mail.smtp.host", emailSetting.getSmtpHost());
        mailProperties.put("mail.smtp.port", emailSetting.getSmtpPort());
        mailProperties.put("mail.smtp.auth", true);
        mailProperties.put("mail.smtp.socketFactory.port", emailSetting.getSmtpPort());
        // Matches yes in any case; any other value, null included, leaves the option off, since
        // equalsIgnoreCase is called on the literal.
        if ("yes".equalsIgnoreCase(emailSetting.getUseSsl())) {
            mailProperties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        }
        mailProperties.put("mail.smtp.starttls.enable", "yes".equalsIgnoreCase(emailSetting.getStarttls()));
        mailProperties.put("mail.smtp.ssl.enable", "yes".equalsIgnoreCase(emailSetting.getUseSsl()));
        // Values are milliseconds, so one stuck SMTP step holds the calling thread for at most
        // about 10 s to connect or 20 s per read.
        mailProperties.put("mail.smtp.connectiontimeout", 10000);
        mailProperties.put("mail.smtp.timeout", 20000);
        // An alias Alarm and sender account S give the From value Alarm<S>.
        String from = String.format("%s<%s>", fromAlias, emailSetting.getSmtpEmail());

        // 发件人信息
        JavaMailSenderImpl mailSender = new JavaMailSenderImpl();
        mailSender.setJavaMailProperties(mailProperties);
        mailSender.setUsername(emailSetting.getSmtpEmail());
        mailSender.setPassword(emailSetting.getSmtpPsw());
        mailSender.setDefaultEncoding("utf-8");

        MimeMessage mailMessage = mailSender.createMimeMessage();
        try {
            // Multipart mode is required, since addInline throws on a non-multipart message.
            MimeMessageHelper messageHelper = new MimeMessageHelper(mailMessage, true, "utf-8");
            messageHelper.setTo(to);
            messageHelper.setFrom(from);
            messageHelper.setSubject(subject);
            // The template is the outer HTML body and the alarm text is substituted at ${content}.
            // The inline image is registered under content id logo, which the body must reference
            // for it to show.
            messageHelper.setText(template.replace("${content}", content), true);
            FileSystemResource img = new FileSystemResource(logo);
            messageHelper.addInline("logo", img);
            mailSender.send(mailMessage);
            LOG.info("send email success. from: {} to: {} content: {}", from, to, content);
        } catch (Exception e) {
            LOG.error("send email failed. error: {} \nfrom: {} to: {} content: {}", e.getMessage(), from, to, content);
        }
    }
}
