/*
 * Sets up classification extraction with a custom Python pipeline. The processor list puts the SDK
 * annotator processor ahead of a Python execution processor. The entry-point variant is used when
 * the pipeline names an entry point, and the plain variant otherwise. Results are converted by a
 * PythonClassificationResultTransformer configured with isSubModel.
 */
package com.dorsadex.automl.search.custom.pipeline.python.classify.processor;

import com.dorsadex.automl.search.custom.CustomPipeline;
import com.dorsadex.automl.search.custom.CustomPipelineUtils;
import com.dorsadex.automl.search.custom.pipeline.python.classify.transformer.PythonClassificationResultTransformer;
import com.dorsadex.nlp.uima.workflow.model.classify.binary.singlemulti.pipeline.ClassificationExtractionDocumentProcessor;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.vds.nlp.annotator.AutoMLTransformer;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.nlp.model.ClassificationDocument;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

public class PythonClassificationExtractionDocumentProcessor extends ClassificationExtractionDocumentProcessor {

    private final CustomPipeline customPipeline;

    public PythonClassificationExtractionDocumentProcessor(Path modelsFolder, Map<String, Object> params) {
        super(modelsFolder, params);
        // The pipeline is resolved from params once, at construction. Its entry point, name and
        // resources decide which processor is built and how.
        this.customPipeline = CustomPipelineUtils.getPipeline(params);
    }

    @Override
    protected List<AutoMLProcessor> prepareDocumentProcessors() {
        List<AutoMLProcessor> processors = new ArrayList<>();

        Map<String, Object> experimentConfiguration = getExperimentConfiguration();
        // The SDK annotator processor goes into the list before the Python execution processor,
        // and both are rebuilt on each call.
        processors.add(getSdkAnnotatorProcessor(experimentConfiguration));
        processors.add(getPythonCustomExecutionPipelineProcessor());

        return processors;
    }

    @Override
    protected AutoMLTransformer<ClassificationDocument> getAutoMLTransformer() {
        return new PythonClassificationResultTransformer.Builder()
                .isSubModel(isSubModel)
                .build();
    }

    private AutoMLProcessor getPythonCustomExecutionPipelineProcessor() {
        // Feature importance stays off unless enableFeatureImportanceExplanation converts to true.
        // A missing key gives false.
        boolean enableFeatureImportance = ParameterConvertionUtils.getAsBoolean(params.get("enableFeatureImportanceExplanation"), false);

        // When getAsInteger yields an empty Optional, for example because the key is absent, the
        // count defaults to 50.
        Integer featureImportanceCount = ParameterConvertionUtils.getAsInteger(params.get("featureImportanceCount")).orElse(50);

        // hasText is false for null, empty or whitespace-only values, so an entry point of "  "
        // falls through to the plain processor.
        if (StringUtils.hasText(customPipeline.entryPoint())) {
            return EntryPointPythonClassificationExecutionPipelineProcessor.builder()
                    .enableFeatureImportance(enableFeatureImportance)
                    .featureImportanceCount(featureImportanceCount)
                    .modelDir(injectWorkingDirToPath(modelsFolder.toString()))
                    .entryPoint(customPipeline.entryPoint())
                    .outputDir(injectWorkingDirToPath(outputFolder != null ? outputFolder.toString() : null))
                    .modelName(customPipeline.name())
                    .pkgResource(CustomPipelineUtils.getPipelinePackageResource(customPipeline))
                    .depsResource(CustomPipelineUtils.getPipelineDependenciesResource(customPipeline))
                    .build();
        } else {
            // Same settings as the entry-point branch, minus the entry point.
            return PythonClassificationExecutionPipelineProcessor.builder()
                    .enableFeatureImportance(enableFeatureImportance)
                    .featureImportanceCount(featureImportanceCount)
                    .modelDir(injectWorkingDirToPath(modelsFolder.toString()))
                    .outputDir(injectWorkingDirToPath(outputFolder != null ? outputFolder.toString() : null))
                    .modelName(customPipeline.name())
                    .pkgResource(CustomPipelineUtils.getPipelinePackageResource(customPipeline))
                    .depsResource(CustomPipelineUtils.getPipelineDependenciesResource(customPipeline))
                    .build();
        }
    }

}
