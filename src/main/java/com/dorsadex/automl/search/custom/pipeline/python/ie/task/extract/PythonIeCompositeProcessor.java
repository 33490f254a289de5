/*
 * Extracts each field with a sub-pipeline built around a custom Python model.
 * getModelPipelineExecutor wraps a document consumer in a per-page or a whole-document executor.
 * Each time that consumer runs, it loads the field's parameters.json and builds an SDK annotator
 * processor, the Python execution processor and two post-processors. It then initialises them,
 * runs them in that order on the document, and destroys them. Paths can hold a ${workingDir}
 * placeholder, which is replaced by the models folder.
 */
package com.dorsadex.automl.search.custom.pipeline.python.ie.task.extract;

import com.google.common.collect.ImmutableMap;
import com.dorsadex.automl.annotator.ie.IeDocumentModeProcessor;
import com.dorsadex.automl.annotator.ie.chunk.ConvertChunkToFieldProcessor;
import com.dorsadex.automl.search.custom.CustomPipeline;
import com.dorsadex.automl.search.custom.CustomPipelineUtils;
import com.dorsadex.automl.search.custom.pipeline.python.ie.processor.PythonIeExecutionPipelineProcessor;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.api.parameter.sweeping.ParameterSpaceUtil;
import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.nlp.uima.workflow.task.extract.IeCompositeProcessor;
import com.dorsadex.nlp.uima.workflow.task.extract.executor.DocumentExecutor;
import com.dorsadex.nlp.uima.workflow.task.extract.executor.PerPageExecutor;
import com.dorsadex.nlp.uima.workflow.task.extract.executor.PipelineExecutor;
import com.dorsadex.nlp.uima.workflow.task.meta.SdkAnnotatorProcessor;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.text.StrSubstitutor;

public class PythonIeCompositeProcessor extends IeCompositeProcessor {

    private final CustomPipeline customPipeline;
    private final Path outputFolder;
    private final Integer featureImportanceCount;

    private PythonIeCompositeProcessor(Builder builder) {
        super(builder);
        customPipeline = builder.customPipeline;
        outputFolder = builder.outputFolder;
        featureImportanceCount = builder.featureImportanceCount;
    }

    /**
     * Does nothing; processors are built afresh inside each consumer call instead.
     */
    @Override
    protected void initPipelineGeneratorsCache() {

    }

    @Override
    protected PipelineExecutor getModelPipelineExecutor(FieldInfo fieldInfo, String documentContent) {
        // The consumer is created once per executor, but its processors and configuration are
        // rebuilt every time it runs.
        Consumer<Document> executionPipeline = createSubmodelPipeline(fieldInfo);
        DocumentParserConfigurationData modelDocumentParserConfiguration = getSubModelDocumentParserConfigurationData(fieldInfo);

        final PipelineExecutor executor;
        // Per-page runs use the AutoML parser from the configuration data and are told whether the
        // field is multi-valued. Whole-document runs use the inherited parser.
        if (isExtractPageByPage(documentContent)) {

            executor = new PerPageExecutor(
                    configurationData.getAutoMlParser(),
                    modelDocumentParserConfiguration,
                    executionPipeline,
                    fieldInfo.isMultiValue()
            );
        } else {
            executor = new DocumentExecutor(
                    parser,
                    modelDocumentParserConfiguration,
                    executionPipeline
            );
        }
        return executor;
    }

    private Consumer<Document> createSubmodelPipeline(FieldInfo fieldInfo) {
        // Building processors inside the lambda means no processor instance is reused between
        // calls, whether per page or per document.
        return document -> {
            List<AutoMLProcessor> processors = getSubModelProcessors(fieldInfo);
            executeSubModelProcessors(document, processors);
        };
    }

