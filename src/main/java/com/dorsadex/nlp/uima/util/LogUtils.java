/*
 * Shortens text for log output, cutting it to a character limit with an ellipsis and escaping
 * newlines so each entry stays on one line.
 */
package com.dorsadex.nlp.uima.util;

import org.apache.commons.lang3.StringUtils;

public class LogUtils {
    public static final int DEFAULT_MAX_CHARS_FOR_LOG = 100;

    public static String abbreviate(String text) {
        return abbreviate(text, DEFAULT_MAX_CHARS_FOR_LOG);
    }

    public static String abbreviate(String text, int numberOfChars) {
        return StringUtils.abbreviate(text, numberOfChars).replace("\n", "\\n");
    }
}
