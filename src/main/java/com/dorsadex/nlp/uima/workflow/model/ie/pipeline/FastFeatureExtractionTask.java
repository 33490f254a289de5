/*
 * Supplies the parent feature-extraction task with a fast selection extractor. Its options come
 * from experiment configuration entries with defaults, from settings inherited from
 * FeatureExtractionTask, and from one extra folder parameter declared here.
 */
package com.dorsadex.nlp.uima.workflow.model.ie.pipeline;

import com.dorsadex.automl.fe.annotator.FastSelectionFeatureExtractionProcessor;
import com.dorsadex.nlp.automl.chunking.AutoMLChunking;
import com.dorsadex.nlp.automl.chunking.AutoMLExpandableBiesoChunking;
import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.nlp.model.Content;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Token;

import java.util.Map;

public class FastFeatureExtractionTask extends FeatureExtractionTask {


    private static final String PARAM_FEATURE_RESULT_FOLDER = "featureFilterFolder";

    @Parameter(PARAM_FEATURE_RESULT_FOLDER)
    private String featureResultFolder;


    @Override
    protected AutoMLProcessor createFeatureExtractionProcessor(Map<String, Object> configuration) {

        // The search, focus and chunking classes must be stored as Class objects, since any other
        // type fails the cast. Their defaults are Content, Token and
        // AutoMLExpandableBiesoChunking.
        Class<? extends Element> searchClass = (Class<? extends Element>) configuration.
                getOrDefault("searchTClass", Content.class);

        Class<? extends Element> focusClass = (Class<? extends Element>) configuration.
                getOrDefault("focusTClass", Token.class);

        Class<? extends AutoMLChunking> chunkingClass = (Class<? extends AutoMLChunking>) configuration.
                getOrDefault("chunkingClass", AutoMLExpandableBiesoChunking.class);

        // Each configuration value must match its cast: a Long window size, for instance, throws
        // ClassCastException. The defaults are a window of -1, the JSON text "[]" (an empty array)
        // for NER candidates, and false for the three flags. The other arguments, such as
        // elementFilters and feConfigFolder, are fields inherited from FeatureExtractionTask.
        return new FastSelectionFeatureExtractionProcessor.Builder(searchClass, focusClass, Chunk.class)
                .elementFilters(elementFilters)
                .feConfigFolder(feConfigFolder)
                .feHeuristicsResultFolder(feOutputFolder)
                .windowSizeAroundGoldAndNer((Integer) configuration.
                        getOrDefault("windowSizeAroundGoldAndNer", -1))
                .nerCandidatesJson((String) configuration.
                        getOrDefault("nerCandidates", "[]"))
                .removeDupValueTokens((Boolean) configuration.
                        getOrDefault("removeDupValueTokens", false))
                .ignoreSameDocument((Boolean) configuration.
                        getOrDefault("ignoreSameDocument", false))
                .skipPagesWithoutGolds((Boolean) configuration.
                        getOrDefault("skipPagesWithoutGolds", false))
                .compressFeatures(compressFeatures)
                .feTimeLimit(featureExtractorTimeLimit)
                .numOfTimeoutsToBan(numberOfFeatureExtractorTimeoutsToBan)
                .chunkingClass(chunkingClass)
                .feFeatureResultFolder(featureResultFolder)
                .build();
    }

    /**
     * Adds a setter for the feature result folder on top of the inherited descriptor setters. It
     * writes the same key the featureResultFolder field is bound to.
     */
    public static class Descriptor extends FeatureExtractionTask.Descriptor<FastFeatureExtractionTask> {

        public Descriptor() {
            super(FastFeatureExtractionTask.class);
        }

        public Descriptor feFeatureResultFolder(String feFeatureResultFolder) {
            return (Descriptor) parameter(PARAM_FEATURE_RESULT_FOLDER, feFeatureResultFolder);
        }
    }
}
