/*
 * Adds the per-fold tasks of one cross-validation pass to the workflow by overriding three hooks
 * of the base composer; each hook only registers task descriptors, in the order of its addTask
 * calls. applyHeuristic chains six tasks through paths under workEvalFoldDir. The extraction
 * output folder feeds the filtering tasks. One filtered-features.txt path is passed to both
 * filters, the non-zero filter and featureExtract. The value-distribution JSON links file
 * filtering to both aggregate tasks. The select-features folder is the model folder for the
 * aggregate, train and non-zero tasks, and it is the l1ModelFolder in aggregateAndConvert.
 */
package com.dorsadex.automl.search.ie.composer;

import com.dorsadex.nlp.uima.feature.adapter.ContinuousFeatureAdapter;
import com.dorsadex.nlp.uima.liblinear.config.LibLinearMLConfig;
import com.dorsadex.nlp.uima.mapper.AutoMlFeatureMapper;
import com.dorsadex.nlp.uima.workflow.composer.ComposerDefaultConfig;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.FeatureExtractionTask;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.IeAggregateAndConvertFeaturesTask;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.ResampledAggregateAndConvertFeaturesTask;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.UnifiedFeatureFileFilteringIeTask;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.UnifiedFeatureFilteringIeTask;
import com.dorsadex.nlp.uima.workflow.task.filter.NonZeroFeatureFilterTask;
import com.dorsadex.nlp.uima.workflow.task.train.TrainSearchModelTask;

import java.util.function.UnaryOperator;

/**
 * Holds no state of its own; every path and setting comes from inherited fields filled by the base
 * builder.
 */
public class ExtendedCrossValidationIeSe30SubComposer extends BaseExtendedCrossValidationIeSubComposer {
    /**
     * The folder suffixes end in a slash so that file or folder names can be appended directly
     * after workEvalFoldDir.
     */
    private static final String FULL_FEATURES_FOLDER = "full-features/";
    private static final String FILTERED_FEATURES_FOLDER = "filtered-features/";
    private static final String SELECT_FEATURES_FOLDER = "select-features/";

    public ExtendedCrossValidationIeSe30SubComposer(Se30Builder builder) {
        super(builder);
    }

    @Override
    protected void applyHeuristic() {
        String workEvalFoldFullFeaturesDir = workEvalFoldDir + FULL_FEATURES_FOLDER;
        String workEvalFoldFullFilteredFeaturesDir = workEvalFoldDir + FILTERED_FEATURES_FOLDER;
        String workEvalFoldSearchModelDir = workEvalFoldDir + SELECT_FEATURES_FOLDER;
        // The same file name is built again in aggregateAndConvert, so the two strings must stay
        // equal for that task to find it.
        String filteredFeaturesValueDistributionFile = workEvalFoldDir + "filtered-features-value-distribution.json";

        // Extraction reads the filtered per-fold training set and writes to full-features/, which
        // is then the input of both filtering tasks below.
        addTask(createTaskName.apply("(CV) Full Feature Extract"), new FeatureExtractionTask.Descriptor()
                        .submodelsResultsDir("${workingFolder}input/submodels/")
                        .logFePerformanceStatistics(true)
                        .feConfigFolder(workEvalFoldConfigDir)
                        .elementFilters(elementFilters)
                        .autoMlFeatureMapper(new AutoMlFeatureMapper(workEvalFoldDir))
                        .autoMlConfig(new LibLinearMLConfig())
                        .featureAdapter(new ContinuousFeatureAdapter())
                        .feOutputFolder(workEvalFoldFullFeaturesDir)
                        .field(subModelFieldJson)
                        .resourcesDir("${workingFolder}output/resources/")
                        .annotatorTimeLimit(annotatorTimeLimit)
                        .numberOfAnnotatorTimeoutsToBan(numberOfAnnotatorTimeoutsToBan)
                        .featureExtractorTimeLimit(featureExtractorTimeLimit)
                        .numberOfFeatureExtractorTimeoutsToBan(numberOfFeatureExtractorTimeoutsToBan)
                        .compressFeatures(compressFeatures)
                        .parser(autoMLDocumentParser)
                        .trainingSetFolder(workEvalFeatureSplitFilteredTrainSetFileName)
        );

        // This path is repeated literally in four places in this class, and each copy must match
        // or the tasks will use different files.
        addTask(createTaskName.apply("(CV) Full Feature Filtering"), new UnifiedFeatureFilteringIeTask.Descriptor()
                .filteredFeaturesFile(workEvalFoldDir + "filtered-features.txt")
                .feFeatureResultFolder(workEvalFoldFullFeaturesDir)
                .minFeaturesFrequency(minFrequency)
                .field(subModelFieldJson)
        );

        // Reads full-features/ and writes to filtered-features/, with the same compression flag as
        // extraction so that the output format stays consistent.
        addTask(createTaskName.apply("(CV) Full Feature File Filtering"), new UnifiedFeatureFileFilteringIeTask.Descriptor()
                .inputFolder(workEvalFoldFullFeaturesDir)
                .outputFolder(workEvalFoldFullFilteredFeaturesDir)
                .filteredFeaturesFile(workEvalFoldDir + "filtered-features.txt")
                .compression(compressFeatures)
                .filteredFeaturesValueDistributionFile(filteredFeaturesValueDistributionFile)
        );

        // Reads the filtered features and writes into select-features/, which the training and
        // non-zero filtering tasks below use as their model folder.
        addTask(createTaskName.apply("(CV) Full Aggregate And Convert Features"),
                new IeAggregateAndConvertFeaturesTask.Descriptor()
                        .logNormFile(filteredFeaturesValueDistributionFile)
                        .featuresFolder(workEvalFoldFullFilteredFeaturesDir)
                        .modelFolder(workEvalFoldSearchModelDir)
                        .compressFeatures(compressFeatures)
                        .experimentId(expr("bestExperiment"))
                        .autoMlConfig(new LibLinearMLConfig())
        );

        // Uses the same SEARCH_MODEL_COST constant that aggregateAndConvert passes as
        // searchModelCost.
        addTask(createTaskName.apply("(CV) Train Search Model Task"), new TrainSearchModelTask.Descriptor()
                .modelFolder(workEvalFoldSearchModelDir)
                .searchModelCost(SEARCH_MODEL_COST)
        );

        // The mapper folder is workEvalFoldDir itself, the same folder handed to the
        // AutoMlFeatureMapper in the first extraction task.
        addTask(createTaskName.apply("(CV) Non Zero Feature Filtering"), new NonZeroFeatureFilterTask.Descriptor()
                .modelFolder(workEvalFoldSearchModelDir)
                .mapperFolder(workEvalFoldDir)
                .componentRegisterPath(ComposerDefaultConfig.work_eval_component_register_dir)
                .bestExtractorsIdsOutputPath(workEvalFoldConfigDir + "extractor-ids.txt")
                .filteredFeaturesFile(workEvalFoldDir + "filtered-features.txt")
                .configPath(workEvalFoldConfigDir)
                .searchEngineFeLimit(searchEngineFeLimit)
        );
    }

