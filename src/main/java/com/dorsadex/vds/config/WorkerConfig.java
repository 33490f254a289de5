/*
 * Configures the full worker mode, used whenever the rest-execution-local profile is not active.
 * It enables Spring Boot auto-configuration except for data source, JPA, transaction, security and
 * Groovy template setup and the Mongo and Redis health indicators. It scans the whole vds, nlp and
 * spa.core package trees.
 */
package com.dorsadex.vds.config;

import org.springframework.boot.actuate.autoconfigure.mongo.MongoHealthIndicatorAutoConfiguration;
import org.springframework.boot.actuate.autoconfigure.redis.RedisHealthIndicatorAutoConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.dao.PersistenceExceptionTranslationAutoConfiguration;
import org.springframework.boot.autoconfigure.groovy.template.GroovyTemplateAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.boot.autoconfigure.security.reactive.ReactiveSecurityAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
import org.springframework.boot.autoconfigure.transaction.TransactionAutoConfiguration;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * This profile name must match the one checked in ApplicationReadyListener, which launches BEP
 * components only when this same profile is inactive. The BepWorkerLauncher package it needs lies
 * under the spa.core scan below.
 */
@Profile("!rest-execution-local")
@Configuration
@EnableAutoConfiguration(
        exclude = {
                DataSourceAutoConfiguration.class,
                DataSourceTransactionManagerAutoConfiguration.class,
                HibernateJpaAutoConfiguration.class,
                PersistenceExceptionTranslationAutoConfiguration.class,
                TransactionAutoConfiguration.class,
                SecurityAutoConfiguration.class,
                MongoHealthIndicatorAutoConfiguration.class,
                GroovyTemplateAutoConfiguration.class,
                ReactiveSecurityAutoConfiguration.class,
                RedisHealthIndicatorAutoConfiguration.class})
@ComponentScan({
        "com.dorsadex.vds",
        "com.dorsadex.nlp",
        "com.dorsadex.spa.core"
})
public class WorkerConfig {
}
