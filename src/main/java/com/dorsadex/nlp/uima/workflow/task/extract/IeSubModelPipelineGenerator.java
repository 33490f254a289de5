/*
 * Builds, runs and tears down the processor chain for one extraction field's sub-model. The chain
 * is configured from the field's parameters.json under the models folder: first an SDK annotator
 * processor, then a feature extraction processor, then fixed post-annotators, plus a checker
 * validation processor when that is enabled. The order of calls is init(), then any number of
 * documents through the consumer from prepareFeExtractionPipeline(), then destroy(). The nested
 * Builder collects the models folder, the field and the feature importance settings.
 */
package com.dorsadex.nlp.uima.workflow.task.extract;

import com.google.common.collect.ImmutableMap;
import com.dorsadex.automl.annotator.ie.IeDocumentModeProcessor;
import com.dorsadex.automl.annotator.ie.chunk.ConvertChunkToFieldProcessor;
import com.dorsadex.nlp.automl.chunking.AutoMLChunk;
import com.dorsadex.nlp.automl.chunking.AutoMLChunking;
import com.dorsadex.nlp.automl.chunking.AutoMLExpandableBiesoChunking;
import com.dorsadex.nlp.uima.annotator.ExecutionIeFeatureExtractionProcessor;
import com.dorsadex.nlp.uima.annotator.ie.sequence.SequenceOfBIESOTagsBidirectionalProcessor;
import com.dorsadex.nlp.uima.annotator.ie.sequence.SequenceOfBIESOTagsProcessor;
import com.dorsadex.nlp.uima.api.parameter.sweeping.ParameterSpaceUtil;
import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.nlp.uima.workflow.task.meta.CheckerModelValidationResultProcessor;
import com.dorsadex.nlp.uima.workflow.task.meta.SdkAnnotatorProcessor;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldType;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Content;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Token;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.text.StrSubstitutor;

public class IeSubModelPipelineGenerator {

    /**
     * Root folder with one subfolder per field sub-model. It is also the value substituted for
     * ${workingDir} in configured paths.
     */
    private final Path modelsFolder;
    private final FieldInfo fieldInfo;
    private final boolean enableFeatureImportance;
    private final Integer featureImportanceCount;

    /**
     * Null until init() runs. The consumer from prepareFeExtractionPipeline() and destroy() both
     * iterate this list, so calling either one before init() throws a NullPointerException.
     */
    private List<AutoMLProcessor> processors;

    public IeSubModelPipelineGenerator(Builder builder) {
        this.modelsFolder = builder.modelsFolder;
        this.fieldInfo = builder.fieldInfo;
        this.enableFeatureImportance = builder.enableFeatureImportance;
        this.featureImportanceCount = builder.featureImportanceCount;
    }

    /**
     * Builds the chain from the field's configuration and fires each processor's init lifecycle
     * event with an empty parameter map, in chain order.
     */
    public void init() {
        processors = getSubModelProcessors(fieldInfo);
        processors.forEach(processor -> LifecycleEventExecutor.getInstance()
                .executeInit(processor, Collections.emptyMap()));
    }

    /**
     * The lambda reads the processors field each time it is invoked, not when it is created, so it
     * always uses the list built by the latest init(). Each document passes through every
     * processor in list order.
     */
    public Consumer<Document> prepareFeExtractionPipeline() {
        return document -> processors.forEach(processor -> processor.process(document));
    }

    public void destroy() {
        processors.forEach(processor -> LifecycleEventExecutor.getInstance().executeDestroy(processor));
    }

    /**
     * The list order here is the execution order: SDK annotators first, feature extraction next,
     * post-annotators last. Each later step works on what the earlier ones added to the document.
     */
    private List<AutoMLProcessor> getSubModelProcessors(FieldInfo fieldInfo) {
        Map<String, Object> configuration = ModelConfigurationUtils.loadExperimentConfiguration(
                getFeModelConfigurationPath(fieldInfo));

        List<AutoMLProcessor> subModelProcessors = new ArrayList<>();

        subModelProcessors.add(getSdkAnnotatorProcessor(configuration));
        subModelProcessors.add(getFeatureExtractionProcessor(configuration, fieldInfo));
        subModelProcessors.addAll(getPostAnnotatorProcessors(configuration));

        return subModelProcessors;
    }

