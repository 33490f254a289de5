/*
 * Builds the Search Engine 2.0 workflow for one information-extraction field by adding tasks and
 * subflows through the inherited addTask and addSubFlow. The methods pass data to each other only
 * through shared path strings under the per-model eval folder. The fast extraction and filtering
 * steps name filtered-features.txt. The heuristic step writes extractor ids into config/, and
 * later feature extraction reads that config folder. The features/ folder filled by full
 * extraction is what the full-train aggregation reads. A task that reads one of these paths
 * therefore has to be added after the task that produces it.
 */
package com.dorsadex.automl.search.ie.composer;

import com.dorsadex.automl.search.heuristic.ApplyHeuristicFESearchTask;
import com.dorsadex.nlp.uima.workflow.composer.ComposerDefaultConfig;
import com.dorsadex.nlp.uima.workflow.model.Capabilities;
import com.dorsadex.nlp.uima.workflow.model.Capability;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.FastFeatureExtractionTask;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.FeatureExtractionTask;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.FeatureFilteringIeTask;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.IeAggregateAndConvertFeaturesTask;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.WriteIeFeatureImportanceHeuristicTask;
import com.dorsadex.nlp.uima.workflow.task.extract.IeExtractionPipelineParameterWriterTask;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.vds.composer.util.ComposerUtil;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;

import java.util.function.UnaryOperator;

/**
 * <p>
 * IE composer that uses Search Engine 2.0.
 * </p>
 */
@Capabilities(Capability.SEARCH_ENGINE_2_0)
public class IeSe20Composer extends BaseIeSeComposer {

