/*
 * Configuration read when the builder refreshes its context. It scans for the statistics
 * repositories and components and enables async execution. It receives the URL, username and
 * password from the beans the builder registered under the same names, and uses them to build the
 * pooled data source.
 */
package com.dorsadex.ml.statistics.accessor.config;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * Repositories and components are picked up only under com.dorsadex.ml.statistics, and the
 * imported XML must be on the classpath.
 */
@Configuration
@EnableJpaRepositories("com.dorsadex.ml.statistics")
@ImportResource({"classpath:application.cfg.xml"} )
@ComponentScan("com.dorsadex.ml.statistics")
@EnableAsync
public class MlStatisticsConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(MlStatisticsConfiguration.class);

    // Filled from the string bean named nlpUimaTableauDataSourceUrl, which must be defined before
    // refresh.
    @Autowired
    @Qualifier("nlpUimaTableauDataSourceUrl")
    private String nlpUimaTableauDataSourceUrl;

    @Autowired
    @Qualifier("nlpUimaTableauDataSourceUsername")
    private String nlpUimaTableauDataSourceUsername;

    @Autowired
    @Qualifier("nlpUimaTableauDataSourcePassword")
    private String nlpUimaTableauDataSourcePassword;

    // Registered as dataSource. The context calls close on it at shutdown, which releases the
    // pooled connections.
    @Bean(name = "dataSource", destroyMethod = "close")
    public DataSource getDataSource() {
        ComboPooledDataSource comboPooledDataSource = new ComboPooledDataSource();
        comboPooledDataSource.setJdbcUrl(nlpUimaTableauDataSourceUrl);
        comboPooledDataSource.setUser(nlpUimaTableauDataSourceUsername);
        comboPooledDataSource.setPassword(nlpUimaTableauDataSourcePassword);

        // The pool opens 5 connections at start, never keeps fewer than 5 and grows to at most 10.
        comboPooledDataSource.setInitialPoolSize(5);
        comboPooledDataSource.setMinPoolSize(5);
        comboPooledDataSource.setMaxPoolSize(10);
        // The password is left out of the log line.
        logger.debug("DataSource ({}, {}) has been initialized", nlpUimaTableauDataSourceUrl, nlpUimaTableauDataSourceUsername);
        return comboPooledDataSource;
    }

}
