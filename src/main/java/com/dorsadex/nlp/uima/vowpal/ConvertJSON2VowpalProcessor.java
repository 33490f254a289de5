/*
 * Converts JSON input to Vowpal-Wabbit feature files by reusing the LibLinear conversion flow and
 * swapping in a VowpalDataWriter for each output file. The builder's multiClassClassification
 * flag, false unless set, picks the writer's outcome coding.
 */
package com.dorsadex.nlp.uima.vowpal;

import com.dorsadex.mlbridge.ml.DataWriter;
import com.dorsadex.vds.nlp.liblinear.ConvertJSON2LibLinearProcessor;

import java.io.File;
import java.io.IOException;

/**
 * Extracts Vowpal-Wabbit features from JSONs
 */
public class ConvertJSON2VowpalProcessor extends ConvertJSON2LibLinearProcessor {

    private boolean multiClassClassification;

    public ConvertJSON2VowpalProcessor(Builder builder) {
        super(builder);
        this.multiClassClassification = builder.multiClassClassification;
    }

    @Override
    protected DataWriter<String> createDataWriter(File outputFile) throws IOException {
        // True gives outcome codes 1, 2, 3 and so on; false gives -1, 1, 3 and so on.
        return new VowpalDataWriter(outputFile, multiClassClassification);
    }

    public static class Builder extends ConvertJSON2LibLinearProcessor.Builder<ConvertJSON2VowpalProcessor, Builder> {

        private boolean multiClassClassification;

        public Builder multiClassClassification(boolean multiClassClassification) {
            this.multiClassClassification = multiClassClassification;
            return this;
        }

        @Override
        public ConvertJSON2VowpalProcessor build() {
            return new ConvertJSON2VowpalProcessor(this);
        }
    }
}
