/*
 * Builds the per-field workflow for the search engine 3.0 capability by registering tasks and one
 * sub-flow, each named with the field's code. applyHeuristic chains a full feature extraction, two
 * filtering steps, an aggregate/convert step, search-model training and a non-zero feature filter,
 * each step reading the folder or file written by the step before it. The later overrides reuse
 * what that chain leaves under the per-model eval folder: filtered-features.txt, the feature value
 * distribution file, the search model folder and the config folder. Feature extraction, the fold
 * and full-train aggregate/convert steps and the pipeline parameter writer then read these paths,
 * so the shared path strings must stay in step across methods.
 */
package com.dorsadex.automl.search.ie.composer;

import com.dorsadex.nlp.uima.feature.adapter.ContinuousFeatureAdapter;
import com.dorsadex.nlp.uima.liblinear.config.LibLinearMLConfig;
import com.dorsadex.nlp.uima.mapper.AutoMlFeatureMapper;
import com.dorsadex.nlp.uima.workflow.composer.ComposerDefaultConfig;
import com.dorsadex.nlp.uima.workflow.model.Capabilities;
import com.dorsadex.nlp.uima.workflow.model.Capability;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.FeatureExtractionTask;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.IeAggregateAndConvertFeaturesTask;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.ResampledAggregateAndConvertFeaturesTask;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.UnifiedFeatureFileFilteringIeTask;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.UnifiedFeatureFilteringIeTask;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.WriteIeFeatureImportanceHeuristicTask;
import com.dorsadex.nlp.uima.workflow.task.extract.IeExtractionPipelineParameterWriterTask;
import com.dorsadex.nlp.uima.workflow.task.filter.NonZeroFeatureFilterTask;
import com.dorsadex.nlp.uima.workflow.task.train.TrainSearchModelTask;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.vds.composer.util.ComposerUtil;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;

import java.util.function.UnaryOperator;

/**
 * Ties this composer to the SEARCH_ENGINE_3_0 capability value.
 */
@Capabilities(Capability.SEARCH_ENGINE_3_0)
public class IeSe30Composer extends BaseIeSeComposer {

    /**
     * The same cost is passed to TrainSearchModelTask and to both
     * ResampledAggregateAndConvertFeaturesTask steps, so changing it affects all three.
     */
    protected static final double SEARCH_MODEL_COST = 1d;

