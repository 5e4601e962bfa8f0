/*
 * Configures MyBatis-Plus with one interceptor chain (optimistic locking, tenant-line filtering,
 * pagination, blocking of full-table updates and deletes), a global ID generator and a tenant
 * handler. The tenant column and ignored tables come from the tenant.* properties; their
 * placeholders have no defaults, so both must be set for the context to start. The tenant
 * interceptor is its own bean and is injected into the chain.
 */
package io.github.fenlera.fly.mybaitsplus.starter;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.autoconfigure.MybatisPlusPropertiesCustomizer;
import com.baomidou.mybatisplus.core.incrementer.DefaultIdentifierGenerator;
import com.baomidou.mybatisplus.core.incrementer.IdentifierGenerator;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.handler.TenantLineHandler;
import com.baomidou.mybatisplus.extension.plugins.inner.BlockAttackInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.OptimisticLockerInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.TenantLineInnerInterceptor;

import io.github.fenlera.fly.mybaitsplus.starter.handler.MyMetaObjectHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(MyMetaObjectHandler.class)
public class MybaitsplusAutoConfigure {

    private static final Logger log = LoggerFactory.getLogger(MybaitsplusAutoConfigure.class);
    @Value("${tenant.ignoreTables}")
    private String ignoreTables;

    @Value("${tenant.tenantId}")
    private String tenantId;

    @Bean
    public MybatisPlusInterceptor MybatisPlusInterceptor(TenantLineInnerInterceptor tenantLineInnerInterceptor) {
        // Inner interceptors run in the order they are added, so the tenant condition is added to
        // SQL before pagination rewrites it.
        MybatisPlusInterceptor mybatisPlusInterceptor = new MybatisPlusInterceptor();
        //乐观锁插件
        mybatisPlusInterceptor.addInnerInterceptor(new OptimisticLockerInnerInterceptor());

        //注入多租户插件
        mybatisPlusInterceptor.addInnerInterceptor(tenantLineInnerInterceptor);

        //分页插件
        mybatisPlusInterceptor.addInnerInterceptor(new PaginationInnerInterceptor());

        //拦截器
        mybatisPlusInterceptor.addInnerInterceptor(new BlockAttackInnerInterceptor());

        return mybatisPlusInterceptor;
    }

    @Bean
    public MybatisPlusPropertiesCustomizer plusPropertiesCustomizer() {
        // The cast truncates, giving a random worker id from 0 to 30 when WID is unset or empty.
        Long workId = (long) (Math.random() * 31L);
        String wid = System.getenv("WID");
        if (StrUtil.isNotEmpty(wid)) {
            // A non-numeric WID throws NumberFormatException here and the bean fails to build.
            workId = Long.parseLong(wid);
        }

        // The second argument fixes the data-center id at 1, so only the worker id tells instances
        // apart.
        IdentifierGenerator identifierGenerator = new DefaultIdentifierGenerator(workId, 1L);
        return plusProperties -> {
            plusProperties.getGlobalConfig().setIdentifierGenerator(identifierGenerator);
        };
    }

    @Bean
    public TenantLineInnerInterceptor tenantLineInnerInterceptor() {
        return new TenantLineInnerInterceptor(new TenantLineHandler() {

            @Override
            public Expression getTenantId() {
                // Every query gets the same tenant value, 1.
                return new LongValue(1L);
            }

            @Override
            public String getTenantIdColumn() {
                return tenantId;
            }

            @Override
            public boolean ignoreTable(String tableName) {
                List<String> ignoreTableList;
                if (StrUtil.isBlank(ignoreTables)) {
                    ignoreTableList = new ArrayList<>(1);
                } else {
                    // Entries are not trimmed, so "user, log" yields " log", which does not match
                    // "log".
                    ignoreTableList = Arrays.asList(ignoreTables.split(","));
                }
                // The match ignores case, so with "user,log" the table "USER" is ignored. The list
                // is rebuilt on every call.
                return ignoreTableList.stream().anyMatch(t -> t.equalsIgnoreCase(tableName));
            }
        });
    }
}
