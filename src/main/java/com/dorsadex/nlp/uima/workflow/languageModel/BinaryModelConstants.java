/*
 * Defines two string constants naming a negative and a positive class; the private constructor
 * blocks instantiation.
 */
package com.dorsadex.nlp.uima.workflow.languageModel;

public final class BinaryModelConstants {

    public static final String NEGATIVE_CLASS_NAME = "negativeClass";
    public static final String POSITIVE_CLASS_NAME = "positiveClass";

    private BinaryModelConstants() {
    }
}
