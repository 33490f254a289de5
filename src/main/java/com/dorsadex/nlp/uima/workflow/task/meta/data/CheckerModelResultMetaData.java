/*
 * Adds a checker outcome string to the span, name and score inherited from
 * ScoredAnnotationMetaData.
 */
package com.dorsadex.nlp.uima.workflow.task.meta.data;

/**
 * Checker model result of a span: the name is the field, the value the checker outcome.
 */
public class CheckerModelResultMetaData extends ScoredAnnotationMetaData {
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
