/*
 * Integration tests that run the Spring context against a MariaDB test schema, Redis database 1
 * and an in-process GreenMail SMTPS server, then check which mails arrive. Each test starts from
 * an empty "email" list and freshly inserted SMTP settings and users. The queue tests push entries
 * through EmailService or through raw RedisListUtil values and call consumeEmailQueue once. The
 * sender and template tests call EmailSenderService and EmailTemplate directly.
 */
package com.ys.myacs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.ys.myacs.consumer.EmailTemplate;
import com.ys.myacs.queue.bean.EmailMessage;
import com.ys.myacs.service.EmailSenderService;
import com.ys.myacs.service.EmailService;
import com.ys.myacs.util.RedisListUtil;

import java.util.Arrays;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A separate schema and Redis index keep the deletes in setUp away from other data.
 * createDatabaseIfNotExist lets the MariaDB driver create the schema.
 */
@SpringBootTest(properties = {"spring.datasource.url=jdbc:mariadb://localhost:3306/myacs_test?createDatabaseIfNotExist=true",
        "spring.redis.database=1"})
class EmailJobsTest {

    // The dynamic port avoids clashes with other servers. The account's address and password match
    // what setUp stores, so the sender's login succeeds.
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTPS.dynamicPort())
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("alarm@localhost", "alarm@localhost", "secret"));

    @Autowired
    private EmailService emailService;
    @Autowired
    private EmailSenderService emailSenderService;
    @Autowired
    private RedisListUtil listUtil;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private StringRedisTemplate redisTemplate;

    @BeforeEach
    void setUp() {
        // Clears leftover queue entries, because entries left by an earlier run would produce
        // extra mails.
        redisTemplate.delete("email");
        jdbcTemplate.update("DELETE FROM email_setting");
        // The port is read from GreenMail at run time because it changes between runs.
        jdbcTemplate.update("INSERT INTO email_setting (smtp_host, smtp_port, smtp_email, smtp_psw, starttls, use_ssl) "
                + "VALUES ('127.0.0.1', ?, 'alarm@localhost', 'secret', 'no', 'yes')", greenMail.getSmtps().getPort());
        jdbcTemplate.update("DELETE FROM user");
        // Covers English, Chinese, the unsupported 'fr' (expected to fall back to English), and
        // u4, whose NULL address must be skipped.
        jdbcTemplate.update("INSERT INTO user (ys_id, language, notify_email) VALUES ('u1', 'en', 'alice@localhost'), "
                + "('u2', 'zh-CN', 'bob@localhost'), ('u3', 'fr', 'carol@localhost'), ('u4', 'en', NULL)");
    }

    // The device name is derived from ysId, so u1 gives gw-u1, and the expected html texts rely on
    // this.
    private static EmailMessage message(String ysId, String alarmType, String operator, String msgDetail) {
        EmailMessage message = new EmailMessage();
        message.setYsId(ysId);
        message.setAlarmType(alarmType);
        message.setDeviceName("gw-" + ysId);
        message.setOperatorName(operator);
        message.setOperatorIp("10.0.0.5");
        message.setMsgDetail(msgDetail);
        return message;
    }

    /** The html part of a received mail, after checking that the logo is inline beside it. */
    private static String html(MimeMessage mail) throws Exception {
        // Expects a multipart mail whose first part is a related multipart, with the html part
        // first and the inline logo second.
        MimeMultipart related = (MimeMultipart) ((MimeMultipart) mail.getContent()).getBodyPart(0).getContent();
        // The Content-ID <logo> is what the html's cid:logo reference resolves to.
        assertEquals("<logo>", ((MimeBodyPart) related.getBodyPart(1)).getContentID());
        return (String) related.getBodyPart(0).getContent();
    }

    @Test
    void queuedMessagesAreMailedOncePerUserInTheUsersLanguage() throws Exception {
        // Three messages for two users. The expected html for u1 lists both of its alarms in the
        // order they were pushed, each line ending in <br/>.
        emailService.pushMsg2EmailQueue(Arrays.asList(message("u1", "device_offline", null, "{\"time\":\"10:00\"}"),
                message("u2", "device_offline", null, "{\"time\":\"11:00\"}"),
                message("u1", "config_change", "alice", "{}")));
        // A single call is expected to drain all three entries and send the mails before it
        // returns.
        emailService.consumeEmailQueue();

        // Receiving two mails rather than three shows that alarms are merged per user.
        assertEquals(2, greenMail.getReceivedMessages().length);
        MimeMessage english = greenMail.getReceivedMessagesForDomain("alice@localhost")[0];
        assertEquals("Alarm notification", english.getSubject());
        assertEquals("<html><body><img src=\"cid:logo\"/><p>Device gw-u1 went offline at 10:00.<br/>"
                + "alice (10.0.0.5) changed the configuration of device gw-u1.<br/></p></body></html>", html(english));
        MimeMessage chinese = greenMail.getReceivedMessagesForDomain("bob@localhost")[0];
        // The 'zh-CN' language code selects the Chinese subject and body.
        assertEquals("告警通知", chinese.getSubject());
        assertEquals("<html><body><img src=\"cid:logo\"/><p>设备 gw-u2 于 11:00 离线。<br/></p></body></html>", html(chinese));
    }

    @Test
    void sendsAnHtmlMailWithTheStoredSettings() throws Exception {
        // The arguments are the sender name, recipient, subject, the text that replaces ${content}
        // in the html, and the English template's logo.
        emailSenderService.sendMimeEmail("Alarms", "alice@localhost", "Subject", "text", "<p>${content}</p>",
                EmailTemplate.getInstance("en").getEmailLogo());

        MimeMessage mail = greenMail.getReceivedMessages()[0];
        // The From address combines the sender name with the smtp_email stored in the settings.
        assertEquals(new InternetAddress("Alarms <alarm@localhost>"), mail.getFrom()[0]);
        assertEquals("Subject", mail.getSubject());
        assertEquals("<p>text</p>", html(mail));
    }

    @Test
    void sendsNothingWithoutStoredSettings() {
        // Without a settings row, the send call must return without throwing and send nothing.
        jdbcTemplate.update("DELETE FROM email_setting");
        emailSenderService.sendMimeEmail("Alarms", "alice@localhost", "Subject", "text", "<p>${content}</p>",
                EmailTemplate.getInstance("en").getEmailLogo());

        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    void rendersTheAlarmTextWithTheLocalizedAdminName() {
        EmailMessage message = message("u2", "config_change", "#admin", "{}");

        // Here 'cn' selects the Chinese template, and '#admin' becomes the localized administrator
        // name.
        assertEquals("系统管理员 (10.0.0.5) 修改了设备 gw-u2 的配置。", EmailTemplate.getInstance("cn").parse(message));
    }

    @Test
    void skipsEntriesThatAreNotJsonAndUsersWithoutAddressAndFallsBackToEnglish() throws Exception {
        // Raw strings bypass pushMsg2EmailQueue. The entries are one non-JSON value, u4 with no
        // address, and u3 with language 'fr'.
        listUtil.putMsg("email", "not json", JSON.toJSONString(message("u4", "device_offline", null, "{\"time\":\"12:00\"}")),
                JSON.toJSONString(message("u3", "device_offline", null, "{\"time\":\"13:00\"}")));
        emailService.consumeEmailQueue();

        MimeMessage[] mails = greenMail.getReceivedMessages();
        // Only u3's mail arrives, so the bad entry and u4 are skipped without stopping the rest of
        // the batch.
        assertEquals(1, mails.length);
        assertEquals("carol@localhost", mails[0].getAllRecipients()[0].toString());
        // 'fr' has no template of its own, so the English text is expected.
        assertEquals("<html><body><img src=\"cid:logo\"/><p>Device gw-u3 went offline at 13:00.<br/></p></body></html>",
                html(mails[0]));
    }
}
