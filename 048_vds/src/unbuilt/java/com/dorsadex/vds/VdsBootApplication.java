/*
 * Starts a Spring Boot application that scans three package trees and disables the JDBC data
 * source, transaction manager, Hibernate JPA and servlet security auto-configuration.
 */
package com.dorsadex.vds;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;

/**
 * With these exclusions the context sets up no data source, JPA or default security on its own, so
 * any such beans have to be declared in the scanned packages.
 */
@SpringBootApplication(
        exclude = {
                DataSourceAutoConfiguration.class,
                DataSourceTransactionManagerAutoConfiguration.class,
                HibernateJpaAutoConfiguration.class,
                SecurityAutoConfiguration.class
        },
        scanBasePackages = {
                "com.dorsadex.vds",
                "com.dorsadex.nlp",
                "com.dorsadex.spa.core"
        }
)
public class VdsBootApplication {

    // Used as the system property key, so Spring's environment can resolve it as
    // ${CURRENT_TIMESTAMP}.
    private static final String CURRENT_TIMESTAMP = "CURRENT_TIMESTAMP";

    public static void main(String[] args) {
        // Startup time is published as a system property before the context starts
        System.setProperty(
                CURRENT_TIMESTAMP,
                DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(LocalDateTime.now())
        );
        // The timestamp is local clock time without a zone, and the yyyyMMdd-HHmmss pattern always
        // yields 15 characters.
        SpringApplication.run(VdsBootApplication.class, args);
    }
}
