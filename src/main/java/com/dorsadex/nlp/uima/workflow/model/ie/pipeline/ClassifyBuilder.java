/*
 * Assembles a classification pipeline from a string-keyed parameter map. It reads feature files
 * from a folder, classifies them with the annotator that the ML config supplies for the model
 * folder, and post-processes outcome sequences. It then optionally writes outcome scores, groups
 * outcomes into model result chunks, optionally keeps only the highest-scored chunks, and writes
 * results, plus metadata when a folder is given. Components are added in this order, so each stage
 * works on annotations produced by the earlier ones. The experiment configuration derived from
 * params supplies both the ML config and the chunking class.
 */
package com.dorsadex.nlp.uima.workflow.model.ie.pipeline;

import com.dorsadex.nlp.uima.annotator.ChunkingAnnotator;
import com.dorsadex.nlp.uima.annotator.ie.WriteOutcomeScoresAnnotator;
import com.dorsadex.nlp.uima.annotator.ie.result.BaseWriteResultsAnnotator;
import com.dorsadex.nlp.uima.annotator.ie.result.KeepOnlyHighestScoredModelResultChunksAnnotator;
import com.dorsadex.nlp.uima.annotator.ie.result.PositionBasedWriteResultsAnnotator;
import com.dorsadex.nlp.uima.annotator.ie.result.ValueBasedWriteResultsAnnotator;
import com.dorsadex.nlp.uima.annotator.ie.sequence.SequenceProcessAnnotator;
import com.dorsadex.nlp.uima.api.wrapper.IMlConfig;
import com.dorsadex.nlp.uima.pipeline.workflow.CustomWorkflowPipeline;
import com.dorsadex.nlp.uima.pipeline.workflow.IPipeline;
import com.dorsadex.nlp.uima.reader.AdvancedUriCollectionReader;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.builder.IPipelineBuilder;
import com.dorsadex.nlp.uima.workflow.builder.PipelineDescriptor;
import com.dorsadex.nlp.uima.workflow.task.meta.MetaDataWriteAnnotator;
import com.dorsadex.nlp.uima.workflow.task.meta.handler.AnnotationMetaDataHandler;
import com.dorsadex.nlp.uima.workflow.task.meta.handler.ModelResultChunkMetaDataHandler;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;

/**
 * Classification pipeline builder.
 * It is used to build final classification pipeline by connecting all necessary pipeline components.
 *
 * @see PipelineDescriptor
 */
@SuppressWarnings({"unchecked", "WeakerAccess"})
public class ClassifyBuilder implements IPipelineBuilder {
    public static final String PARAM_FEATURES_FOLDER = "featuresFolder";
    public static final String PARAM_MODEL_FOLDER = "modelFolder";
    public static final String KEEP_ONLY_HIGHEST_SCORED = "keepOnlyHighestScored";
    public static final String PARAM_META_DATA_FOLDER = "metaDataFolder";
    public static final String PARAM_DETAILED_RESULTS = "detailedResults";
    public static final String PARAM_EXPERIMENT_ID = "classifyDetailedResults";
    public static final String PARAM_OUTCOMES_FOLDER = "outcomesFolder";
    public static final String PARAM_META_DATA_HANDLER = "paramMetaDataHandler";
    public static final String PARAM_FIELD_NAME = "fieldName";

