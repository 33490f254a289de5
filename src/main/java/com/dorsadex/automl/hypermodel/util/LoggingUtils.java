/*
 * Rebuilds the Logback configuration at runtime for code that runs outside Spring.
 * configureLogging resets the shared LoggerContext and applies logback-non-spring.xml from the
 * classpath root when it is present. It then applies per-logger level overrides read from system
 * properties named logging.level.<logger>. The overrides come after the file, so they win over
 * levels set in the XML.
 */
package com.dorsadex.automl.hypermodel.util;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.LoggerFactory;

public final class LoggingUtils {
    private LoggingUtils() {
    }

    private static final String LOGBACK_NON_SPRING_FILE = "logback-non-spring.xml";

    /**
     * OFF and ALL are not listed, so such values are ignored.
     */
    private static final List<String> VALID_LEVELS = Arrays.asList("TRACE", "DEBUG", "INFO", "WARN", "ERROR");
    private static final String LOGGER_PREFIX = "logging.level.";

    public static void configureLogging(Class<?> clazz) throws IOException, JoranException {
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        loggerContext.reset();

        JoranConfigurator configurator = new JoranConfigurator();
        try (InputStream configStream = clazz.getResourceAsStream('/' + LOGBACK_NON_SPRING_FILE)) {
            configurator.setContext(loggerContext);
            // Without the file, the context stays in its reset state and only the overrides below
            // are applied.
            if (configStream != null) {
                configurator.doConfigure(configStream);
            }
        }
        for (Map.Entry<String, String> loggerConfig : getEnvLoggers().entrySet()) {
            final String loggerName = loggerConfig.getKey();
            final String logLevel = loggerConfig.getValue().toUpperCase();
            final Logger logger = loggerContext.getLogger(loggerName);
            // An unknown level, for example "verbose", is skipped without error and leaves the
            // level from the XML in place.
            if (VALID_LEVELS.contains(logLevel)) {
                logger.setLevel(Level.toLevel(logLevel));
            }
        }
    }

    private static Map<String, String> getEnvLoggers() {
        final Properties properties = System.getProperties();
        return properties.entrySet().stream()
                .filter(entry -> String.valueOf(entry.getKey()).startsWith(LOGGER_PREFIX))
                .collect(Collectors.toMap(
                        entry -> String.valueOf(entry.getKey()).replace(LOGGER_PREFIX, ""),
                        entry -> String.valueOf(entry.getValue())));
    }
}
