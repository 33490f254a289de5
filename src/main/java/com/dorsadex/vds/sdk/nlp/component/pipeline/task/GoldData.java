/*
 * Immutable description of one gold tag; the attribute map is stored as given.
 */
package com.dorsadex.vds.sdk.nlp.component.pipeline.task;

import java.util.Map;

/**
 * One gold tag of a training document: the tagged text, the field name, the gold value and the
 * other attributes of the tag.
 */
public class GoldData {

    private final String text;
    private final String name;
    private final String value;
    private final Map<String, String> attributes;

    public GoldData(String text, String name, String value, Map<String, String> attributes) {
        this.text = text;
        this.name = name;
        this.value = value;
        this.attributes = attributes;
    }

    public String getText() {
        return text;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        // A tag named "total" with text "12.00" and value "12" prints as total{text='12.00',
        // value='12'}.
        return name + "{text='" + text + "', value='" + value + "'}";
    }
}
