/*
 * Replaces each character other than digits, spaces, commas, dots or minus with a space.
 */
package com.dorsadex.nlp.uima.workflow.task.extract.processing;

public class NonNumberToSpaceNormalizer implements NumberPreprocessor {

    @Override
    public String preprocess(String text) {
        return text.trim().replaceAll("[^0-9 ,.\\-]", " ").trim();
    }

}
