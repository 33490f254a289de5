/*
 * Left-to-right context whose slots are the annotations of the requested type found after the
 * given annotation by document.selectFollowing. The base class turns these slots into indexed
 * features and fills missing slots with placeholders.
 */
package com.dorsadex.vds.nlp.fe.context;

import com.dorsadex.vds.nlp.fe.Document;

import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;

/**
 * Processor takes n annotations of a particular type that follow the focus annotation.
 */
public class Following extends LeftToRightContext {

    /**
     * Uses slots 0 up to numberOfAnnotations, exclusive, under the name "FL".
     */
    public Following(int numberOfAnnotations) {
        super("FL", 0, numberOfAnnotations);
    }

    public Following(int numberOfAnnotations, Class<? extends Annotation> boundClass) {
        super("FL", 0, numberOfAnnotations, boundClass);
    }

    public Following(int begin, int end) {
        super("FL", begin, end);
    }

    public Following(String name, int begin, int end) {
        super(name, begin, end);
    }

    public Following(String name, int numberOfAnnotations) {
        super(name, 0, numberOfAnnotations);
    }

    /**
     * numberOfAnnotations receives end, so the base class can slice slots begin to end - 1 from
     * the result.
     */
    @Override
    protected <T extends Annotation> List<T> select(Document document, Annotation annotation, Class<T> annotationClass, int numberOfAnnotations) {
        return document.selectFollowing(annotationClass, annotation, numberOfAnnotations);
    }
}
