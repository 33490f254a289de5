package com.dorsadex.utils.property;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * PropertyUtils provides utility methods for Java properties.
 *
 */
public final class PropertyUtils {

    public static final String NOT_DEFINED = "NOT_DEFINED";

    /**
     * Check property for being defined.
     * Property value is considered as not defined
     * if it is not specified or has value 'NOT_DEFINED'.
     *
     * @param propertyValue property value.
     * @return {@code true} if property value is defined,
     * {@code false} otherwise.
     */
    public static boolean isPropertyDefined(String propertyValue) {
        // Blank counts as undefined too, so null, "" and "   " all give false. The marker match is
        // exact and case-sensitive, so "not_defined" counts as defined.
        return StringUtils.isNotBlank(propertyValue) && !NOT_DEFINED.equals(propertyValue);
    }


    /**
     * Checks that property is not defined.
     * Property value is considered as not defined
     * if it is not specified or has value 'NOT_DEFINED'.
     *
     * @param propertyValue property value
     * @return {@code true} if property is not defined, {@code false} otherwise.
     */
    public static boolean isPropertyNotDefined(String propertyValue) {
        return !isPropertyDefined(propertyValue);
    }


    /**
     * Reads properties file content.
     *
     * @param file path to properties file.
     * @return Java object that represents properties file content.
     *
     * @throws IOException if operation fails.
     */
    public static Properties readPropertiesFile(File file) throws IOException {
        Properties properties = new Properties();
        // try-with-resources closes the stream even when load fails; a missing file surfaces as an
        // IOException. Loading from a stream reads ISO 8859-1, so other characters need unicode
        // escapes.
        try (InputStream input = new FileInputStream(file)) {
            properties.load(input);
        }
        return properties;
    }
}
