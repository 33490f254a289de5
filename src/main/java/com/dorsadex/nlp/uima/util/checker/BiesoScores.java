/*
 * An immutable value built by BiesoParser from one line. It keeps the field name, so scores of
 * different fields can be told apart.
 */
package com.dorsadex.nlp.uima.util.checker;

/**
 * Scores of the five BIESO outcomes of one field for one instance (token).
 */
public class BiesoScores {
    private final String fieldName;
    private final double begin;
    private final double inside;
    private final double end;
    private final double single;
    private final double outside;

    /**
     * The arguments follow the order begin, inside, end, single, outside. All are doubles, so
     * swapped arguments compile, and nothing checks that the scores sum to 1.
     */
    public BiesoScores(String fieldName, double begin, double inside, double end, double single, double outside) {
        this.fieldName = fieldName;
        this.begin = begin;
        this.inside = inside;
        this.end = end;
        this.single = single;
        this.outside = outside;
    }

    public String getFieldName() {
        return fieldName;
    }

    public double getBegin() {
        return begin;
    }

    public double getInside() {
        return inside;
    }

    public double getEnd() {
        return end;
    }

    public double getSingle() {
        return single;
    }

    public double getOutside() {
        return outside;
    }
}
