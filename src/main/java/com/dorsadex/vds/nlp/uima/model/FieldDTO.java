/*
 * Plain mutable holder that implements Field without any document behind it. Its id and document
 * are always null, and its text is its value rather than a slice of document text. The span
 * offsets are stored exactly as set, with no check that begin comes before end.
 */
package com.dorsadex.vds.nlp.uima.model;

import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Field;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * A {@link Field} detached from any document: name, value, score, span and attributes as read
 * from a tagged XML or converted from an extraction tag.
 */
public class FieldDTO implements Field {

    private String name;
    private String value;
    /**
     * Starts at zero, not null, so calling doubleValue() on a newly made field gives 0.0.
     */
    private BigDecimal score = BigDecimal.ZERO;
    private int begin;
    private int end;
    /**
     * Starts empty and modifiable. getAttributes returns this same map, so callers change it in
     * place.
     */
    private Map<String, String> attributes = new HashMap<>();

    @Override
    public String getId() {
        return null;
    }

    @Override
    public Document getDocument() {
        return null;
    }

    @Override
    public String getText() {
        // Returns the value field, so getText and getValue always agree.
        return value;
    }

    @Override
    public int getBegin() {
        return begin;
    }

    public void setBegin(int begin) {
        this.begin = begin;
    }

    @Override
    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public BigDecimal getScore() {
        return score;
    }

    @Override
    public void setScore(BigDecimal score) {
        this.score = score;
    }

    @Override
    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Stores the given map itself, not a copy, so later changes to it show through getAttributes.
     */
    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    @Override
    public String toString() {
        // For example, name "total" with span 10 to 16 and value "123.45" prints
        // total[10,16]=123.45.
        return name + "[" + begin + "," + end + "]=" + value;
    }
}
