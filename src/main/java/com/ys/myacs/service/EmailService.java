/*
 * The contract for putting alarm messages on the mail queue and draining that queue into mails.
 */
package com.ys.myacs.service;

import com.ys.myacs.queue.bean.EmailMessage;

import java.util.List;

public interface EmailService {
    void pushMsg2EmailQueue(List<EmailMessage> msg);

    void consumeEmailQueue();
}
