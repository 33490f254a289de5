/*
 * Lowercases key values using the default locale and passes null through unchanged.
 */
package com.dorsadex.nlp.uima.workflow.task.historical;

public class ToLowerCaseNormalizer implements KeyValueNormalizer {

    @Override
    public String apply(String s) {
        return s == null ? s: s.toLowerCase();
    }
}
