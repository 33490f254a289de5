package com.dorsadex.automl.hypermodel.hybrid;

import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.nlp.processor.ExtractionDocumentProcessor;

import java.nio.file.Path;
import java.util.Map;

public class AggregationHybridModelExtractionDocumentProcessor implements ExtractionDocumentProcessor {
    public static final String PARAM_HYBRID_SUBMODELS_RESULTS = "hybridSubModelsResults";

    private final Map<String, Object> params;

    public AggregationHybridModelExtractionDocumentProcessor(Path modelsFolder, Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public String process(DocumentDefinition extractionDocument) {
        // Ignores the document and returns the "hybridSubModelsResults" parameter as-is. Returns
        // null if absent; throws ClassCastException if it is not a String.
        return (String) params.get(PARAM_HYBRID_SUBMODELS_RESULTS);
    }

}