    /**
     * Registers one subflow that runs cross-validated training and evaluation for this field. It
     * is configured from composer parameters, the hypermodel's fixed configuration and the field's
     * own properties.
     */
    @Override
    protected void extendedStatisticsSubComposer(FieldInfo field) {
        // Uses DEFAULT_COMPRESS_FEATURE when the parameter is absent; the same lookup is repeated
        // in every method so all tasks agree on compression.
        boolean compressFeatures = composerParameters.getParamAsBool("compressFeatures", DEFAULT_COMPRESS_FEATURE);
        String subModel = field.getCode();
        // The value goes through String.valueOf and is parsed back with Integer.valueOf inside the
        // try block. A non-numeric setting such as "abc" fails there and surfaces as an
        // SdkException.
        String minFrequency = String.valueOf(composerParameters.getParamOrDefault("minFeaturesFrequency", 10));
        ConfigurationData fixedConfigurationData = hypermodel.getFixedConfigurationData(params);
        // A per-field "searchEngineFeLimit" property overrides the default; for example "25" gives
        // 25. Parsing happens before the try block, so a non-numeric property throws
        // NumberFormatException unwrapped.
        int searchEngineFeLimit = field.getProperties().get("searchEngineFeLimit") == null ?
                DEFAULT_SEARCH_ENGINE_FE_LIMIT : Integer.parseInt(field.getProperties().get("searchEngineFeLimit"));

        // Any checked or unchecked failure while building or registering the subflow is rethrown
        // as SdkException, so callers see a single exception type.
        try {
            addSubFlow(ComposerUtil.addPrefix("Extended CV Train + Eval", subModel), new ExtendedCrossValidationIeSe20SubComposer
                    .Se20Builder(subModel, FieldInfoJsonUtils.wrapFieldInfo(field))
                    .compressFeatures(compressFeatures)
                    .annotatorTimeLimit(composerParameters.getParamAsInteger("annotatorTimeLimit"))
                    .numberOfAnnotatorTimeoutsToBan(composerParameters.getParamAsInteger("numberOfAnnotatorTimeoutsToBan"))
                    .featureExtractorTimeLimit(composerParameters.getParamAsInteger("featureExtractorTimeLimit"))
                    .numberOfFeatureExtractorTimeoutsToBan(composerParameters.getParamAsInteger("numberOfFeatureExtractorTimeoutsToBan"))
                    .minFrequency(minFrequency == null ? null : Integer.valueOf(minFrequency))
                    .autoMLDocumentParser(fixedConfigurationData.getAutoMlParser())
                    .elementFilters(fixedConfigurationData.getElementFilters())
                    .sequenceTagsProcessor(getSequenceOutcomePostProcessor(field))
                    .searchEngineFeLimit(searchEngineFeLimit)
                    .build(), params);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }


    /**
     * Adds three tasks in dependency order: fast feature extraction, then frequency filtering of
     * those features, then the heuristic that picks extractors within the field's limit and writes
     * their ids into the config folder.
     */
    @Override
    protected void applyHeuristic(FieldInfo field) {
        final String subModel = field.getCode();
        final String subModelFieldJson = FieldInfoJsonUtils.wrapFieldInfo(field);
        final String subProcessName = "SubModel";
        final boolean compressFeatures = composerParameters.getParamAsBool("compressFeatures", DEFAULT_COMPRESS_FEATURE);
        final String minFrequency = String.valueOf(composerParameters.getParamOrDefault("minFeaturesFrequency", 10));
        final ConfigurationData fixedConfigurationData = hypermodel.getFixedConfigurationData(params);

        // Every task name gets the "SubModel" process name and the field code as prefixes, so
        // tasks of different fields do not collide.
        final UnaryOperator<String> createTaskName = (s) -> ComposerUtil.addPrefixes(s, subProcessName, subModel);
        final String workEvalDir = ComposerDefaultConfig.work_eval_perModel_dir;
        final String workEvalConfigDir = workEvalDir + "config/";
        final String workEvalConfigFile = workEvalConfigDir + "parameters.json";
        final String workEvalFastFeaturesDir = ComposerDefaultConfig.work_eval_fast_features_dir;
        // The fast extraction writes heuristic input here, and the Apply Heuristic FE task later
        // reads it as heuristicInputPath.
        final String workEvalFastFeaturesHeuristics = workEvalDir + "/fast-heuristics-features/";
        // The ${workingFolder} placeholder stays a literal part of the path string and is not
        // expanded in this class.
        final String splitFolderForSubmodel = "${workingFolder}work/split/full-eval/" + subModel + "/";
        // The fold count falls back to the "fullEvalNumFolds" parameter, or
        // DEFAULT_NUM_FOLDS_FULL_EVAL when that is absent.
        final int numFoldsForFullEval = ModelConfigurationUtils.numFoldsForFullEval(params, composerParameters.getParamAsInt("fullEvalNumFolds", DEFAULT_NUM_FOLDS_FULL_EVAL));
        // with a single fold only that fold's training set is used
        final String fastFeatureExtractTrainingSet = (numFoldsForFullEval > 1) ? splitFolderForSubmodel + "all-files.txt" :
                splitFolderForSubmodel + "fold1/" + "trainSet.txt";

        // Same override rule as in the extended statistics method: the field property wins,
        // otherwise DEFAULT_SEARCH_ENGINE_FE_LIMIT.
        final int searchEngineFeLimit = field.getProperties().get("searchEngineFeLimit") == null ? DEFAULT_SEARCH_ENGINE_FE_LIMIT :
                Integer.parseInt(field.getProperties().get("searchEngineFeLimit"));

        // The training set path was chosen from the fold count above, so this extraction sees
        // either all split files or only the fold1 training set.
        addTask(createTaskName.apply("(FE) Fast Feature Extract"),
                new FastFeatureExtractionTask.Descriptor()
                        .feFeatureResultFolder(workEvalFastFeaturesDir)
                        .feConfigFolder(workEvalConfigDir)
                        .feOutputFolder(workEvalFastFeaturesHeuristics)
                        .field(subModelFieldJson)
                        .elementFilters(fixedConfigurationData.getElementFilters())
                        .resourcesDir("${workingFolder}output/resources/")
                        .submodelsResultsDir("${workingFolder}input/submodels/")
                        .annotatorTimeLimit(composerParameters.getParamAsInteger("annotatorTimeLimit"))
                        .numberOfAnnotatorTimeoutsToBan(composerParameters.getParamAsInteger("numberOfAnnotatorTimeoutsToBan"))
                        .featureExtractorTimeLimit(composerParameters.getParamAsInteger("featureExtractorTimeLimit"))
                        .numberOfFeatureExtractorTimeoutsToBan(composerParameters.getParamAsInteger("numberOfFeatureExtractorTimeoutsToBan"))
                        .compressFeatures(compressFeatures)
                        .parser(fixedConfigurationData.getAutoMlParser())
                        .trainingSetFolder(fastFeatureExtractTrainingSet)
        );

        // Reads the fast features folder and applies minFrequency, by default 10. It names the
        // same filtered-features.txt path that the heuristic and full extraction tasks use.
        addTask(createTaskName.apply("(FE) Feature Filtering"),
                new FeatureFilteringIeTask.Descriptor()
                        .filteredFeaturesFile(ComposerDefaultConfig.work_eval_perModel_dir + "filtered-features.txt")
                        .feFeatureResultFolder(workEvalFastFeaturesDir)
                        .minFeaturesFrequency(minFrequency == null ? null : Integer.valueOf(minFrequency))
        );

        // Consumes the fast heuristic features and the filtered feature list, and writes a results
        // CSV plus extractor-ids.txt into the config folder. componentCountLimit passes on the
        // per-field limit.
        addTask(createTaskName.apply("Apply Heuristic FE"),
                new ApplyHeuristicFESearchTask.Descriptor()
                        .heuristicInputPath(workEvalFastFeaturesHeuristics)
                        .heuristicOutputPath(ComposerDefaultConfig.work_eval_perModel_dir + "heuristic-results.csv")
                        .bestIdsOutputPath(workEvalConfigDir + "extractor-ids.txt")
                        .filteredFeaturesFile(ComposerDefaultConfig.work_eval_perModel_dir + "filtered-features.txt")
                        .configFilePath(workEvalConfigFile)
                        .componentCountLimit(searchEngineFeLimit)
        );
    }

    /**
     * Adds the full feature extraction for the field. When feature importance explanation is
     * enabled, it also adds a task that stores the top heuristic features.
     */
    @Override
    protected void applyFeatureExtract(FieldInfo field) {
        // This decides which document list feeds extraction further down.
        final boolean testSetExists = ModelConfigurationUtils.testSetExists(params);

        final String subModel = field.getCode();
        final String subModelFieldJson = FieldInfoJsonUtils.wrapFieldInfo(field);
        final String subProcessName = "SubModel";
        final boolean compressFeatures = composerParameters.getParamAsBool("compressFeatures", DEFAULT_COMPRESS_FEATURE);
        final ConfigurationData fixedConfigurationData = hypermodel.getFixedConfigurationData(params);

        final String workEvalDir = ComposerDefaultConfig.work_eval_perModel_dir;
        final String workEvalConfigDir = workEvalDir + "config/";
        final String workEvalFeaturesDir = workEvalDir + "features/";
        final String splitFolderForSubmodel = "${workingFolder}work/split/full-eval/" + subModel + "/";

        // With a test set, the full-eval split list for this field is used; otherwise the
        // extractor reads the whole tagged training set under training-set-bytag/_all.
        final String workEvalFeatureSplitAllSet = testSetExists ? splitFolderForSubmodel + "all-files.txt" :
                "${workingFolder}work/training-set-bytag/_all";
        // The flag is resolved through getParameterValue from the configuration data and the
        // composer parameters, and defaults to false when nothing is set.
        boolean enableFeatureImportanceExplanation = ParameterConvertionUtils.getAsBoolean(getParameterValue(
                configuration.getConfigurationData(),
                composerParameters,
                "enableFeatureImportanceExplanation"), false);
        // Stays null when no count is configured, and is passed on as null to the importance task.
        Integer featureImportanceCount = ParameterConvertionUtils.getAsInteger(getParameterValue(
                configuration.getConfigurationData(),
                composerParameters,
                "featureImportanceCount")).orElse(null);

        final UnaryOperator<String> createTaskName = (s) -> ComposerUtil.addPrefixes(s, subProcessName, subModel);

        // Reads the config folder prepared by the heuristic step and writes into features/. Both
        // the importance task below and the full-train aggregation read that folder. Performance
        // statistics logging is always switched on here.
        addTask(createTaskName.apply("(FE) Feature Extract"),
                new FeatureExtractionTask.Descriptor()
                        .explainFeatureImportance(enableFeatureImportanceExplanation)
                        .submodelsResultsDir("${workingFolder}input/submodels/")
                        .logFePerformanceStatistics(true)
                        .feConfigFolder(workEvalConfigDir)
                        .elementFilters(fixedConfigurationData.getElementFilters())
                        .feOutputFolder(workEvalFeaturesDir)
                        .field(subModelFieldJson)
                        .filteredFeaturesFile(ComposerDefaultConfig.work_eval_perModel_dir + "filtered-features.txt")
                        .resourcesDir("${workingFolder}output/resources/")
                        .annotatorTimeLimit(composerParameters.getParamAsInteger("annotatorTimeLimit"))
                        .numberOfAnnotatorTimeoutsToBan(composerParameters.getParamAsInteger("numberOfAnnotatorTimeoutsToBan"))
                        .featureExtractorTimeLimit(composerParameters.getParamAsInteger("featureExtractorTimeLimit"))
                        .numberOfFeatureExtractorTimeoutsToBan(composerParameters.getParamAsInteger("numberOfFeatureExtractorTimeoutsToBan"))
                        .compressFeatures(compressFeatures)
                        .parser(fixedConfigurationData.getAutoMlParser())
                        .trainingSetFolder(workEvalFeatureSplitAllSet)
        );
        // Added only when the same flag that set explainFeatureImportance on the extraction task
        // is true, so the importance output exists whenever this reader runs.
        if (enableFeatureImportanceExplanation) {
            addTask(createTaskName.apply("(FE) Store Feature Importance"),
                    new WriteIeFeatureImportanceHeuristicTask.Descriptor()
                            .featuresInputPath(workEvalFeaturesDir)
                            .featureImportanceOutputFile(ComposerDefaultConfig.work_eval_perModel_dir + "top-important-heuristic-features-statistics.csv")
                            .featureMapperFolder(workEvalDir)
                            .featureImportanceCount(featureImportanceCount));
        }

    }

    /**
     * Adds one aggregation task whose paths contain ${foldNum}, so a single descriptor covers each
     * evaluation fold. The experiment id is taken from the "bestExperiment" expression rather than
     * a fixed value.
     */
    @Override
    protected void fullEvalAggregateAndConvertFeatures(FieldInfo field) {
        final String subModel = field.getCode();
        final boolean compressFeatures = composerParameters.getParamAsBool("compressFeatures", DEFAULT_COMPRESS_FEATURE);

        final String workEvalFoldModelDir = ComposerDefaultConfig.work_eval_perModel_fold_dir + "model/";
        // Resolves per fold, for example fold3/trainSet.txt under split-fe/ when foldNum is 3.
        final String workEvalFeatureSplitTrainSet = ComposerDefaultConfig.work_eval_perModel_dir + "split-fe/" + "fold${foldNum}/" + "trainSet.txt";
        addTask(ComposerUtil.addPrefix("(FE) Aggregate/Convert Features", subModel), new IeAggregateAndConvertFeaturesTask.Descriptor()
                .featuresFolder(workEvalFeatureSplitTrainSet)
                .modelFolder(workEvalFoldModelDir)
                .compressFeatures(compressFeatures)
                .experimentId(expr("bestExperiment"))
        );
    }

    /**
     * Aggregates and converts the features/ folder produced by full extraction straight into the
     * per-model jar output folder. Unlike the eval variant, it has no fold placeholder.
     */
    @Override
    protected void fullTrainAggregateAndConvertFeatures(FieldInfo field) {
        final String subModel = field.getCode();
        final boolean compressFeatures = composerParameters.getParamAsBool("compressFeatures", DEFAULT_COMPRESS_FEATURE);

        final String workEvalFeaturesDir = ComposerDefaultConfig.work_eval_perModel_dir + "features/";
        addTask(ComposerUtil.addPrefix("(FT) Aggregate And Convert Features", subModel), new IeAggregateAndConvertFeaturesTask.Descriptor()
                .featuresFolder(workEvalFeaturesDir)
                .modelFolder(ComposerDefaultConfig.output_perModel_modelJar_dir)
                .compressFeatures(compressFeatures)
                .experimentId(expr("bestExperiment"))
        );
    }

    /**
     * Writes the extraction pipeline's parameters from the config/parameters.json path used by the
     * heuristic step. It passes the post-processor name and the annotator and extractor timeout
     * settings, and points at the per-model checker-model folder.
     */
    @Override
    protected void prepareExecutionPipelineSubflow(String subModel, String sequenceOfOutcomePostProcessor) {
        String workEvalConfigFile = ComposerDefaultConfig.work_eval_perModel_dir + "config/" + "parameters.json";

        // The "featureExtractorTimeLimit" and the three other timeout settings are the same keys
        // passed to the training tasks, so runtime extraction uses the same limits.
        addTask(ComposerUtil.addPrefix("Execution Pipeline parameters writer", subModel),
                new IeExtractionPipelineParameterWriterTask.Descriptor()
                        .configPath(workEvalConfigFile)
                        .outputFolder(ComposerDefaultConfig.output_perModel_dir)
                        .sequenceOfOutcomePostProcessor(sequenceOfOutcomePostProcessor)
                        .annotatorTimeLimit(composerParameters.getParamAsInteger("annotatorTimeLimit"))
                        .numberOfAnnotatorTimeoutsToBan(composerParameters.getParamAsInteger("numberOfAnnotatorTimeoutsToBan"))
                        .featureExtractorTimeLimit(composerParameters.getParamAsInteger("featureExtractorTimeLimit"))
                        .checkerModelFolder(ComposerDefaultConfig.output_perModel_dir + "checker-model" + "/")
                        .numberOfFeatureExtractorTimeoutsToBan(composerParameters.getParamAsInteger("numberOfFeatureExtractorTimeoutsToBan")));
    }

}
