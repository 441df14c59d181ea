/*
 * Contract for sending one HTML email with an inline logo.
 */
package com.ys.myacs.service;

public interface EmailSenderService {
    void sendMimeEmail(String fromAlias, String to, String subject, String content, String template, String logo);
}
