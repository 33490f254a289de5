/*
 * Mutable bean holding begin and end offsets. The no-argument constructor and setters let it be
 * filled field by field; the other constructor copies an annotation's span.
 */
package com.dorsadex.nlp.uima.workflow.task.meta.data;

import org.apache.uima.jcas.tcas.Annotation;

/**
 * Span of an annotation, as written to the JSON meta data files by the annotation handlers.
 */
public class AnnotationMetaData {
    private int begin;
    private int end;

    public AnnotationMetaData() {
    }

    /**
     * Copies the offsets at construction, so later changes to the annotation are not reflected.
     */
    public AnnotationMetaData(Annotation annotation) {
        this.begin = annotation.getBegin();
        this.end = annotation.getEnd();
    }

    public int getBegin() {
        return begin;
    }

    public void setBegin(int begin) {
        this.begin = begin;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }
}
