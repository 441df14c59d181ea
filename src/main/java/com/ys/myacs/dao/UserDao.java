/*
 * A MyBatis mapper that looks up a user's mail language and notification address by ys_id, giving
 * null when no user matches.
 */
package com.ys.myacs.dao;

import com.ys.myacs.dao.bean.EmailNotify;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface UserDao {
    @Select("SELECT language, notify_email FROM user WHERE ys_id = #{ysId}")
    EmailNotify queryEmailLanguage(String ysId);
}
