/*
 * Carries the values of one metadata tag; no setter or constructor in this class assigns the
 * fields.
 */
package com.dorsadex.nlp.automl.docparser;

import java.util.HashMap;
import java.util.Map;

/**
 * One tag of a document's metadata file (a JSON list of these), read when the gold values of a
 * document come from metadata instead of tags in its text.
 */
public class MetadataTagInfo {

    private String name;
    private String dataValue;
    private int resultBegin;
    private int resultEnd;
    /**
     * Boxed, so an absent order or number stays null, while the int offsets default to 0.
     */
    private Integer tagOrder;
    private Integer tagNumber;
    private Map<String, String> attributes = new HashMap<>();

    public String getName() {
        return name;
    }

    public String getDataValue() {
        return dataValue;
    }

    /**
     * The text the tag covers, which the metadata file stores as its data value.
     */
    public String getText() {
        return dataValue;
    }

    public int getResultBegin() {
        return resultBegin;
    }

    public int getResultEnd() {
        return resultEnd;
    }

    public Integer getTagOrder() {
        return tagOrder;
    }

    public Integer getTagNumber() {
        return tagNumber;
    }

    public Map<String, String> getAttributes() {
        // A null map gives a fresh empty map, so callers need no null check, but anything written
        // to that fresh map is lost.
        return attributes == null ? new HashMap<>() : attributes;
    }
}
