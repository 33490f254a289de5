/*
 * Holds the ExtractionDocumentProcessor subclass to use. The nested Builder records it through
 * extractionProcessor, and build copies it into a new configuration that getExtractionProcessor
 * reads back. If the builder setter is never called, the getter returns null.
 */
package com.dorsadex.nlp.uima.workflow.task.extract;

import com.dorsadex.vds.nlp.processor.ExtractionDocumentProcessor;

/**
 *
 * Configuration for Extraction  processors.
 * Allows specifying kind of {@link ExtractionDocumentProcessor} - i.e
 * {@link IeCompositeProcessor}
 *
 *
 */
public class ExtractionProcessorConfiguration {
    private Class<? extends ExtractionDocumentProcessor> extractionProcessor;

    public ExtractionProcessorConfiguration(Builder builder) {
        this.extractionProcessor = builder.extractionProcessor;
    }

    public Class<? extends ExtractionDocumentProcessor> getExtractionProcessor() {
        return extractionProcessor;
    }

    public static class Builder {
        private Class<? extends ExtractionDocumentProcessor> extractionProcessor;

        public Builder extractionProcessor(Class<? extends ExtractionDocumentProcessor> extractionProcessor) {
            this.extractionProcessor = extractionProcessor;
            return this;
        }

        public ExtractionProcessorConfiguration build() {
            return new ExtractionProcessorConfiguration(this);
        }
    }
}
