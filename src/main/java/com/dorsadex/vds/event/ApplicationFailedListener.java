/*
 * Logs a Spring Boot startup failure and then shuts the process down.
 */
package com.dorsadex.vds.event;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.event.ApplicationFailedEvent;
import org.springframework.context.ApplicationListener;

public class ApplicationFailedListener implements ApplicationListener<ApplicationFailedEvent> {
    private final static Logger logger = LoggerFactory.getLogger(ApplicationFailedListener.class);

    @Override
    public void onApplicationEvent(ApplicationFailedEvent event) {
        logger.error("ApplicationFailedEvent, possibly port is not available or analyze message above, " +
                "application will be restarted");
        // exit closes the context and computes a code from the exit code generators, with this
        // lambda contributing 0. System.exit then ends the JVM with that code.
        int exitCode = SpringApplication.exit(event.getApplicationContext(), () -> 0);
        System.exit(exitCode);
    }
}
