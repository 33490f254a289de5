/*
 * Supplies the SE20 steps for the base composer's per-fold loop. applyHeuristic runs fast feature
 * extraction on the fold's train split, filters features by minimum frequency and has a heuristic
 * task choose extractor ids into the fold config. featureExtract then runs full extraction with
 * that config, and aggregateAndConvert builds the model input from the remapped train list. Each
 * method rebuilds paths the base flow also uses, so the folder strings must stay in step with it.
 */
package com.dorsadex.automl.search.ie.composer;

import com.dorsadex.automl.search.heuristic.ApplyHeuristicFESearchTask;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.FastFeatureExtractionTask;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.FeatureExtractionTask;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.FeatureFilteringIeTask;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.IeAggregateAndConvertFeaturesTask;

import java.util.function.UnaryOperator;

/**
 * The variant of {@link BaseExtendedCrossValidationIeSubComposer} for using inside SE20
 */
public class ExtendedCrossValidationIeSe20SubComposer extends BaseExtendedCrossValidationIeSubComposer {
    public ExtendedCrossValidationIeSe20SubComposer(Se20Builder builder) {
        super(builder);
    }

    /**
     * Apply heuristic on the extended-cross-validation process
     */
    @Override
    protected void applyHeuristic() {
        //Path
        String workEvalFoldFastFeaturesHeuristics = workEvalFoldDir
              + "/fast-heuristics-features/";
        // Fast extraction writes results here and heuristic inputs to the folder above; the
        // filtering step reads this folder and the heuristic step reads the other.
        String workEvalFoldFastFeatures = workEvalFoldDir + "/fast-features/";

        // Reads the fold's filtered train set file and the config folder filled by the tokenizer
        // step. It refers to filtered-features.txt, which the filtering step that follows also
        // takes as its filteredFeaturesFile.
        addTask(createTaskName.apply("(CV) Fast Feature Extract"),
              new FastFeatureExtractionTask.Descriptor()
                    .feFeatureResultFolder(workEvalFoldFastFeatures)
                    .feConfigFolder(workEvalFoldConfigDir)
                    .feOutputFolder(workEvalFoldFastFeaturesHeuristics)
                    .field(subModelFieldJson)
                    .elementFilters(elementFilters)
                    .resourcesDir("${workingFolder}output/resources/")
                    .filteredFeaturesFile(workEvalFoldDir + "filtered-features.txt")
                    .submodelsResultsDir("${workingFolder}input/submodels/")
                    .annotatorTimeLimit(annotatorTimeLimit)
                    .numberOfAnnotatorTimeoutsToBan(numberOfAnnotatorTimeoutsToBan)
                    .featureExtractorTimeLimit(featureExtractorTimeLimit)
                    .numberOfFeatureExtractorTimeoutsToBan(numberOfFeatureExtractorTimeoutsToBan)
                    .compressFeatures(compressFeatures)
                    .parser(autoMLDocumentParser)
                    .trainingSetFolder(workEvalFeatureSplitFilteredTrainSetFileName));

        // Drops features below minFrequency; a null minFrequency is passed through as it is.
        addTask(createTaskName.apply("(CV) Feature Filtering"),
              new FeatureFilteringIeTask.Descriptor()
                    .filteredFeaturesFile(workEvalFoldDir + "filtered-features.txt")
                    .feFeatureResultFolder(workEvalFoldFastFeatures)
                    .minFeaturesFrequency(minFrequency));

        // Writes the chosen extractor ids into the fold config folder, which featureExtract then
        // uses as its config. The count is capped by searchEngineFeLimit, which is 0 when unset.
        addTask(createTaskName.apply("(CV) Apply Heuristic FE"),
              new ApplyHeuristicFESearchTask.Descriptor()
                    .heuristicInputPath(workEvalFoldFastFeaturesHeuristics)
                    .heuristicOutputPath(workEvalFoldDir + "heuristic-results.csv")
                    .bestIdsOutputPath(workEvalFoldConfigDir + "extractor-ids.txt")
                    .filteredFeaturesFile(workEvalFoldDir + "filtered-features.txt")
                    .configFilePath(workEvalFoldConfigFile)
                    .componentCountLimit(searchEngineFeLimit));
    }

    /**
     * Extract feature on the extended-cross-validation process
     */
    @Override
    protected void featureExtract() {
        //Path
        String workEvalFoldFeaturesDir = workEvalFoldDir + "/features/";
        // Unlike the fast step, full extraction runs over the all-tags training set rather than
        // the fold's train split.
        String workEvalFeatureSplitAllSet = "${workingFolder}"
              + "work/training-set-bytag/_all";

        // Writes to workEvalFoldDir + "/features/", the folder the base remap step reads, so the
        // two strings must match.
        addTask(createTaskName.apply("(CV) Feature Extract"),
              new FeatureExtractionTask.Descriptor()
                    .submodelsResultsDir("${workingFolder}input/submodels/")
                    .logFePerformanceStatistics(true)
                    .feConfigFolder(workEvalFoldConfigDir)
                    .elementFilters(elementFilters)
                    .feOutputFolder(workEvalFoldFeaturesDir)
                    .field(subModelFieldJson)
                    .filteredFeaturesFile(workEvalFoldDir + "filtered-features.txt")
                    .resourcesDir("${workingFolder}output/resources/")
                    .annotatorTimeLimit(annotatorTimeLimit)
                    .numberOfAnnotatorTimeoutsToBan(numberOfAnnotatorTimeoutsToBan)
                    .featureExtractorTimeLimit(featureExtractorTimeLimit)
                    .numberOfFeatureExtractorTimeoutsToBan(numberOfFeatureExtractorTimeoutsToBan)
                    .compressFeatures(compressFeatures)
                    .parser(autoMLDocumentParser)
                    .trainingSetFolder(workEvalFeatureSplitAllSet));
    }

    /**
     * Aggregate and convert feature on the extended-cross-validation process
     */
    @Override
    protected void aggregateAndConvert() {
        //Path
        UnaryOperator<String> splitFoldData = folder -> workEvalDir + folder
              + workFoldDir;
        // Matches the model folder the base Train and Evaluate steps use.
        String workEvalFoldModelDir = workEvalFoldDir + "model/";

        // Reads the trainSet.txt list written by the base remap step, so it only works after that
        // step.
        addTask(createTaskName.apply("(CV) Aggregate/Convert Features"),
              new IeAggregateAndConvertFeaturesTask.Descriptor()
                    .featuresFolder(splitFoldData.apply(SPLIT_FE_EXTENDED_FOLDER)
                          + "trainSet.txt")
                    .modelFolder(workEvalFoldModelDir)
                    .compressFeatures(compressFeatures)
                    .experimentId(expr("bestExperiment")));
    }

    /**
     * Binds B to itself, which makes the inherited setters return Se20Builder and build return the
     * SE20 composer.
     */
    public static class Se20Builder extends BaseExtendedCrossValidationIeSubComposer.Builder<Se20Builder> {
        public Se20Builder(String subModel, String subModelFieldJson) {
            super(subModel, subModelFieldJson);
        }

        @Override
        public ExtendedCrossValidationIeSe20SubComposer build() {
            return new ExtendedCrossValidationIeSe20SubComposer(this);
        }
    }
}
