/*
 * Supplies a bean named "extractionProcessorConfiguration" that selects the aggregation hybrid
 * processor class for extraction.
 */
package com.dorsadex.automl.hypermodel.hybrid;

import com.dorsadex.nlp.uima.workflow.task.extract.ExtractionProcessorConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;

@ModelConfiguration
public class AggregationHybridModelConfiguration {

    @Named("extractionProcessorConfiguration")
    public ExtractionProcessorConfiguration extractionProcessorConfiguration() {
        // The processor is passed as a class, not as an instance.
        return new ExtractionProcessorConfiguration.Builder()
                .extractionProcessor(AggregationHybridModelExtractionDocumentProcessor.class)
                .build();
    }
}
