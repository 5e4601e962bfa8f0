/*
 * Fills timestamp columns on entities that MyBatis-Plus writes: an insert sets createTime and
 * updateTime to one shared instant, and an update sets updateTime to the current time.
 */
package io.github.fenlera.fly.mybaitsplus.starter.handler;

import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;

import java.time.LocalDateTime;

import org.apache.ibatis.reflection.MetaObject;

public class MyMetaObjectHandler implements MetaObjectHandler {

    @Override
    public void insertFill(MetaObject metaObject) {
        // Reading the clock once makes a new row's createTime equal its updateTime.
        LocalDateTime now = LocalDateTime.now();
        this.strictInsertFill(metaObject, "createTime", LocalDateTime.class, now);
        this.strictInsertFill(metaObject, "updateTime", LocalDateTime.class, now);
    }

    @Override
    public void updateFill(MetaObject metaObject) {
        // Overwrites the time that an entity read from the database already holds.
        this.setFieldValByName("updateTime", LocalDateTime.now(), metaObject);
    }
}
