package com.dorsadex.vds.nlp.uima.model;

/**
 * Marker interface for UIMA elements that allow to remove UIMA annotation.
 */
public interface UimaRemovableElement {
}
