/*
 * Batches alarm emails through a Redis list. Producers push EmailMessage objects serialized as
 * JSON; the consumer takes up to fifty at a time, groups them by recipient user id and sends one
 * combined email per user. init must run before consumeEmailQueue, because sendArrangedEmails
 * reads the templates map it fills. The English and Chinese bundles are loaded once at startup.
 */
package com.ys.myacs.service.impl;

import com.alibaba.fastjson.JSON;
import com.ys.myacs.consumer.EmailTemplate;
import com.ys.myacs.dao.UserDao;
import com.ys.myacs.dao.bean.EmailNotify;
import com.ys.myacs.queue.bean.EmailMessage;
import com.ys.myacs.service.EmailSenderService;
import com.ys.myacs.service.EmailService;
import com.ys.myacs.util.RedisListUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EmailServiceImpl implements EmailService {

    private final Logger LOG = LoggerFactory.getLogger(EmailServiceImpl.class);

    private static final String EMAIL_QUEUE = "email";
    /**
     * One blocking read plus 49 non-blocking reads caps a batch at 50 messages.
     */
    private static final int EMAIL_READ_COUNT = 49;

    @Autowired
    private EmailSenderService emailSenderService;
    @Autowired
    private RedisListUtil listUtil;
    @Autowired
    private UserDao userDao;

    /**
     * Keyed by the language code stored for the user; zh-CN is served by the cn bundle.
     */
    private Map<String, EmailTemplate> templates;

    @PostConstruct
    public void init(){
        templates = new HashMap<>();
        templates.put("en", EmailTemplate.getInstance("en"));
        templates.put("zh-CN", EmailTemplate.getInstance("cn"));
    }

    /**
     * 将msg转换成json字符串，再push到消息队列中
     */
    @Override
    public void pushMsg2EmailQueue(List<EmailMessage> msg) {
        // The whole list goes to Redis in a single putMsg call.
        List<String> jsonStrList = new ArrayList<>();
        // 将实体类转换成json字符串
        for (EmailMessage m : msg) {
            jsonStrList.add(JSON.toJSONString(m));
        }
        // 将json字符串转换成String[]
        String[] jsonStrArray = jsonStrList.toArray(new String[0]);
        LOG.info("push message to email queue: {}", jsonStrList);

        // 将string[]类型放入redis
        listUtil.putMsg(EMAIL_QUEUE, jsonStrArray);
    }

    /**
     * 从队列中读取消息，进行分类解析和发送，整个过程阻塞式直到有新消息为止
     */
    @Override
    public void consumeEmailQueue(){
        // 阻塞读一条
        String email = listUtil.blockingGetMsg(0, EMAIL_QUEUE);
        List<String> emails = new ArrayList<>();
        // 将这一条消息放进list
        emails.add(email);

        // 非阻塞读EMAIL_READ_COUNT条, 并且非阻塞获取
        String eMsg;
        // The loop always makes 49 attempts and skips nulls, so an empty queue leaves a batch of
        // just the first message.
        for(int i = 0; i< EMAIL_READ_COUNT; i++){
            eMsg = listUtil.getMsg(EMAIL_QUEUE);
            if(eMsg != null) {
                emails.add(eMsg);
            }
        }

        // 将mail队列中的邮件按照用户整理&发送
        Map<String, List<EmailMessage>> arrangedEmails = arrangeEmails(emails);
        // Grouping first means a user with several alarms in one batch receives one email, not
        // several.
        sendArrangedEmails(arrangedEmails);
    }


    /**
     * 真正的发邮件
     * @param arrangedEmails key:用户id, value:邮件list
     */
    private void sendArrangedEmails(Map<String, List<EmailMessage>> arrangedEmails){
        // Iteration order follows the HashMap, not queue order, so users are served in no fixed
        // order.
        for(Map.Entry<String, List<EmailMessage>> emailEntry: arrangedEmails.entrySet()){
            //查询用户对应的邮件获取语言&email
            EmailNotify emailNotify = userDao.queryEmailLanguage(emailEntry.getKey());
            List<EmailMessage> messages = emailEntry.getValue();

            // Any language not in the map, such as fr, falls back to English.
            EmailTemplate template = templates.get(emailNotify.getLanguage());
            if(template == null){
                template = templates.get("en");
            }
            // 组装邮件的内容
            StringBuilder contentBuilder = new StringBuilder();
            // Alarms keep their read order, each followed by a break, e.g. A<br/>B<br/> for two.
            for (EmailMessage msg: messages){
                contentBuilder.append(template.parse(msg));
                contentBuilder.append("<br/>");
            }

            // 发邮件
            if(emailNotify.getNotifyEmail() != null){
                // Users without a notify address are skipped, and no pause follows for them.
                emailSenderService.sendMimeEmail(template.getFromAlias(), emailNotify.getNotifyEmail(), template.getSubject(), contentBuilder.toString(), template.getEmailBody(), template.getEmailLogo());

                // The 300 ms pause after each sent email spaces out SMTP sends.
                try {
                    // 每发一封邮件休眠300ms
                    TimeUnit.MILLISECONDS.sleep(300);
                } catch (InterruptedException e) {
                    LOG.error("occur during sleep after send email",e);
                    // The interrupt flag is restored for the caller. Because the flag is set
                    // again, the next sleep in this loop throws at once, so later emails in the
                    // batch go out without a pause.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }


    /**
     * 用户id为key的map存储，其中value为这个用户收到的邮件列表
     */
    public Map<String, List<EmailMessage>> arrangeEmails(List<String> messages){
        // Values are appended in input order, so each user's list keeps queue order.
        Map<String, List<EmailMessage>> userEmailPool = new HashMap<>();

        for(String msg: messages){
            // 把string转换成email类并取出用户id
            try {
                // A message that fails to parse is logged and skipped, and the rest of the batch
                // is still grouped.
                EmailMessage emailMessage = JSON.parseObject(msg, EmailMessage.class);
                if(!userEmailPool.containsKey(emailMessage.getYsId())){
                    // 如果这个用户还未出现在Map中，则先进行初始化
                    List<EmailMessage> eMessages = new ArrayList<>();
                    eMessages.add(emailMessage);
                    userEmailPool.put(emailMessage.getYsId(), eMessages);
                }
                else{
                    userEmailPool.get(emailMessage.getYsId()).add(emailMessage);
                }
            } catch (Exception e) {
                LOG.error("arrange email failed. ", e);
            }
        }
        return userEmailPool;
    }
}