    @Override
    protected void featureExtract() {
        // The features folder is built from a literal here, not from one of the class constants.
        final String workEvalFoldFeaturesDir = workEvalFoldDir + "/features/";
        // Unlike the full extraction, which reads the filtered per-fold train set, this one reads
        // the _all folder under the per-tag output that IePreEvalSubComposer writes.
        final String workEvalFeatureSplitAllSet = "${workingFolder}work/training-set-bytag/_all";

        // Unlike the full extraction, this descriptor is given the filtered-features file and no
        // feature mapper or ML config.
        addTask(createTaskName.apply("(CV) Feature Extract"), new FeatureExtractionTask.Descriptor()
                        .featureAdapter(new ContinuousFeatureAdapter())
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
                        .trainingSetFolder(workEvalFeatureSplitAllSet)
        );
    }

    @Override
    protected void aggregateAndConvert() {
        // Builds paths of the form workEvalDir + folder + workFoldDir; for "split-fe-extended/"
        // the features folder becomes workEvalDir + "split-fe-extended/" + workFoldDir +
        // "trainSet.txt".
        UnaryOperator<String> splitFoldData =
                folder -> workEvalDir + folder + workFoldDir;
        final String workEvalFoldModelDir = workEvalFoldDir + "model/";
        final String filteredFeaturesValueDistributionFile = workEvalFoldDir + "filtered-features-value-distribution.json";
        // Same value as workEvalFoldDir + SELECT_FEATURES_FOLDER in applyHeuristic, written out as
        // a literal, so both must change together.
        final String workEvalFoldSearchModelDir = workEvalFoldDir + "select-features/";

        addTask(createTaskName.apply("(CV) Aggregate/Convert Features"), new ResampledAggregateAndConvertFeaturesTask.Descriptor()
                .searchModelCost(SEARCH_MODEL_COST)
                .l1ModelFolder(workEvalFoldSearchModelDir)
                .logNormFile(filteredFeaturesValueDistributionFile)
                .featuresFolder(splitFoldData.apply("split-fe-extended/") + "trainSet.txt")
                .modelFolder(workEvalFoldModelDir)
                .compressFeatures(compressFeatures)
                .experimentId(expr("bestExperiment"))
        );
    }

    /**
     * The self-typed parameter makes the inherited builder setters return Se30Builder, so calls
     * can be chained up to build().
     */
    public static class Se30Builder extends BaseExtendedCrossValidationIeSubComposer.Builder<Se30Builder> {
        public Se30Builder(String subModel, String subModelFieldJson) {
            super(subModel, subModelFieldJson);
        }

        @Override
        public ExtendedCrossValidationIeSe30SubComposer build() {
            return new ExtendedCrossValidationIeSe30SubComposer(this);
        }
    }
}
