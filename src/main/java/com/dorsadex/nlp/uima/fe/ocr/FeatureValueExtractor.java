/*
 * Serializable base for per-line numeric values: a subclass fixes its name through the constructor
 * and computes the value in extract from the line and its page.
 */
package com.dorsadex.nlp.uima.fe.ocr;

import com.dorsadex.nlp.uima.types.LineAnnotation;
import com.dorsadex.nlp.uima.types.PageAnnotation;

import java.io.Serializable;

/**
 * Computes one numeric value of a line from its OCR coordinates on its page; the name becomes
 * part of the feature name.
 */
public abstract class FeatureValueExtractor implements Serializable {

    private final String name;

    protected FeatureValueExtractor(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract double extract(LineAnnotation line, PageAnnotation page);
}