    /**
     * For a models folder /models and an escaped field code X, the result is
     * /models/X/config/parameters.json.
     */
    private String getFeModelConfigurationPath(FieldInfo fieldInfo) {
        String subModel = AutoMlFileUtils.escapeFolderName(fieldInfo.getCode());
        return modelsFolder.resolve(subModel).resolve("config").resolve("parameters.json").toFile().toString();
    }

    /**
     * Each time limit or ban count that getAsInteger yields no value for is passed as null.
     * Timeouts are set not to interrupt the running annotator.
     */
    private AutoMLProcessor getSdkAnnotatorProcessor(Map<String, Object> configuration) {
        return new SdkAnnotatorProcessor.Builder()
                .annotators(ParameterSpaceUtil.wrapAsList(configuration.get("annotators")))
                .resourcesDir(injectWorkingDirToPath((String) configuration.get("resourcesDir")))
                .timeout(ParameterConvertionUtils.getAsInteger(configuration.get("annotatorTimeLimit")).orElse(null))
                .numOfTimeoutsToBan(ParameterConvertionUtils.getAsInteger(configuration.get("numberOfAnnotatorTimeoutsToBan")).orElse(null))
                .interruptOnTimeout(false)
                .build();
    }

    /**
     * The searchTClass, focusTClass and chunkingClass entries must already be Class objects,
     * because they are cast rather than parsed. Their defaults are Content, Token and
     * AutoMLExpandableBiesoChunking. keepOnlyHighestScoredChunks defaults to true and
     * normalizeScore to false.
     */
    private AutoMLProcessor getFeatureExtractionProcessor(Map<String, Object> configuration, FieldInfo fieldInfo) {
        Class<? extends Element> searchClass = (Class<? extends Element>) configuration.getOrDefault("searchTClass", Content.class);
        Class<? extends Element> focusClass = (Class<? extends Element>) configuration.getOrDefault("focusTClass", Token.class);
        Class<? extends AutoMLChunking> chunkingClass = (Class<? extends AutoMLChunking>) configuration.getOrDefault("chunkingClass", AutoMLExpandableBiesoChunking.class);

        boolean keepOnlyHighestScoredChunks = ParameterConvertionUtils.getAsBoolean(configuration.get("keepOnlyHighestScoredChunks"), true);
        boolean needToNormalizeScore = ParameterConvertionUtils.getAsBoolean(configuration.get("normalizeScore"), false);

        String classifierJarPath = injectWorkingDirToPath((String) configuration.get("classifierJarPath"));
        String checkerModelPath = injectWorkingDirToPath((String) configuration.get("checkerModelFolder"));

        // This reads the same key as getPostAnnotatorProcessors. So checker scoring in this
        // processor and the CheckerModelValidationResultProcessor appended later are switched on
        // or off together.
        boolean applyCheckerModel = isApplyCheckerModel(configuration);
        // FULL_ADDRESS fields default to the bidirectional BIESO sequence processor and every
        // other field type to the plain one. A sequenceOfOutcomeProcessorClassName entry in the
        // configuration overrides either default.
        String defaultSequenceOfOutcomeProcessor = FieldType.FULL_ADDRESS.equals(fieldInfo.getType()) ?
                SequenceOfBIESOTagsBidirectionalProcessor.class.getName() :
                SequenceOfBIESOTagsProcessor.class.getName();

        String sequenceOfOutcomePostProcessor = (String) configuration.getOrDefault("sequenceOfOutcomeProcessorClassName", defaultSequenceOfOutcomeProcessor);
        Integer featureExtractorTimeLimit = ParameterConvertionUtils.getAsInteger(configuration.get("featureExtractorTimeLimit")).orElse(null);
        Integer numberOfFeatureExtractorTimeoutsToBan = ParameterConvertionUtils.getAsInteger(configuration.get("numberOfFeatureExtractorTimeoutsToBan")).orElse(null);
        boolean logFePerformanceStatistics = ParameterConvertionUtils.getAsBoolean(configuration.get("logFePerformanceStatistics"), false);
        List<FeatureExtractor<?>> featureExtractors = ParameterSpaceUtil.wrapAsList(configuration.get("FE"));
        String featureAdapterClassName = (String) configuration.get("featureAdapterClassName");

        return new ExecutionIeFeatureExtractionProcessor.Builder(searchClass, focusClass, AutoMLChunk.class)
                .classifierJarPath(classifierJarPath)
                .fieldInfo(fieldInfo)
                .keepOnlyHighestScoredChunks(keepOnlyHighestScoredChunks)
                .needToNormalizeScore(needToNormalizeScore)
                .enableFeatureImportance(enableFeatureImportance)
                .featureImportanceCount(featureImportanceCount)
                .sequenceOfOutcomeProcessorClassName(sequenceOfOutcomePostProcessor)
                .featureAdapter(featureAdapterClassName)
                .checkerModelFolder(checkerModelPath)
                .applyCheckerModel(applyCheckerModel)
                .feTimeLimit(featureExtractorTimeLimit)
                .numOfTimeoutsToBan(numberOfFeatureExtractorTimeoutsToBan)
                .logFePerformanceStatistics(logFePerformanceStatistics)
                .featureExtractors(featureExtractors)
                .interruptOnTimeout(false)
                .chunkingClass(chunkingClass)
                .build();
    }