    /**
     * Registers one sub-flow for extended cross-validation of this field. It is built with the
     * same compression, timeout, minimum frequency and feature-extractor limit settings that the
     * task-based methods below use.
     */
    @Override
    protected void extendedStatisticsSubComposer(FieldInfo field) {
        boolean compressFeatures = composerParameters.getParamAsBool("compressFeatures", DEFAULT_COMPRESS_FEATURE);
        String subModel = field.getCode();
        // Defaults to 10 when the parameter is absent; the value is turned into a String here and
        // parsed back with Integer.valueOf, so a non-numeric value fails at parse time.
        String minFrequency = String.valueOf(composerParameters.getParamOrDefault("minFeaturesFrequency", 10));
        ConfigurationData fixedConfigurationData = hypermodel.getFixedConfigurationData(params);

        // Uses the field's own "searchEngineFeLimit" property when present, e.g. "500" gives 500,
        // and the class default otherwise. A non-numeric property throws NumberFormatException
        // here, before the try block, so that error is not wrapped in SdkException.
        int searchEngineFeLimit =
                field.getProperties().get("searchEngineFeLimit") == null ?
                        DEFAULT_SEARCH_ENGINE_FE_LIMIT :
                        Integer.parseInt(field.getProperties().get("searchEngineFeLimit"));

        // Any exception from parsing minFrequency, building the sub-composer or adding the flow is
        // rethrown as SdkException; since this override declares no checked exceptions,
        // SdkException is unchecked.
        try {
            addSubFlow(ComposerUtil.addPrefix("Extended CV Train + Eval", subModel), new ExtendedCrossValidationIeSe30SubComposer.Se30Builder(subModel, FieldInfoJsonUtils.wrapFieldInfo(field))
                        .compressFeatures(compressFeatures)
                        .annotatorTimeLimit(composerParameters.getParamAsInteger("annotatorTimeLimit"))
                        .numberOfAnnotatorTimeoutsToBan(composerParameters.getParamAsInteger("numberOfAnnotatorTimeoutsToBan"))
                        .featureExtractorTimeLimit(composerParameters.getParamAsInteger("featureExtractorTimeLimit"))
                        .numberOfFeatureExtractorTimeoutsToBan(composerParameters.getParamAsInteger("numberOfFeatureExtractorTimeoutsToBan"))
                        .minFrequency(Integer.valueOf(minFrequency))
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
     * Registers six tasks in a fixed order, and each one reads the folder or file that the one
     * before it writes. Full features go to full-features/, a filtered-features list and value
     * distribution are produced, filtered features go to filtered-features/, and then the search
     * model folder is filled and trained. The last step writes extractor-ids.txt into the config
     * folder using the feature limit.
     */
    @Override
    protected void applyHeuristic(FieldInfo field) {
        String subModel = field.getCode();
        String subProcessName = "SubModel";
        // Prefixes every task name with "SubModel" and the field code, so the names of tasks
        // registered for different fields stay apart.
        UnaryOperator<String> createTaskName = baseName -> ComposerUtil.addPrefixes(baseName, "SubModel", subModel);

        ConfigurationData fixedConfigurationData = hypermodel.getFixedConfigurationData(params);
        final boolean compressFeatures = composerParameters.getParamAsBool("compressFeatures", DEFAULT_COMPRESS_FEATURE);
        String minFrequency = String.valueOf(composerParameters.getParamOrDefault("minFeaturesFrequency", 10));

        // All eval paths are built from the per-model eval folder, so this method,
        // applyFeatureExtract and the writer at the end all address the same per-field area.
        String workEvalDir = ComposerDefaultConfig.work_eval_perModel_dir;
        String workEvalConfigDir = workEvalDir + "config/";
        String workEvalFullFeaturesDir = workEvalDir + "full-features/";
        String workEvalFullFilteredFeaturesDir = workEvalDir + "filtered-features/";

        String subModelFieldJson = FieldInfoJsonUtils.wrapFieldInfo(field);
        // The ${workingFolder} placeholder stays as literal text in the path; the full training
        // run uses the all-files.txt list of this field's full-eval split.
        String splitFolderForSubmodel = "${workingFolder}work/split/full-eval/" + subModel + "/";
        String submodelFullTrainingSet = splitFolderForSubmodel + "all-files.txt";

        // The same path is built again in applyFeatureExtract. Renaming it here without changing
        // that path would make the later extraction read a file this chain never writes.
        String filteredFeaturesFile = workEvalDir + "filtered-features.txt";
        // Passed to the file-filtering step and then read as the log-norm file by the
        // aggregate/convert steps here and in both fold and full-train aggregation.
        String filteredFeaturesValueDistributionFile = ComposerDefaultConfig.work_eval_perModel_feature_value_distribution_file;

        int searchEngineFeLimit =
                field.getProperties().get("searchEngineFeLimit") == null ?
                        DEFAULT_SEARCH_ENGINE_FE_LIMIT :
                        Integer.parseInt(field.getProperties().get("searchEngineFeLimit"));


        // Unlike applyFeatureExtract, this extraction gets no filtered-features file, and it
        // writes a feature mapper into the eval folder. That mapper folder is read again by the
        // non-zero filter and by the feature-importance task.
        addTask(createTaskName.apply("(FE) Full Feature Extract"),
                new FeatureExtractionTask.Descriptor()
                        .submodelsResultsDir("${workingFolder}input/submodels/")
                        .logFePerformanceStatistics(true)
                        .feConfigFolder(workEvalConfigDir)

                        .elementFilters(fixedConfigurationData.getElementFilters())
                        .autoMlFeatureMapper(new AutoMlFeatureMapper(workEvalDir))
                        .featureAdapter(new ContinuousFeatureAdapter())
                        .autoMlConfig(new LibLinearMLConfig())
                        .feOutputFolder(workEvalFullFeaturesDir)

                        .field(subModelFieldJson)
                        .resourcesDir("${workingFolder}output/resources/")
                        .annotatorTimeLimit(composerParameters.getParamAsInteger("annotatorTimeLimit"))
                        .numberOfAnnotatorTimeoutsToBan(composerParameters.getParamAsInteger("numberOfAnnotatorTimeoutsToBan"))
                        .featureExtractorTimeLimit(composerParameters.getParamAsInteger("featureExtractorTimeLimit"))
                        .numberOfFeatureExtractorTimeoutsToBan(composerParameters.getParamAsInteger("numberOfFeatureExtractorTimeoutsToBan"))
                        .compressFeatures(compressFeatures)
                        .parser(fixedConfigurationData.getAutoMlParser())
                        .trainingSetFolder(submodelFullTrainingSet)
        );


        // Reads the raw features from full-features/ and writes the filtered-features list,
        // applying the minimum frequency taken from the parameters (10 by default).
        addTask(createTaskName.apply("(FE) Full Feature Filtering"),
                new UnifiedFeatureFilteringIeTask.Descriptor()
                        .field(subModelFieldJson)
                        .filteredFeaturesFile(filteredFeaturesFile)
                        .feFeatureResultFolder(workEvalFullFeaturesDir)
                        .minFeaturesFrequency(minFrequency == null ? null : Integer.valueOf(minFrequency))
        );

        // Copies from full-features/ into filtered-features/ using the list just written,
        // honouring the same compression flag, and is given the value distribution file path.
        addTask(createTaskName.apply("(FE) Full Feature File Filtering"),
                new UnifiedFeatureFileFilteringIeTask.Descriptor()
                        .inputFolder(workEvalFullFeaturesDir)
                        .outputFolder(workEvalFullFilteredFeaturesDir)
                        .filteredFeaturesFile(filteredFeaturesFile)
                        .compression(compressFeatures)
                        .filteredFeaturesValueDistributionFile(filteredFeaturesValueDistributionFile));

        // Builds the search model folder from the filtered features. The experiment id is passed
        // as an expression over bestExperiment rather than as a fixed value.
        addTask(createTaskName.apply("(FE) Full Aggregate And Convert Features"),
                new IeAggregateAndConvertFeaturesTask.Descriptor()
                        .logNormFile(filteredFeaturesValueDistributionFile)
                        .featuresFolder(workEvalFullFilteredFeaturesDir)
                        .modelFolder(ComposerDefaultConfig.work_eval_perModel_search_model_dir)
                        .compressFeatures(compressFeatures)
                        .experimentId(expr("bestExperiment"))
                        .autoMlConfig(new LibLinearMLConfig())
        );

        // Trains in the same search model folder the previous task filled, with the shared cost
        // constant.
        addTask(createTaskName.apply("(FE) Train Search Model Task"),
                new TrainSearchModelTask.Descriptor()
                        .modelFolder(ComposerDefaultConfig.work_eval_perModel_search_model_dir)
                        .searchModelCost(SEARCH_MODEL_COST)

        );

        // Combines the trained model, the mapper in the eval folder and the filtered-features
        // list, capped by searchEngineFeLimit. Its extractor-ids.txt output lands in the config
        // folder that later extraction uses as its configuration.
        addTask(createTaskName.apply("(FE) Non Zero Feature Filtering"),
                new NonZeroFeatureFilterTask.Descriptor()
                        .modelFolder(ComposerDefaultConfig.work_eval_perModel_search_model_dir)
                        .mapperFolder(workEvalDir)
                        .componentRegisterPath(ComposerDefaultConfig.work_eval_component_register_dir)
                        .bestExtractorsIdsOutputPath(workEvalConfigDir + "extractor-ids.txt")
                        .filteredFeaturesFile(filteredFeaturesFile)
                        .configPath(workEvalConfigDir)
                        .searchEngineFeLimit(searchEngineFeLimit)
        );

    }

    /**
     * Runs the feature extraction whose output in features/ feeds full-train aggregation. It is
     * configured from the config folder and filtered-features list left by applyHeuristic, and it
     * can add a feature-importance task.
     */
    @Override
    protected void applyFeatureExtract(FieldInfo field) {
        final boolean testSetExists = ModelConfigurationUtils.testSetExists(params);
        String subModel = field.getCode();
        String subModelFieldJson = FieldInfoJsonUtils.wrapFieldInfo(field);
        String subProcessName = "SubModel";

        final boolean compressFeatures = composerParameters.getParamAsBool("compressFeatures", DEFAULT_COMPRESS_FEATURE);
        ConfigurationData fixedConfigurationData = hypermodel.getFixedConfigurationData(params);

        String workEvalDir = ComposerDefaultConfig.work_eval_perModel_dir;
        String workEvalConfigDir = workEvalDir + "config/";
        String workEvalFeaturesDir = workEvalDir + "features/";

        String splitFolderForSubmodel = "${workingFolder}work/split/full-eval/" + subModel + "/";
        // With a test set the field's own full-eval split list is used; without one, extraction
        // falls back to the by-tag training set folder "_all".
        String workEvalFeatureSplitAllSet = testSetExists ?
                splitFolderForSubmodel + "all-files.txt" :
                "${workingFolder}work/training-set-bytag/_all";

        // Looked up in the configuration data and composer parameters; a missing value counts as
        // false.
        final boolean enableFeatureImportanceExplanation = ParameterConvertionUtils.getAsBoolean(
                getParameterValue(configuration.getConfigurationData(), composerParameters, "enableFeatureImportanceExplanation"), false);

        // A missing or unconvertible count becomes null and is passed on unchanged to the
        // importance task.
        final Integer featureImportanceCount = ParameterConvertionUtils.getAsInteger(
                getParameterValue(configuration.getConfigurationData(), composerParameters, "featureImportanceCount")).orElse(null);

        UnaryOperator<String> createTaskName = baseName -> ComposerUtil.addPrefixes(baseName, "SubModel", subModel);
        addTask(createTaskName.apply("(FE) Feature Extract"),
                new FeatureExtractionTask.Descriptor()
                        .featureAdapter(new ContinuousFeatureAdapter())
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

        // Only when explanation is enabled does a task read features/ back, together with the
        // mapper in the eval folder, to write the heuristic importance CSV.
        if (enableFeatureImportanceExplanation) {
            addTask(createTaskName.apply("Store Feature Importance"),
                    new WriteIeFeatureImportanceHeuristicTask.Descriptor()
                            .featuresInputPath(workEvalFeaturesDir)
                            .featureImportanceOutputFile(ComposerDefaultConfig.work_eval_perModel_dir + "top-important-heuristic-features-statistics.csv")
                            .featureMapperFolder(workEvalDir)
                            .featureImportanceCount(featureImportanceCount)
            );
        }
    }

    /**
     * Registers one aggregate/convert task per fold, resampling against the search model trained
     * in applyHeuristic and the shared value distribution file.
     */
    @Override
    protected void fullEvalAggregateAndConvertFeatures(FieldInfo field) {
        String subModel = field.getCode();

        boolean compressFeatures = composerParameters.getParamAsBool("compressFeatures", DEFAULT_COMPRESS_FEATURE);

        String workEvalFoldModelDir = ComposerDefaultConfig.work_eval_perModel_fold_dir + "model/";

        // ${foldNum} stays literal in the string, so each fold resolves its own list, e.g. fold 3
        // gives ".../split-fe/fold3/trainSet.txt".
        String workEvalFeatureSplitTrainSet =
                ComposerDefaultConfig.work_eval_perModel_dir
                        + "split-fe/"
                        + "fold${foldNum}/"
                        + "trainSet.txt";

        addTask(ComposerUtil.addPrefix("(FE) Aggregate/Convert Features", subModel),
                new ResampledAggregateAndConvertFeaturesTask.Descriptor()
                        .searchModelCost(SEARCH_MODEL_COST)
                        .l1ModelFolder(ComposerDefaultConfig.work_eval_perModel_search_model_dir)
                        .logNormFile(ComposerDefaultConfig.work_eval_perModel_feature_value_distribution_file)
                        .featuresFolder(workEvalFeatureSplitTrainSet)
                        .modelFolder(workEvalFoldModelDir)
                        .compressFeatures(compressFeatures)
                        .experimentId(expr("bestExperiment"))
        );
    }

    /**
     * Same resampled aggregation as the fold version, but it reads the whole features/ folder
     * written by applyFeatureExtract and writes to the output model jar folder instead of a fold
     * folder.
     */
    @Override
    protected void fullTrainAggregateAndConvertFeatures(FieldInfo field) {
        String subModel = field.getCode();
        boolean compressFeatures = composerParameters.getParamAsBool("compressFeatures", DEFAULT_COMPRESS_FEATURE);

        String workEvalFeaturesDir = ComposerDefaultConfig.work_eval_perModel_dir + "features/";

        addTask(ComposerUtil.addPrefix("(FT) Aggregate And Convert Features", subModel),
                new ResampledAggregateAndConvertFeaturesTask.Descriptor()
                        .searchModelCost(SEARCH_MODEL_COST)
                        .l1ModelFolder(ComposerDefaultConfig.work_eval_perModel_search_model_dir)
                        .logNormFile(ComposerDefaultConfig.work_eval_perModel_feature_value_distribution_file)
                        .featuresFolder(workEvalFeaturesDir)
                        .modelFolder(ComposerDefaultConfig.output_perModel_modelJar_dir)
                        .compressFeatures(compressFeatures)
                        .experimentId(expr("bestExperiment"))
        );
    }

    /**
     * Registers the task that writes the execution pipeline parameters for a field from the config
     * folder. Here subModel is only used to prefix the task name.
     */
    @Override
    protected void prepareExecutionPipelineSubflow(String subModel, String sequenceOfOutcomePostProcessor) {
        // This parameters.json sits in the same config folder that the extraction tasks and the
        // non-zero filter are given.
        String workEvalConfigFile = ComposerDefaultConfig.work_eval_perModel_dir + "config/" + "parameters.json";

        // The feature adapter is passed by class name and matches the ContinuousFeatureAdapter
        // instances used in extraction. The checker model folder is a "checker-model/" subfolder
        // of the per-model output folder.
        addTask(ComposerUtil.addPrefix("Execution Pipeline parameters writer", subModel),
                new IeExtractionPipelineParameterWriterTask.Descriptor()
                        .configPath(workEvalConfigFile)
                        .outputFolder(ComposerDefaultConfig.output_perModel_dir)
                        .sequenceOfOutcomePostProcessor(sequenceOfOutcomePostProcessor)
                        .annotatorTimeLimit(composerParameters.getParamAsInteger("annotatorTimeLimit"))
                        .numberOfAnnotatorTimeoutsToBan(composerParameters.getParamAsInteger("numberOfAnnotatorTimeoutsToBan"))
                        .featureExtractorTimeLimit(composerParameters.getParamAsInteger("featureExtractorTimeLimit"))
                        .checkerModelFolder(ComposerDefaultConfig.output_perModel_dir + "checker-model" + "/")
                        .numberOfFeatureExtractorTimeoutsToBan(composerParameters.getParamAsInteger("numberOfFeatureExtractorTimeoutsToBan"))
                        .featureAdapter(ContinuousFeatureAdapter.class.getName())
        );
    }

}
