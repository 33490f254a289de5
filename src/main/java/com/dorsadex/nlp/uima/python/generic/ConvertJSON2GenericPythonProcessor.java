/*
 * Converts JSON feature data the same way as the LibLinear converter, but writes it through a
 * GenericPythonOutcomeDataWriter.
 */
package com.dorsadex.nlp.uima.python.generic;

import com.dorsadex.mlbridge.ml.DataWriter;
import com.dorsadex.vds.nlp.liblinear.ConvertJSON2LibLinearProcessor;

import java.io.File;
import java.io.FileNotFoundException;

public class ConvertJSON2GenericPythonProcessor extends ConvertJSON2LibLinearProcessor {

    public ConvertJSON2GenericPythonProcessor(String modelFolder, String featureSource, String preferredClassOrderJson,
                                              String l2NormFile) {
        super(modelFolder, featureSource, preferredClassOrderJson, l2NormFile);
    }

    public ConvertJSON2GenericPythonProcessor(Builder builder) {
        super(builder);
    }

    @Override
    protected DataWriter<String> createDataWriter(File file) throws FileNotFoundException {
        // preferredClassOrderJson is inherited and goes to the writer, so outcome ordering follows
        // the configured class order.
        return new GenericPythonOutcomeDataWriter(file, preferredClassOrderJson);
    }

    /**
     * The self-typed generic parameters let the inherited fluent setters return this Builder, so a
     * chain ending in build() yields the Python subclass.
     */
    public static class Builder extends ConvertJSON2LibLinearProcessor.Builder<ConvertJSON2GenericPythonProcessor, Builder> {

        @Override
        public ConvertJSON2GenericPythonProcessor build() {
            return new ConvertJSON2GenericPythonProcessor(this);
        }

    }
}
