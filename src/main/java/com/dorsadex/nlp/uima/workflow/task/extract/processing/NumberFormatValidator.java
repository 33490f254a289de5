/*
 * Returns "" when the whole text matches the regex, otherwise the text unchanged.
 */
package com.dorsadex.nlp.uima.workflow.task.extract.processing;

public class NumberFormatValidator implements NumberPreprocessor {

    private final String regex;

    public NumberFormatValidator() {
        // Matches text whose last character is not a digit, space, comma, dot, backslash or minus;
        // "12a" gives "" and "a12" stays.
        regex = ".*[^0-9 ,.\\\\-]";
    }

    public NumberFormatValidator(String regex) {
        this.regex = regex;
    }

    @Override
    public String preprocess(String text) {
        return text.matches(regex) ? "" : text;
    }
}
