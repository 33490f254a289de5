/*
 * Supplies the classification test model's extraction settings, which consist only of the
 * processor class to use.
 */
package com.dorsadex.automl.hypermodel.testing.classification;

import com.dorsadex.nlp.uima.workflow.task.extract.ExtractionProcessorConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;

@ModelConfiguration
public class ClassificationTestingModelConfiguration {

    /**
     * The bean name must be extractionProcessorConfiguration. The configured class is the
     * classification test processor, which has the (Path, Map) constructor.
     */
    @Named("extractionProcessorConfiguration")
    public ExtractionProcessorConfiguration extractionProcessorConfiguration() {
        return new ExtractionProcessorConfiguration.Builder()
                .extractionProcessor(ClassificationTestingExtractionDocumentProcessor.class)
                .build();
    }
}
