/*
 * Starts the Spring application and then uses the main thread as the mail worker, draining the
 * queue through EmailService for as long as the context runs. No other work happens on this thread
 * once startup finishes.
 */
package com.ys.myacs;

import com.ys.myacs.service.EmailService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootApplication
public class Application {

    private final static Logger LOG = LoggerFactory.getLogger(Application.class);

    public static void main(String[] args) {
        ConfigurableApplicationContext context = SpringApplication.run(Application.class, args);
        EmailService emailService = context.getBean(EmailService.class);
        // 从启动到关闭或线程被中断，循环消费邮件队列
        while (context.isRunning() && !Thread.currentThread().isInterrupted()) {
            try {
                emailService.consumeEmailQueue();
            } catch (Exception e) {
                // The exception is logged and swallowed so that one failed pass does not end the
                // loop, and the next iteration tries again.
                LOG.error("consume email queue failed", e);
            }
        }
    }
}
