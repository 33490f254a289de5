/*
 * Registers the Liquibase bean, named "liquibase", as a SpringLiquibaseMLStat that reads the
 * master changelog from the classpath and uses the injected DataSource. Automatic running is
 * turned off.
 */
package com.dorsadex.ml.statistics.conf;

import com.dorsadex.ml.statistics.utils.SpringLiquibaseMLStat;

import javax.sql.DataSource;

import liquibase.integration.spring.SpringLiquibase;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class BaseConfiguration {

    @Autowired
    private DataSource dataSource;

    @Bean(name = "liquibase")
    public SpringLiquibase getLiquibase() {
        SpringLiquibase liquibase = new SpringLiquibaseMLStat();
        liquibase.setChangeLog("classpath:/db/changelog/changelog-master.xml");
        liquibase.setDataSource(dataSource);
        // With shouldRun false, the base SpringLiquibase skips the update when the bean
        // initializes, so the schema changes are not applied at startup by this bean.
        liquibase.setShouldRun(false);
        return liquibase;
    }
}
