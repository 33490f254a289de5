/*
 * Adds a category label to the inherited span, name and score; setCategory returns the subclass so
 * it chains with the base setters.
 */
package com.dorsadex.nlp.uima.workflow.task.meta.data;

/**
 * Classification result of a document: the name is the result type, the category the label.
 */
public class AutoMlClassificationMetaData extends AutoMLMetaData<AutoMlClassificationMetaData> {
    private String category;

    public String getCategory() {
        return category;
    }

    public AutoMlClassificationMetaData setCategory(String category) {
        this.category = category;
        return this;
    }
}
