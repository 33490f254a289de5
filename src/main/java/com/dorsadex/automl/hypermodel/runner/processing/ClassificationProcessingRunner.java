/*
 * Builds statistics documents for classification models: the model's own parser reads the input
 * folder with an empty parser configuration, and each document is annotated with labels read from
 * the meta-data folder. It uses the base class's calculator parameters and definition generator
 * unchanged.
 */
package com.dorsadex.automl.hypermodel.runner.processing;

import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParserIterator;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.nlp.uima.workflow.task.meta.AutoMLMetaDataLabelAnnotator;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.nlp.statistics.AutoMLDocumentIterator;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Classifier PP runner
 */
public class ClassificationProcessingRunner extends BaseProcessingRunner {

    @Override
    protected Iterator<Document> getDocumentIterator(Hypermodel model, Path input, Path extractMetaData, Path output) {
        AutoMLDocumentParser documentParser = getParser(model);
        DocumentParserConfigurationData parserConfigurationData = DocumentParserConfigurationData.emptyConfiguration();
        // The input path is passed as given, not made absolute, unlike in the other runners.
        AutoMLDocumentParserIterator parserIterator = new AutoMLDocumentParserIterator(documentParser, input.toString(), parserConfigurationData);
        List<AutoMLProcessor> metaDataTagAnnotators = new ArrayList<>();
        metaDataTagAnnotators.add(new AutoMLMetaDataLabelAnnotator(extractMetaData.toAbsolutePath().toString()));
        return new AutoMLDocumentIterator(parserIterator, metaDataTagAnnotators);
    }

    /**
     * Builds the configuration from hyperModelClass alone, not from the run parameters used by the
     * base statistics pass.
     */
    private AutoMLDocumentParser getParser(Hypermodel model) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("hyperModelClass", model.getClass().getName());
        return model.getFixedConfigurationData(parameters).getAutoMlParser();
    }
}
