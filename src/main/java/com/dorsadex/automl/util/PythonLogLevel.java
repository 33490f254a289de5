package com.dorsadex.automl.util;

import ch.qos.logback.classic.Level;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Python log levels
 */
public enum PythonLogLevel {
    /**
     * Logback has no level above ERROR, so CRITICAL and ERROR both map to it.
     */
    CRITICAL(Level.ERROR),
    ERROR(Level.ERROR),
    WARNING(Level.WARN),
    INFO(Level.INFO),
    DEBUG(Level.DEBUG),
    NOTSET(Level.TRACE);

    /**
     * Keyed by the constant names, so lookups must match them exactly, including upper case.
     */
    private static final Map<String, Level> pythonLevelStrToLogback = Arrays.stream(values())
            .collect(Collectors.toMap(PythonLogLevel::toString, lvl -> lvl.level));
    private final Level level;

    PythonLogLevel(Level level) {
        this.level = level;
    }

    /**
     * Converts python log level to log back log level, returns fallbackLevel level on failure.
     *
     * @param levelString   The name of the Python level.
     * @param fallbackLevel Fallback log level.
     * @return The associated Level.
     */
    public static Level toLevel(String levelString, PythonLogLevel fallbackLevel) {
        return pythonLevelStrToLogback.getOrDefault(levelString,
                pythonLevelStrToLogback.get(fallbackLevel.name()));
    }
}
