/*
 * A MyBatis mapper that reads the SMTP configuration. Because of LIMIT 1, only one row is used,
 * and the result is null when the table is empty.
 */
package com.ys.myacs.dao;

import com.ys.myacs.dao.bean.EmailSetting;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface EmailSettingDao {
    @Select("SELECT smtp_host, smtp_port, smtp_email, smtp_psw, starttls, use_ssl FROM email_setting LIMIT 1")
    EmailSetting queryEmailSetting();
}
