/*
 * Adds the checker outcome to the inherited span, name and score; setValue returns this as the
 * subclass, so it chains with the base setters.
 */
package com.dorsadex.nlp.uima.workflow.task.meta.data;

/**
 * Checker model decision for a span: the name is the field, the value the checker outcome
 * ("correct" or "incorrect").
 */
public class AutoMLCheckerModelMetaData extends AutoMLMetaData<AutoMLCheckerModelMetaData> {
    private String value;

    public String getValue() {
        return value;
    }

    public AutoMLCheckerModelMetaData setValue(String value) {
        this.value = value;
        return this;
    }
}
