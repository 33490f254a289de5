package com.dorsadex.automl.hypermodel.hybrid;

import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.nlp.processor.ExtractionDocumentProcessor;

import java.nio.file.Path;
import java.util.Map;

public class AggregationHybridModelExtractionDocumentProcessor implements ExtractionDocumentProcessor {
    public static final String PARAM_HYBRID_SUBMODELS_RESULTS = "hybridSubModelsResults";

    public AggregationHybridModelExtractionDocumentProcessor(Path modelsFolder, Map<String, Object> params) {
    }

    @Override
    public String process(DocumentDefinition extractionDocument) {
        // Ignores the document content and returns the request's "hybridSubModelsResults" parameter
        // as-is, which the execution service hands on among the sub model results. Returns null if
        // absent.
        Map<String, String> subModelResults = extractionDocument.getSubModelResults();
        return subModelResults == null ? null : subModelResults.get(PARAM_HYBRID_SUBMODELS_RESULTS);
    }

}