    private List<AutoMLProcessor> getSubModelProcessors(FieldInfo fieldInfo) {
        // Reading parameters.json on every call means a missing or unreadable file fails that
        // document's extraction rather than construction.
        Map<String, Object> configuration = ModelConfigurationUtils.loadExperimentConfiguration(getFeModelConfigurationPath(fieldInfo));
        List<AutoMLProcessor> processors = new ArrayList<>();
        processors.add(getSdkAnnotatorProcessor(configuration));
        processors.add(PythonIeExecutionPipelineProcessor.builder()
                .modelDir(injectWorkingDirToPath(modelsFolder.toString() + "/" + AutoMlFileUtils.escapeFolderName(fieldInfo.getCode()) + "/model/"))
                .outputDir(injectWorkingDirToPath(outputFolder != null ? outputFolder.toString() : null))
                .modelName(customPipeline.name())
                .pkgResource(CustomPipelineUtils.getPipelinePackageResource(customPipeline))
                .depsResource(CustomPipelineUtils.getPipelineDependenciesResource(customPipeline))
                .fieldInfo(fieldInfo)
                .enableFeatureImportance(enableFeatureImportance)
                .featureImportanceCount(featureImportanceCount)
                .build());
        // Post-processors go last, so they see the fields added by the Python processor's
        // processResult.
        processors.addAll(getPostAnnotatorProcessors());
        return processors;
    }

    private void executeSubModelProcessors(Document document, List<AutoMLProcessor> processors) {
        // Every processor is initialised before any of them processes, and all are destroyed
        // once processing ends, even if a processor fails.
        processors.forEach(e -> LifecycleEventExecutor.getInstance().executeInit(e, Collections.emptyMap()));
        try {
            processors.forEach(e -> e.process(document));
        } finally {
            processors.forEach(e -> LifecycleEventExecutor.getInstance().executeDestroy(e));
        }
    }

    private String getFeModelConfigurationPath(FieldInfo fieldInfo) {
        String subModel = AutoMlFileUtils.escapeFolderName(fieldInfo.getCode());
        // With models folder /m and escaped code "x", this gives /m/x/config/parameters.json.
        return modelsFolder.resolve(subModel).resolve("config").resolve("parameters.json").toFile().toString();
    }

    private AutoMLProcessor getSdkAnnotatorProcessor(Map<String, Object> executionConfiguration) {
        // Timeout settings missing from the configuration are passed as null. Interruption on
        // timeout is always off for these sub-pipelines.
        return new SdkAnnotatorProcessor.Builder()
                .annotators(ParameterSpaceUtil.wrapAsList(executionConfiguration.get("annotators")))
                .resourcesDir(injectWorkingDirToPath((String) executionConfiguration.get("resourcesDir")))
                .timeout(ParameterConvertionUtils.getAsInteger(executionConfiguration.get("annotatorTimeLimit")).orElse(null))
                .numOfTimeoutsToBan(ParameterConvertionUtils.getAsInteger(executionConfiguration.get("numberOfAnnotatorTimeoutsToBan")).orElse(null))
                .interruptOnTimeout(false)
                .build();
    }

    private String injectWorkingDirToPath(String path) {
        // With models folder /m, "${workingDir}/res" becomes "/m/res". A path without the
        // placeholder is returned unchanged.
        Map<String, String> params = ImmutableMap.of("workingDir", modelsFolder.toString());
        return new StrSubstitutor(params).replace(path);
    }

    private List<AutoMLProcessor> getPostAnnotatorProcessors() {
        // A new list is made per call, and IeDocumentModeProcessor is placed before
        // ConvertChunkToFieldProcessor.
        List<AutoMLProcessor> postProcessors = new ArrayList<>();
        postProcessors.add(new IeDocumentModeProcessor());
        postProcessors.add(new ConvertChunkToFieldProcessor());
        return postProcessors;
    }

    public static class Builder extends IeCompositeProcessor.Builder {

        private CustomPipeline customPipeline;
        private Path outputFolder;
        private Integer featureImportanceCount;

        public Builder customPipeline(CustomPipeline customPipeline) {
            this.customPipeline = customPipeline;
            return this;
        }

        public Builder outputFolder(Path outputFolder) {
            this.outputFolder = outputFolder;
            return this;
        }

        @Override
        public Builder featureImportanceCount(Integer featureImportanceCount) {
            this.featureImportanceCount = featureImportanceCount;
            return this;
        }

        /**
         * Returns the Python subclass typed as the base composite processor, so callers need no
         * cast to use it where an IeCompositeProcessor is expected.
         */
        @Override
        public IeCompositeProcessor build() {
            return new PythonIeCompositeProcessor(this);
        }
    }
}
