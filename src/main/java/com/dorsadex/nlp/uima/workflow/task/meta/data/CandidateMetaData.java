/*
 * Copies a CandidateAnnotation's span through the AnnotationMetaData constructor and its field
 * type directly. The empty constructor leaves both unset, for setters to fill.
 */
package com.dorsadex.nlp.uima.workflow.task.meta.data;

import com.dorsadex.nlp.uima.types.CandidateAnnotation;

/**
 * Meta data for a CandidateAnnotation: its span and field type.
 */
public class CandidateMetaData extends AnnotationMetaData {
    private String fieldType;

    public CandidateMetaData() {
    }

    public CandidateMetaData(CandidateAnnotation annotation) {
        super(annotation);
        this.fieldType = annotation.getFieldType();
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }
}
