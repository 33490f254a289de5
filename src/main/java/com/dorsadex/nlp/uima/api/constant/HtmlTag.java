/*
 * Holds the tag name constant for manual answers and cannot be instantiated.
 */
package com.dorsadex.nlp.uima.api.constant;

public class HtmlTag {

    public static final String META_MANUAL_ANSWER_TAG = "meta-manual-answer";

    private HtmlTag() {

    }
}
