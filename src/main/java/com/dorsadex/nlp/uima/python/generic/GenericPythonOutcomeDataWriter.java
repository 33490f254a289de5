/*
 * Writes features in the inherited SVM string-outcome format, overriding only which classifier
 * builder is paired with the written data, so the output is loaded by the generic python
 * classifier.
 */
package com.dorsadex.nlp.uima.python.generic;

import com.dorsadex.nlp.uima.liblinear.BaseSvmStringOutcomeDataWriter;

import java.io.File;
import java.io.FileNotFoundException;

public class GenericPythonOutcomeDataWriter extends BaseSvmStringOutcomeDataWriter {

    /**
     * The preferred class order is passed through unchanged to the SVM writer.
     */
    public GenericPythonOutcomeDataWriter(File outputDirectory, String preferredClassOrderJson) throws FileNotFoundException {
        super(outputDirectory, preferredClassOrderJson);
    }

    public GenericPythonOutcomeDataWriter(File outputDirectory) throws FileNotFoundException {
        super(outputDirectory);
    }

    /**
     * Each call creates a new builder, so no builder state is shared between calls.
     */
    @Override
    protected GenericPythonOutcomeClassifierBuilder newClassifierBuilder() {
        return new GenericPythonOutcomeClassifierBuilder();
    }
}
