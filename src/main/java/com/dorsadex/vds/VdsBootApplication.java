/*
 * Starts the Spring Boot application and scans only the config package, so the profile-gated
 * configurations there decide which components load.
 */
package com.dorsadex.vds;

import com.dorsadex.vds.event.ApplicationFailedListener;
import com.dorsadex.vds.event.ApplicationReadyListener;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(basePackages = "com.dorsadex.vds.config")
public class VdsBootApplication {
    private static final String CURRENT_TIMESTAMP = "CURRENT_TIMESTAMP";

    public static void main(String[] args) {
        // The property is set before Spring starts, so the Spring environment sees it as a
        // yyyyMMdd-HHmmss stamp of the launch time.
        System.setProperty(CURRENT_TIMESTAMP, DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(LocalDateTime.now()));
        SpringApplication application = new SpringApplication(VdsBootApplication.class);
        // The listeners are registered on the application rather than as beans, so they also
        // receive the failure event raised when the context cannot start.
        application.addListeners(new ApplicationReadyListener(),
                                 new ApplicationFailedListener());
        application.run(args);
    }
}
