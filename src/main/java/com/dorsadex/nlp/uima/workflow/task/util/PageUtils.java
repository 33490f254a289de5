/*
 * Pulls each page element out of tagged text with one regular expression and returns them as
 * strings in document order. The class only holds static members and cannot be instantiated.
 */
package com.dorsadex.nlp.uima.workflow.task.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits tagged document text into its "&lt;page ...&gt;...&lt;/page&gt;" elements.
 */
public final class PageUtils {

    /**
     * The reluctant .+? ends each match at the first closing tag, so two consecutive pages give
     * two matches rather than one spanning both; DOTALL lets a page run across line breaks.
     */
    private static final Pattern PAGE_PATTERN = Pattern.compile("(<page(.+?)</page>)", Pattern.DOTALL);

    private PageUtils() {
    }

    /**
     * Returns each page element of the text, in document order; empty when the text has no page
     * tags.
     */
    public static List<String> parsePages(String text) {
        List<String> pages = new ArrayList<>();
        Matcher matcher = PAGE_PATTERN.matcher(text);
        while (matcher.find()) {
            // Group 1 is the whole match, so each returned string keeps its opening and closing
            // page tags.
            pages.add(matcher.group(1));
        }
        return pages;
    }
}
