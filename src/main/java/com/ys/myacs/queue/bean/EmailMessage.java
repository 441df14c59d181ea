/*
 * One alarm carried through the email queue as a JSON string. The test serializes these messages
 * with fastjson and can push them as raw list values.
 */
package com.ys.myacs.queue.bean;

/**
 * 邮件队列中的告警消息，msgDetail为json字符串，存放模板中其余${...}占位符的值
 */
public class EmailMessage {

    /**
     * Matches user.ys_id. The test expects messages that share a ysId to be merged into a single
     * mail to that user.
     */
    private String ysId;
    /**
     * Chooses which template line renders the alarm. The test uses device_offline and
     * config_change.
     */
    private String alarmType;
    private String deviceName;
    /**
     * Null for alarms that have no operator. The value '#admin' renders as a localized
     * administrator name instead of the literal text.
     */
    private String operatorName;
    private String operatorIp;
    /**
     * For example, {"time":"10:00"} makes the English line read "went offline at 10:00".
     */
    private String msgDetail;

    public String getYsId() {
        return ysId;
    }

    public void setYsId(String ysId) {
        this.ysId = ysId;
    }

    public String getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(String alarmType) {
        this.alarmType = alarmType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public String getOperatorIp() {
        return operatorIp;
    }

    public void setOperatorIp(String operatorIp) {
        this.operatorIp = operatorIp;
    }

    public String getMsgDetail() {
        return msgDetail;
    }

    public void setMsgDetail(String msgDetail) {
        this.msgDetail = msgDetail;
    }
}
