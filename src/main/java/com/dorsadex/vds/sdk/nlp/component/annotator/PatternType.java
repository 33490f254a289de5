package com.dorsadex.vds.sdk.nlp.component.annotator;

/**
 * Regular expression engine used by a regex based annotator.
 */
public enum PatternType {
    /**
     * {@link java.util.regex.Pattern}.
     */
    JAVA,
    /**
     * {@link com.google.re2j.Pattern}: linear time, no backtracking constructs.
     */
    RE2J
}
