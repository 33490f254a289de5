/*
 * Serializable snapshot of a document classification: the scored-annotation data from the parent
 * plus the category copied from the annotation at construction.
 */
package com.dorsadex.nlp.uima.workflow.task.meta.data;

import com.dorsadex.nlp.uima.types.ClassifiedDocument;

public class ClassifiedDocumentMetaData extends ScoredAnnotationMetaData {
    private String category;

    public ClassifiedDocumentMetaData(ClassifiedDocument classifiedDocument) {
        super(classifiedDocument);
        category = classifiedDocument.getCategory();
    }

    public String getCategory() {
        return category;
    }
}
