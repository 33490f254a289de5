/*
 * Once the application is ready, launches the BEP worker components unless the
 * rest-execution-local profile is active.
 */
package com.dorsadex.vds.event;

import com.dorsadex.spa.core.execution.worker.configuration.BepWorkerLauncher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;

public class ApplicationReadyListener implements ApplicationListener<ApplicationReadyEvent> {
    private final static Logger logger = LoggerFactory.getLogger(ApplicationReadyListener.class);

    private static final String REST_EXECUTION_LOCAL_PROFILE = "rest-execution-local";

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        ConfigurableApplicationContext applicationContext = event.getApplicationContext();
        ConfigurableEnvironment environment = applicationContext.getEnvironment();
        // This string must match WorkerConfig's profile condition. The local REST configuration
        // does not scan spa.core, so getBean there would find no BepWorkerLauncher.
        if (!environment.acceptsProfiles(REST_EXECUTION_LOCAL_PROFILE)) {
            logger.info("ApplicationReadyEvent. BEP worker is starting to launch required component.");
            // This runs only after startup completes, so the beans the launcher uses already
            // exist.
            BepWorkerLauncher bean = applicationContext.getBean(BepWorkerLauncher.class);
            bean.launchBepComponents();
        }

    }
}
