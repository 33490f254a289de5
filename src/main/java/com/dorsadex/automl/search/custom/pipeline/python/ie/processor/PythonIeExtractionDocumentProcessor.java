/*
 * Builds the default composite processor for extraction with a custom Python pipeline. Settings
 * come from the params map with defaults, and the inherited models folder, fields and
 * configuration data are added before a PythonIeCompositeProcessor is built.
 */
package com.dorsadex.automl.search.custom.pipeline.python.ie.processor;

import com.dorsadex.automl.search.custom.CustomPipelineUtils;
import com.dorsadex.automl.search.custom.pipeline.python.ie.task.extract.PythonIeCompositeProcessor;
import com.dorsadex.nlp.uima.workflow.task.extract.IeCompositeProcessor;
import com.dorsadex.nlp.uima.workflow.task.extract.IeExtractionDocumentProcessor;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;

import java.nio.file.Path;
import java.util.Map;

public class PythonIeExtractionDocumentProcessor extends IeExtractionDocumentProcessor {

    public PythonIeExtractionDocumentProcessor(Path modelsFolder, Map<String, Object> params) {
        super(modelsFolder, params);
    }

    @Override
    protected IeCompositeProcessor getDefaultCompositeProcessor(ConfigurationData configurationData) {
        // Per-page extraction is always off for the ensemble primary model, whatever
        // "perPageExtraction" says. Otherwise it is false unless that parameter is given as true.
        boolean perPageExtraction = !isEnsemblePrimaryModel &&
                ParameterConvertionUtils.getAsBoolean(params.get("perPageExtraction"), false);

        // When the converter yields no value, three threads are used, and 50 feature-importance
        // entries are used further down.
        int numOfThreads = ParameterConvertionUtils.getAsInteger(params.get("numOfThreads")).orElse(3);
        boolean enableFeatureImportance =
                ParameterConvertionUtils.getAsBoolean(params.get("enableFeatureImportanceExplanation"), false);
        Integer featureImportanceCount = ParameterConvertionUtils.getAsInteger(params.get("featureImportanceCount"))
                .orElse(50);

        // outputFolder is not set on this builder, so the composite processor receives null and
        // passes a null output directory to each Python execution processor.
        return new PythonIeCompositeProcessor.Builder()
                .featureImportanceCount(featureImportanceCount)
                .customPipeline(CustomPipelineUtils.getPipeline(params))
                .modelsFolder(modelsFolder)
                .fields(fields)
                .configurationData(configurationData)
                .perPageExtraction(perPageExtraction)
                .enableFeatureImportance(enableFeatureImportance)
                .numOfThreads(numOfThreads)
                .build();
    }
}
