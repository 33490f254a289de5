/*
 * Captures a scored annotation's span through AnnotationMetaData, plus a name and its score. The
 * score is a primitive double, so an entry built with the empty constructor reads 0.0 until
 * setScore is called.
 */
package com.dorsadex.nlp.uima.workflow.task.meta.data;

import org.cleartk.score.type.ScoredAnnotation;

/**
 * Span, name and score of a scored annotation.
 */
public class ScoredAnnotationMetaData extends AnnotationMetaData {
    private String name;
    private double score;

    public ScoredAnnotationMetaData() {
    }

    public ScoredAnnotationMetaData(ScoredAnnotation annotation) {
        // Without an explicit name the annotation's runtime simple class name is used; an instance
        // of org.cleartk.score.type.ScoredAnnotation itself gets "ScoredAnnotation".
        this(annotation, annotation.getClass().getSimpleName());
    }

    public ScoredAnnotationMetaData(ScoredAnnotation annotation, String name) {
        super(annotation);
        this.name = name;
        this.score = annotation.getScore();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }
}
