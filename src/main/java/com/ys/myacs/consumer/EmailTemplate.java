/*
 * Builds the localized alarm text for one email from a properties bundle loaded off the classpath.
 * getInstance picks the bundle by language, adding an _oem suffix when a flag file exists on disk,
 * and wraps it in an instance. parse then looks up the template keyed by the message's alarm type
 * and fills its placeholders, first the fixed device and operator fields, then every key found in
 * the message's JSON detail. The getters hand out the subject, outer email body, sender alias and
 * logo path, each with a default when the key is absent.
 */
package com.ys.myacs.consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.ys.myacs.queue.bean.EmailMessage;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailTemplate {

    private final static Logger LOG = LoggerFactory.getLogger(EmailTemplate.class);
    private final Properties properties;
    /**
     * Kept once so fastjson can deserialize msgDetail into a HashMap<String, String> with its
     * generic parameters intact, which a plain class literal would lose to erasure.
     */
    private final TypeReference<HashMap<String, String>> hashMapTypeReference;

    public EmailTemplate(Properties properties) {
        this.properties = properties;
        hashMapTypeReference = new TypeReference<HashMap<String, String>>(){};
    }

    /**
     * The message is changed in place when its operator is the admin marker. An alarm type of 3
     * selects key alarm_3, and a missing key yields an empty string whatever the message holds.
     */
    public String parse(EmailMessage message){
        // 系统管理员的名称是固定的"#admin"，需要翻译成本地化名称
        if("#admin".equals(message.getOperatorName())){
            message.setOperatorName(properties.getProperty("system_admin"));
        }
        String alarmType = String.format("alarm_%s", message.getAlarmType());
        String alarmTemplate = properties.getProperty(alarmType, "");
        // Null fields become empty strings so String.replace never receives null.
        alarmTemplate = alarmTemplate.replace("${device_name}", stringNotNull(message.getDeviceName()));
        alarmTemplate = alarmTemplate.replace("${operator}", stringNotNull(message.getOperatorName()));
        alarmTemplate = alarmTemplate.replace("${operator_ip}", stringNotNull(message.getOperatorIp()));
        // 将原始事件描述替换到翻译后的邮件内容中
        Map<String, String> messageValues = JSON.parseObject(message.getMsgDetail(), hashMapTypeReference);
        assert messageValues != null;
        // Each detail key K replaces ${K}; for example, {"port":"2"} turns ${port} into 2.
        // Placeholders with no matching key stay in the text as written.
        for(Map.Entry<String, String> entry: messageValues.entrySet()){
            String target = String.format("${%s}", entry.getKey());
            alarmTemplate = alarmTemplate.replace(target, entry.getValue());
        }
        return alarmTemplate;
    }

    public String getSubject(){
        return properties.getProperty("email_subject", "");
    }

    public String getEmailBody(){
        return properties.getProperty("email_template", "");
    }

    public String getFromAlias(){
        return properties.getProperty("email_sender_alias", "DeviceHub");
    }

    public String getEmailLogo(){
        return properties.getProperty("email_logo_path", "/clouddata/www/cloud_management/public/images/logo_email.png");
    }

    public static EmailTemplate getInstance(String language){
        EmailTemplate template = null;
        Path oemFlagFilePath = Paths.get("/clouddata/www/cloud_management/application/data/oem");
        // With the flag file present, language en becomes en_oem and the resource
        // i18n/alarm_en_oem.properties is read.
        if (Files.exists(oemFlagFilePath)) {
            language = String.format("%s_oem", language);
        }
        String resource =  String.format("i18n/alarm_%s.properties", language);
        Properties properties = new Properties();
        // Read through a UTF-8 reader because Properties.load on a raw stream would assume
        // ISO-8859-1. An IOException is logged and null is returned; a missing resource makes
        // requireNonNull throw NullPointerException, which this catch does not cover.
        try (InputStreamReader reader = new InputStreamReader(Objects.requireNonNull(EmailTemplate.class.getClassLoader().getResourceAsStream(resource)), StandardCharsets.UTF_8)) {
            properties.load(reader);
            template = new EmailTemplate(properties);
        } catch (IOException e) {
            LOG.error("init template source failed. language: {}, error: {}", language, e.getMessage());
        }
        return template;
    }

    private String stringNotNull(String val){
        return val == null ? "" :val;
    }
}
