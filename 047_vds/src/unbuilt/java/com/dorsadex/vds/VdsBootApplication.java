/*
 * Publishes the startup time as a system property, then starts the Spring Boot application. It
 * also declares a memory-manager actuator endpoint bean, which is created only when no other bean
 * of that type exists.
 */
package com.dorsadex.vds;

import com.dorsadex.vds.spring.boot.MemoryManagerStateEndpoint;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.boot.autoconfigure.security.SecurityAutoConfiguration;
import org.springframework.context.annotation.Bean;

/**
 * Datasource, JPA and security auto-configuration are excluded, so startup needs no database;
 * scanning also covers com.dorsadex.nlp components.
 */
@SpringBootApplication(exclude = {DataSourceAutoConfiguration.class, DataSourceTransactionManagerAutoConfiguration.class, HibernateJpaAutoConfiguration.class, SecurityAutoConfiguration.class}, scanBasePackages = {"com.dorsadex.vds", "com.dorsadex.nlp"})
public class VdsBootApplication {
    // System property key under which main stores the startup time.
    private static final String CURRENT_TIMESTAMP = "CURRENT_TIMESTAMP";

    public static void main(String[] args) {
        // Set before SpringApplication.run so the value is already present while the context
        // starts; the pattern gives eight date digits, a hyphen and six time digits.
        System.setProperty(CURRENT_TIMESTAMP, DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(LocalDateTime.now()));
        SpringApplication.run(VdsBootApplication.class, args);
    }

    // Static, so Spring can call it without creating this class first; the condition skips it
    // whenever another MemoryManagerStateEndpoint bean is present.
    @Bean
    @ConditionalOnMissingBean(MemoryManagerStateEndpoint.class)
    public static MemoryManagerStateEndpoint memoryManagerState() {
        return new MemoryManagerStateEndpoint();
    }
}
