/*
 * Boots a Spring Boot application that exposes a MyBatis-Plus mapper for items and inserts one
 * item per command-line argument. It then prints the first page of two items and the total row
 * count. The tests also use this class as their application context.
 */
package io.github.fenlera.fly.mybaitsplus.starter.example;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.Version;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.time.LocalDateTime;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ExampleApplication {

    /**
     * Callers never set id here; it is filled in by the insert, as the tests read it back. The
     * version field is used for optimistic locking, createTime is filled on insert, and updateTime
     * is filled on insert and update.
     */
    public static class Item {
        public Long id;
        public String name;
        @Version
        public Integer version;
        @TableField(fill = FieldFill.INSERT)
        public LocalDateTime createTime;
        @TableField(fill = FieldFill.INSERT_UPDATE)
        public LocalDateTime updateTime;
    }

    @Mapper
    public interface ItemMapper extends BaseMapper<Item> {
    }

    public static void main(String[] args) {
        ItemMapper itemMapper = SpringApplication.run(ExampleApplication.class).getBean(ItemMapper.class);
        for (String name : args) {
            Item item = new Item();
            item.name = name;
            itemMapper.insert(item);
        }
        // Page 1 with size 2 and a null wrapper, so no condition applies: with three arguments,
        // the page holds 2 records and its total is 3.
        Page<Item> page = itemMapper.selectPage(new Page<>(1, 2), null);
        page.getRecords().forEach(item -> System.out.println(item.id + " " + item.name + " " + item.createTime));
        System.out.println("total " + page.getTotal());
    }
}
