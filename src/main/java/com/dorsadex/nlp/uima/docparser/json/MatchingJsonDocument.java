/*
 * Holder for the attribute maps of two records and a gold value; the getters never return null
 * maps.
 */
package com.dorsadex.nlp.uima.docparser.json;

import java.util.Collections;
import java.util.Map;

/**
 * A matching document: the attributes of its left and its right record, and the gold value
 * telling whether they match.
 */
public class MatchingJsonDocument {

    /**
     * Both maps start empty, and the getters still check for null because the fields are not
     * final.
     */
    private Map<String, String> leftAttributes = Collections.emptyMap();
    private Map<String, String> rightAttributes = Collections.emptyMap();
    private String goldValue;

    public Map<String, String> getLeftAttributes() {
        return leftAttributes == null ? Collections.emptyMap() : leftAttributes;
    }

    public Map<String, String> getRightAttributes() {
        return rightAttributes == null ? Collections.emptyMap() : rightAttributes;
    }

    /**
     * May be null, as it has no default.
     */
    public String getGoldValue() {
        return goldValue;
    }
}