    /**
     * Replaces ${workingDir} placeholders with the models folder path. For example, with folder
     * /models, "${workingDir}/res" becomes "/models/res". A path without placeholders comes back
     * unchanged.
     */
    private String injectWorkingDirToPath(String path) {
        Map<String, String> params = ImmutableMap.of("workingDir", modelsFolder.toString());
        return new StrSubstitutor(params).replace(path);
    }

    private List<AutoMLProcessor> getPostAnnotatorProcessors(Map<String, Object> feExecutionConfiguration) {
        List<AutoMLProcessor> postProcessors = new ArrayList<>();
        postProcessors.add(new IeDocumentModeProcessor());
        postProcessors.add(new ConvertChunkToFieldProcessor());

        // Appended last, so validation runs after chunks have been converted to fields.
        if (isApplyCheckerModel(feExecutionConfiguration)) {
            postProcessors.add(new CheckerModelValidationResultProcessor());
        }

        return postProcessors;
    }

    private boolean isApplyCheckerModel(Map<String, Object> feExecutionConfiguration) {
        return ParameterConvertionUtils.getAsBoolean(feExecutionConfiguration.get("applyCheckerModelOnExecution"), false);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Unset fields stay null or false, and build() does not check them. A missing modelsFolder or
     * fieldInfo only fails when init() resolves the configuration path.
     */
    public static class Builder {
        private Path modelsFolder;
        private FieldInfo fieldInfo;
        private boolean enableFeatureImportance;
        private Integer featureImportanceCount;

        public Builder modelsFolder(Path modelsFolder) {
            this.modelsFolder = modelsFolder;
            return this;
        }

        public Builder fieldInfo(FieldInfo fieldInfo) {
            this.fieldInfo = fieldInfo;
            return this;
        }

        public Builder enableFeatureImportance(boolean enableFeatureImportance) {
            this.enableFeatureImportance = enableFeatureImportance;
            return this;
        }

        public Builder featureImportanceCount(Integer featureImportanceCount) {
            this.featureImportanceCount = featureImportanceCount;
            return this;
        }

        public IeSubModelPipelineGenerator build() {
            return new IeSubModelPipelineGenerator(this);
        }
    }
}
