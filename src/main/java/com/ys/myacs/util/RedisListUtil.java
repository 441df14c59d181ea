/*
 * Wraps a Redis list as a string queue. For example, putMsg("email", "a", "b") leaves the list as
 * [b, a], so a right pop returns "a" first.
 */
package com.ys.myacs.util;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * redis list 队列，左进右出（先进先出）
 */
@Component
public class RedisListUtil {

    /**
     * The length of each blocking slice when the timeout is 0. It must stay below the client
     * command timeout noted on blockingGetMsg.
     */
    private static final int WAIT_SECONDS = 30;

    @Autowired
    private StringRedisTemplate redisTemplate;

    /**
     * Values go in argument order, so a later argument is also popped later.
     */
    public void putMsg(String key, String... values) {
        redisTemplate.opsForList().leftPushAll(key, values);
    }

    /**
     * 非阻塞读一条，队列为空时返回null
     */
    public String getMsg(String key) {
        return redisTemplate.opsForList().rightPop(key);
    }

    /**
     * 阻塞读一条，timeout(秒)为0时一直等待：
     * 客户端命令超时(默认60秒)会打断更长的阻塞读，所以分段阻塞读直到有消息为止
     */
    public String blockingGetMsg(int timeout, String key) {
        String msg;
        do {
            // With timeout 0, each pass waits 30 seconds and a null result repeats the loop. With
            // timeout 5, a single 5-second wait may return null.
            msg = redisTemplate.opsForList().rightPop(key, timeout == 0 ? WAIT_SECONDS : timeout, TimeUnit.SECONDS);
        } while (msg == null && timeout == 0);
        return msg;
    }
}
