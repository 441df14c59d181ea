/*
 * A mutable holder for the single SMTP configuration row read by EmailSettingDao. Every value,
 * including the port and both flags, is kept as text, so callers must convert them before use.
 */
package com.ys.myacs.dao.bean;

/**
 * SMTP配置，starttls和useSsl取值为"yes"/"no"
 */
public class EmailSetting {

    private String smtpHost;
    /**
     * The port is stored as text. The test writes the dynamic SMTPS port of its mail server into
     * this field.
     */
    private String smtpPort;
    private String smtpEmail;
    /**
     * This password pairs with smtpEmail as the login account. The test also expects smtpEmail to
     * appear as the From address.
     */
    private String smtpPsw;
    /**
     * The test pairs 'no' here with useSsl 'yes' so that it can reach an SMTPS server.
     */
    private String starttls;
    private String useSsl;

    public String getSmtpHost() {
        return smtpHost;
    }

    public void setSmtpHost(String smtpHost) {
        this.smtpHost = smtpHost;
    }

    public String getSmtpPort() {
        return smtpPort;
    }

    public void setSmtpPort(String smtpPort) {
        this.smtpPort = smtpPort;
    }

    public String getSmtpEmail() {
        return smtpEmail;
    }

    public void setSmtpEmail(String smtpEmail) {
        this.smtpEmail = smtpEmail;
    }

    public String getSmtpPsw() {
        return smtpPsw;
    }

    public void setSmtpPsw(String smtpPsw) {
        this.smtpPsw = smtpPsw;
    }

    public String getStarttls() {
        return starttls;
    }

    public void setStarttls(String starttls) {
        this.starttls = starttls;
    }

    public String getUseSsl() {
        return useSsl;
    }

    public void setUseSsl(String useSsl) {
        this.useSsl = useSsl;
    }
}
