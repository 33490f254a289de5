/*
 * Static helpers that format task start and finish log lines and mask secure variable values
 * before logging. The names of the variables to mask are loaded once, when the class is first
 * used, from /config/task-logger.properties; a read failure there is raised as SdkException during
 * class initialization.
 */
package com.dorsadex.nlp.uima.workflow.logging;

import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class LoggingUtils {

    private LoggingUtils() {
    }

    /**
     * Filled once at class load and only read afterward by every masking call.
     */
    private static Set<String> screenParameters = loadScreenParameters();

    /**
     * Blank parts are left out: ("Train", "e1", "f2") gives "---> Start: Train - e1 / f2", and
     * ("Train", "", "f2") gives "---> Start: Train / f2".
     */
    public static String getTaskStartLogRecord(String taskName, String experimentId, String foldName) {
        final StringBuilder sb = new StringBuilder("---> Start: ");
        sb.append(taskName);

        if (StringUtils.isNotBlank(experimentId)) {
            sb.append(" - ").append(experimentId);
        }
        if (StringUtils.isNotBlank(foldName)) {
            sb.append(" / ").append(foldName);
        }

        return sb.toString();
    }

    /**
     * Example: ("Train", "e1", 120) gives "<--- Finish: Train - e1 (120 ms)"; a blank experiment
     * id drops the " - e1" part.
     */
    public static String getTaskEndLogRecord(String taskName, String experimentId, long time) {
        final StringBuilder sb = new StringBuilder("<--- Finish: ");
        sb.append(taskName);

        if (StringUtils.isNotBlank(experimentId)) {
            sb.append(" - ").append(experimentId);
        }

        sb.append(" (")
                .append(time)
                .append(" ms)");
        return sb.toString();
    }

    /**
     * Changes the given map in place and returns that same map, so the caller's map holds the
     * masked values afterward; only keys already present are touched.
     */
    public static Map<String, Object> screenSecureVariables(Map<String, Object> variables) {
        screenParameters.forEach(param -> {
            if (variables.containsKey(param)) {
                variables.put(param, screenSecureValue(variables.get(param)));
            }
        });
        return variables;
    }

    private static Object screenSecureValue(Object value) {
        if (value instanceof String) {
            // The (?s) flag lets the dot match newlines too, so every character becomes a star:
            // "ab\nc" becomes "****". Non-string values pass through unchanged.
            return ((String) value).replaceAll("(?s).", "*");
        }
        return value;
    }

    private static Set<String> loadScreenParameters() {
        Properties properties = new Properties();
        try (InputStream stream = LoggingUtils.class.getResourceAsStream("/config/task-logger.properties")){
            properties.load(stream);
        } catch (IOException e) {
            throw new SdkException(e);
        }
        // The comma list is not trimmed, so "a, b" yields the names "a" and " b"; entries must be
        // listed without spaces to match variable keys.
        return Arrays.stream(properties.getProperty("screen.params").split(",")).collect(Collectors.toSet());
    }

}
