/*
 * A plain holder for one user's language code and notification address as selected by UserDao.
 * Either value may be null.
 */
package com.ys.myacs.dao.bean;

public class EmailNotify {

    private String language;
    private String notifyEmail;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getNotifyEmail() {
        return notifyEmail;
    }

    public void setNotifyEmail(String notifyEmail) {
        this.notifyEmail = notifyEmail;
    }
}
