/*
 * Two constants; a switch over this enum covers exactly these cases.
 */
package com.dorsadex.nlp.uima.annotator;

/**
 * The kind of document an annotator adapter builds over the CAS: information extraction or
 * classification.
 */
public enum AnnotatorProcessingType {
    IE,
    CLASSIFICATION
}
