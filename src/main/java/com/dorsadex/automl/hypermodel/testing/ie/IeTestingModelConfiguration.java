/*
 * Supplies the IE test model's extraction settings, which select only the IE test processor class.
 */
package com.dorsadex.automl.hypermodel.testing.ie;

import com.dorsadex.nlp.uima.workflow.task.extract.ExtractionProcessorConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;

@ModelConfiguration
public class IeTestingModelConfiguration {

    /**
     * The bean name extractionProcessorConfiguration must match what the framework looks up, and
     * the configured class has the (Path, Map) constructor.
     */
    @Named("extractionProcessorConfiguration")
    public ExtractionProcessorConfiguration extractionProcessorConfiguration() {
        return new ExtractionProcessorConfiguration.Builder()
                .extractionProcessor(IeTestingExtractionDocumentProcessor.class)
                .build();
    }
}
