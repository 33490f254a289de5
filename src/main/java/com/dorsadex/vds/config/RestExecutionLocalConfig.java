/*
 * Wires the lightweight REST mode, marked by RestExecutionLocalProfile: a servlet web server with
 * Spring MVC, Jackson and error handling. It also scans the local service, util and NLP execution
 * packages, which supply ExecutionService and its collaborators.
 */
package com.dorsadex.vds.config;

import com.dorsadex.vds.util.RestExecutionLocalProfile;

import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.DispatcherServletAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.ServletWebServerFactoryAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.error.ErrorMvcAutoConfiguration;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@RestExecutionLocalProfile
@Configuration
@Import({
        // Only these auto-configurations are imported, rather than enabling all of them, so no
        // data, security or other auto-configuration applies in this mode.
        DispatcherServletAutoConfiguration.class,
        ErrorMvcAutoConfiguration.class,
        JacksonAutoConfiguration.class,
        WebMvcAutoConfiguration.class,
        ServletWebServerFactoryAutoConfiguration.class
})
@ComponentScan(basePackages = {
        "com.dorsadex.vds.local.service",
        "com.dorsadex.vds.util",
        "com.dorsadex.nlp.uima.workflow.async.worker.execution",
        "com.dorsadex.nlp.uima.workflow.util"
})
public class RestExecutionLocalConfig {
}