    @Override
    public IPipeline buildPipeline(final Map<String, Object> params) throws Exception {
        // These values must be String or null; any other type fails here with a
        // ClassCastException.
        final String featuresFolder = (String) params.get(PARAM_FEATURES_FOLDER);
        final String modelFolder = (String) params.get(PARAM_MODEL_FOLDER);
        final String outcomesFolder = (String) params.get(PARAM_OUTCOMES_FOLDER);
        final Map<String, Object> configuration = ModelConfigurationUtils.getExperimentConfiguration(params);
        final CustomWorkflowPipeline pipeline = new CustomWorkflowPipeline("Classify");
        pipeline.setCollectionReader(AdvancedUriCollectionReader.getDescriptionFromDirectory(featuresFolder));
        final IMlConfig mlConfig = ModelConfigurationUtils.getMlConfig(configuration);
        pipeline.addComponent("Classify Annotator", mlConfig.getClassifyAnnotator(modelFolder));
        // The sequence processor class name is read under a literal key rather than one of the
        // constants above.
        pipeline.addComponent("Sequence Processor", new SequenceProcessAnnotator.Builder()
                .sequenceProcessorClass((String) params.get("sequenceOfOutcomeProcessorClassName")).build());
        // With no outcomes folder, score writing is left out and the pipeline goes straight to
        // chunking.
        if (outcomesFolder != null) {
            pipeline.addComponent("Write Outcome Scores", new WriteOutcomeScoresAnnotator.Builder()
                    .outcomesFolder(outcomesFolder).build());
        }
        // The chunking class comes from the experiment configuration, while the fold name comes
        // from the raw params.
        pipeline.addComponent("Create Model Result Chunks",
                ChunkingAnnotator.getDescription((Class) configuration.get("chunkingClass"),
                        (String) params.get("foldName")));
        // If the key is absent, the default follows mlConfig.isSingleValueBased(). If it is
        // present, it must be a String: only "true", ignoring case, enables filtering, and any
        // other text disables it. A Boolean value would fail the cast.
        final boolean keepOnlyHighestScored = Boolean.parseBoolean((String)
                params.getOrDefault(KEEP_ONLY_HIGHEST_SCORED, String.valueOf(mlConfig.isSingleValueBased())));
        if (keepOnlyHighestScored) {
            pipeline.addComponent(new KeepOnlyHighestScoredModelResultChunksAnnotator.Builder(
                    "Keep Only Highest Scored Model Result Chunks"));
        }
        // The write stage is added after the optional filter, so results reflect only the chunks
        // that survive it.
        pipeline.addComponent("Write Results", createWriteResultsAnnotator(mlConfig, params));

        final String metaDataFolder = (String) params.get(PARAM_META_DATA_FOLDER);
        final String metaDataHandler = (String) params.get(PARAM_META_DATA_HANDLER);
        // The metadata writer is added only when a folder is given. It receives a single handler.
        if (metaDataFolder != null) {
            pipeline.addComponent("Meta Data Output",
                    MetaDataWriteAnnotator.getDescription(metaDataFolder,
                            Collections.singletonList(resolveHandler(metaDataHandler))));
        }
        return pipeline;
    }

    // A non-blank string is treated as a JSON-serialized handler and cast to
    // AnnotationMetaDataHandler. A null or blank string falls back to
    // ModelResultChunkMetaDataHandler.
    private AnnotationMetaDataHandler resolveHandler(String metaDataHandler) throws IOException {
        if (StringUtils.isNoneBlank(metaDataHandler)) {
            return (AnnotationMetaDataHandler) JsonSerializationUtil.readObjectFromString(metaDataHandler);
        }
        return new ModelResultChunkMetaDataHandler();
    }

    // Value-based evaluation picks the value-based writer and passes it the case-sensitivity and
    // punctuation settings; otherwise the position-based writer is used. Output folder, field name
    // and fold name are set on whichever builder was chosen.
    private AnalysisEngineDescription createWriteResultsAnnotator(final IMlConfig mlConfig, final Map<String, Object> params) throws ResourceInitializationException {
        final BaseWriteResultsAnnotator.Builder<?> builder;
        if (mlConfig.isValueBasedEvaluation()) {
            builder = new ValueBasedWriteResultsAnnotator.Builder()
                    .isCaseSensitive(mlConfig.isCaseSensitive())
                    .isPuncCharPrefixSuffixIncluded(mlConfig.isPuncCharPrefixSuffixIncluded());
        } else {
            builder = new PositionBasedWriteResultsAnnotator.Builder();
        }
        builder.outputFolder((String) params.get(PARAM_DETAILED_RESULTS))
                .fieldName((String) params.get(PARAM_FIELD_NAME))
                .foldName((String) params.get("foldName"));
        return builder.build();
    }

    /**
     * Builder descriptor.
     */
    public static class Descriptor extends PipelineDescriptor<ClassifyBuilder> {
        public Descriptor() {
            super(null);
        }

        public Descriptor(final String name) {
            super(ClassifyBuilder.class, name);
        }

        /**
         * Narrows the return type so that chained addParam calls keep the Descriptor type.
         */
        @Override
        public Descriptor addParam(final String key, final String value) {
            return (Descriptor) super.addParam(key, value);
        }
    }
}
