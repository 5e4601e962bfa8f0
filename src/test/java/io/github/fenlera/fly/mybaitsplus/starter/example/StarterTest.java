/*
 * Integration tests check what the starter sets up: tenant filtering, ignored tables with
 * full-table writes blocked, pagination totals, optimistic locking, snowflake id bits, time fill
 * and startup rules. @Transactional rolls back each test's mapper writes, so counts such as the
 * pagination total start from the same table. Tests that call SpringApplication.run build their
 * own context outside that transaction.
 */
package io.github.fenlera.fly.mybaitsplus.starter.example;

import static org.junit.jupiter.api.Assertions.*;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.github.fenlera.fly.mybaitsplus.starter.example.ExampleApplication.Item;
import io.github.fenlera.fly.mybaitsplus.starter.example.ExampleApplication.ItemMapper;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;

@SpringBootTest(classes = ExampleApplication.class)
@Transactional
class StarterTest {

    private static final String INSERT_TENANT_2 = "INSERT INTO item (id, name, tenant_id) VALUES (?, ?, ?)";

    @Autowired
    private ItemMapper itemMapper;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * After insert the mapper has filled id, version and times on this object, so callers use its
     * id.
     */
    private Item insert() {
        Item item = new Item();
        itemMapper.insert(item);
        return item;
    }

    @Test
    void tenantLine() {
        // Item has no tenant field, so tenant_id 1 comes from the mapper's insert.
        assertEquals(1, jdbcTemplate.queryForObject("SELECT tenant_id FROM item WHERE id = ?", Long.class, insert().id));
        jdbcTemplate.update(INSERT_TENANT_2, 99L, "other", 2);
        Item other = new Item();
        other.id = 99L;
        other.name = "changed";
        // With the tenant condition added, the tenant-2 row is invisible: select returns null,
        // update and delete match 0 rows, and the JDBC read confirms the name is unchanged.
        assertNull(itemMapper.selectById(99L));
        assertEquals(0, itemMapper.updateById(other));
        assertEquals(0, itemMapper.deleteById(99L));
        assertEquals("other", jdbcTemplate.queryForObject("SELECT name FROM item WHERE id = ?", String.class, 99L));
    }

    @Test
    void ignoredTablesSkipTenantAndBlockFullTableWrites() {
        // ITEM is written in upper case yet still matches the item table, so the tenant condition
        // is dropped and the tenant-2 row is read.
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, "--tenant.ignoreTables=log,ITEM")) {
            context.getBean(JdbcTemplate.class).update(INSERT_TENANT_2, 99L, "other", 2);
            ItemMapper ignoredMapper = context.getBean(ItemMapper.class);
            assertEquals("other", ignoredMapper.selectById(99L).name);
            // A null wrapper gives no WHERE clause, and such delete and update calls are rejected
            // even on an ignored table.
            assertTrue(assertThrows(Exception.class, () -> ignoredMapper.delete(null)).getMessage().contains("Prohibition of full table deletion"));
            assertTrue(assertThrows(Exception.class, () -> ignoredMapper.update(new Item(), null)).getMessage().contains("Prohibition of table update operation"));
        }
    }

    @Test
    void pagination() {
        insert();
        insert();
        insert();
        Page<Item> page = itemMapper.selectPage(new Page<>(1, 2), null);
        assertEquals(3, page.getTotal());
        assertEquals(2, page.getRecords().size());
    }

    @Test
    void optimisticLock() {
        // A fresh row has version 1: one update raises it to 2, so setting the object back to 1
        // makes it stale and the update matches 0 rows.
        Item read = itemMapper.selectById(insert().id);
        assertEquals(1, itemMapper.updateById(read));
        assertEquals(2, itemMapper.selectById(read.id).version);
        read.version = 1;
        assertEquals(0, itemMapper.updateById(read));
    }

    @Test
    void snowflakeIdsCarryWorkerAndDatacenter() {
        long id = insert().id;
        // Shifting right by 12 drops the sequence bits, so bits 12 to 16 hold worker id 7 and bits
        // 17 to 21 hold datacenter id 1.
        assertEquals(7, id >> 12 & 31);
        assertEquals(1, id >> 17 & 31);
    }

    @Test
    void timeFill() {
        Item read = itemMapper.selectById(insert().id);
        // This holds the insert-time value; the update must store a strictly later time.
        var inserted = read.updateTime;
        assertNotNull(read.createTime);
        itemMapper.updateById(read);
        assertTrue(itemMapper.selectById(read.id).updateTime.isAfter(inserted));
    }

    @Test
    void startFailsWithoutTenantProperties() {
        // With no properties loaded, the tenant placeholders cannot resolve and startup fails.
        Exception e = assertThrows(Exception.class, () -> SpringApplication.run(ExampleApplication.class, "--spring.config.name=none"));
        assertTrue(e.getMessage().contains("Could not resolve placeholder 'tenant."));
    }

    @Test
    void startsWithCircularReferencesDisallowed() {
        SpringApplication application = new SpringApplication(ExampleApplication.class);
        // Startup must succeed with circular bean references forbidden, so the starter's beans
        // form no cycle.
        application.addInitializers(c -> ((DefaultListableBeanFactory) c.getBeanFactory()).setAllowCircularReferences(false));
        application.run().close();
    }
}
