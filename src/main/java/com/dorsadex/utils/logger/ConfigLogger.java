/*
 * Holds one shared slf4j logger, named after this class, which other classes reuse as their own
 * logger.
 */
package com.dorsadex.utils.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is just to keep static slf4j logger without much overhead.
 * Just to not type one huge line creating logger every time.
 */
public class ConfigLogger {
    public static final Logger logger = LoggerFactory.getLogger(ConfigLogger.class);

    private ConfigLogger() {
    }
}
