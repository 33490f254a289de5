/*
 * Builds, for one field treated as a sub-model, the ordered chain of workflow tasks and sub-flows
 * that prepares its training. The chain covers the data split, workflow variables, saving and
 * copying experiment parameters, optional historical-data gathering, component registration and
 * tokenizer search. It goes on to auto-tagging output, remapping the split to feature files and
 * fold setup, then optional classifier parameter and algorithm selection. A Builder collects the
 * settings and the constructor copies them into final fields. mainFlow then registers each step in
 * sequence through addTask and addSubFlow, and later steps reuse variables and paths that earlier
 * steps define.
 */
package com.dorsadex.automl.search.ie.composer.submodel;

import com.dorsadex.automl.search.register.RegisterComponentsTask;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.uima.annotator.util.FileOperation;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.composer.ComposerDefaultConfig;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.WriteAutoTaggingResultsTask;
import com.dorsadex.nlp.uima.workflow.task.StandardTasks;
import com.dorsadex.nlp.uima.workflow.task.historical.HistoricalDataTask;
import com.dorsadex.nlp.uima.workflow.task.util.DefineLocalVariables;
import com.dorsadex.spa.core.workflow.composer.BaseSubFlowComposer;
import com.dorsadex.vds.composer.util.ComposerUtil;
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;
import com.dorsadex.vds.sdk.api.ml.Classifier;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.ml.liblinear.CompositeClassifier;
import com.dorsadex.vds.workflow.task.hpo.EnableAllParametersTask;

import java.util.function.Consumer;
import java.util.function.UnaryOperator;

public class SubModelTrainingPreparatorSubComposer extends BaseSubFlowComposer {
    private final AutoMLDocumentParser documentParser;
    /**
     * Boxed and passed unchanged to the auto-tagging task, so it may be null if the builder never
     * set it.
     */
    private final Integer numberOfAnnotatorsTimeoutsToBan;
    private final Integer annotatorTimeLimit;
    private final boolean skipDocumentsWithoutTag;
    private final FieldInfo field;
    private final boolean useFullTrainSetForPreEval;
    /**
     * Fold count handed only to the data-split sub-flow.
     */
    private final int numFoldsForPreEval;
    /**
     * Fold count that picks the auto-tagging training list and sizes the fold list variable.
     */
    private final int numFoldsForFullEval;

    /**
     * When null, the historical-data gathering task is not added at all.
     */
    private final String historicalDataConf;

    /**
     * Passed to both selection sub-flows; only a CompositeClassifier instance also adds the
     * algorithm selection sub-flow.
     */
    private final Classifier classifier;
    private final boolean compressFeatures;
    private final int maxParallelExperiments;
    /**
     * Gates the parameter-grid selection sub-flow, independently of the classifier type.
     */
    private final boolean classifierParamGridAvailable;

    private final String sequenceOutcomePostProcessor;

    /**
     * Called once in mainFlow with no null check, so the builder must set both consumers or
     * composing the flow throws.
     */
    private final Consumer<FieldInfo> applyHeuristic;
    private final Consumer<FieldInfo> applyFeatureExtract;


    /**
     * Copies every builder value with no validation; settings the builder never received arrive as
     * false, 0 or null.
     */
    public SubModelTrainingPreparatorSubComposer(Builder builder) {
        this.field = builder.field;
        this.numFoldsForFullEval = builder.numFoldsForFullEval;
        this.historicalDataConf = builder.historicalDataConf;

        this.classifier = builder.classifier;
        this.compressFeatures = builder.compressFeatures;
        this.maxParallelExperiments = builder.maxParallelExperiments;

        this.numFoldsForPreEval = builder.numFoldsForPreEval;
        this.annotatorTimeLimit = builder.annotatorTimeLimit;
        this.documentParser = builder.documentParser;
        this.skipDocumentsWithoutTag = builder.skipDocumentsWithoutTag;
        this.numberOfAnnotatorsTimeoutsToBan = builder.numberOfAnnotatorsTimeoutsToBan;
        this.useFullTrainSetForPreEval = builder.useFullTrainSetForPreEval;
        this.classifierParamGridAvailable = builder.classifierParamGridAvailable;
        this.sequenceOutcomePostProcessor = builder.sequenceOutcomePostProcessor;

        this.applyFeatureExtract = builder.applyFeatureExtract;
        this.applyHeuristic = builder.applyHeuristic;

    }

    @Override
    protected void mainFlow() throws Exception {

        // The field code serves as a variable value, a path segment and a task-name prefix.
        final String subModel = field.getCode();
        // Wrapped form goes to the auto-tagging descriptor, while the plain Gson JSON below
        // becomes the fieldInfo variable.
        final String subModelFieldJson = FieldInfoJsonUtils.wrapFieldInfo(field);

        final String fieldInfo = GsonUtils.GSON.toJson(field);


        //config/folders for work/eval
        String workEvalDir = ComposerDefaultConfig.work_eval_perModel_dir;
        // Same path that saveAndCopyBestSubModelExperimentParams builds independently; the two
        // must stay in sync for the configuration-path variable to point at the saved parameters.
        String workEvalConfigFile = workEvalDir + "config/" + "parameters.json";

        String workEvalSplitFeDir = workEvalDir + "split-fe/";
        String workEvalFeaturesDir = workEvalDir + "features/";

        // The ${workingFolder} placeholder is kept in the string, not substituted here. For code
        // "PER", numFoldsForFullEval 5 picks .../full-eval/PER/all-files.txt as the training list,
        // while 1 or less, zero included, picks .../full-eval/PER/fold1/trainSet.txt.
        String splitFolderForSubmodel = "${workingFolder}work/split/full-eval/" + subModel + "/";

        //fold1 used by default
        final String fastFeatureExtractTrainingSet = numFoldsForFullEval > 1 ? splitFolderForSubmodel + "all-files.txt" :
                splitFolderForSubmodel + "fold1/" + "trainSet.txt";


        // Prefixes each base step name with "SubModel" and the field code through
        // ComposerUtil.addPrefixes.
        final UnaryOperator<String> createTaskName = baseName -> ComposerUtil.addPrefixes(baseName, "SubModel", subModel);

        // Defined first, so fieldId is set before the split sub-flow and all later steps.
        addTask(createTaskName.apply("Define field id"), DefineLocalVariables.class)
                .addParam("variables", "fieldId")
                .addParam("value", subModel);

        // Receives the inherited params map along with the field, the pre-eval and full-eval fold
        // counts and the skip and full-train-set flags.
        addSubFlow("Prepare SubModel DataSet Split",
                new SubModelDataSetSplitterSubComposer.Builder()
                        .field(field)
                        .useFullTrainSetForPreEval(useFullTrainSetForPreEval)
                        .numFoldsForPreEval(numFoldsForPreEval)
                        .numFoldsForFullEval(numFoldsForFullEval)
                        .skipDocumentsWithoutTag(skipDocumentsWithoutTag)
                        .build(), params);


        addTask(createTaskName.apply("Define FieldInfo var"), DefineLocalVariables.class)
                .addParam("variables", "fieldInfo")
                .addParam("value", fieldInfo);

        // Writes under work/pre-eval/<code>/ and turns off the first-tokenizer option.
        addTask(createTaskName.apply("Enable all params from configuration"), EnableAllParametersTask.class)
                .addParam("outputDir", "${workingFolder}work/pre-eval/" + subModel + "/")
                .addParam("modelId", subModel)
                .addParam("useFirstTokenizer", false);

        // Registered only after the parameters are enabled, so saving follows that step in the
        // flow.
        saveAndCopyBestSubModelExperimentParams(createTaskName);


        // Reads from the input training set and writes into a per-field lookup folder under output
        // resources.
        if (historicalDataConf != null) {
            addTask(createTaskName.apply("(FE) Gather submodel's historical data"), HistoricalDataTask.class)
                    .addParam("inputDir", "${workingFolder}input/training-set/")
                    .addParam("historicalPath", "${workingFolder}output/resources/lookup/" + subModel + "/")
                    .addParam("configuration", historicalDataConf);
        }

        // Named with the single-prefix helper, so unlike most steps here its name lacks the
        // "SubModel" prefix.
        addTask(ComposerUtil.addPrefix("Store components into the register", subModel), new RegisterComponentsTask.Descriptor()
                .configPath(ComposerDefaultConfig.work_preEval_experiment_config_dir)
                .outputPath(ComposerDefaultConfig.work_eval_component_register_dir)
        );

        // Built directly from the field and the document parser rather than through a builder.
        addSubFlow("Find Best Tokenizer", new BestTokenizerFinderSubComposer(field, documentParser), params);


        // Points experimentConfigurationPath at the parameters.json that the save step targets.
        addTask(createTaskName.apply("Define Param Experiment Configuration"), DefineLocalVariables.class)
                .addParam("variables", "experimentConfigurationPath")
                .addParam("value", workEvalConfigFile);



        // Both consumers run while the flow is being composed, heuristic first, so whatever they
        // add lands between the configuration-path variable and the auto-tagging step.
        applyHeuristic.accept(field);
        applyFeatureExtract.accept(field);

        // Uses the training list chosen above together with the optional time limit and
        // timeout-ban count.
        addTask(createTaskName.apply("Store auto-tagging results"),
                new WriteAutoTaggingResultsTask.Descriptor()
                        .field(subModelFieldJson)
                        .resourcesDir("${workingFolder}output/resources/")
                        .annotatorTimeLimit(annotatorTimeLimit)
                        .numberOfAnnotatorTimeoutsToBan(numberOfAnnotatorsTimeoutsToBan)
                        .parser(documentParser)
                        .trainingSetFolder(fastFeatureExtractTrainingSet)
                        .autoTaggingOutputFolder(ComposerDefaultConfig.work_eval_auto_tagging)
        );

        // Maps the sub-model's split lists into split-fe, pointing them at feature files with the
        // ".fe" suffix under the features folder.
        addTask(createTaskName.apply("(FE) Remap Split"), StandardTasks.Split.remapInputFilesToFeatureFiles(
                splitFolderForSubmodel,
                workEvalSplitFeDir,
                workEvalFeaturesDir,
                ".fe"
        ));

        // Built after the remap, so the fold list matches the full-eval fold count.
        addTask(createTaskName.apply("(FE) Setup Folds"), StandardTasks.Fold.setupFoldListVariable(numFoldsForFullEval));


        // Both selection sub-flows can be added; when both are, parameter search is registered
        // before algorithm selection.
        if (classifierParamGridAvailable) {
            addSubFlow("Select Best Classifier Algorithm Parameters", new IeBestAlgorithmParamFinderSubComposer
                    .Builder()
                    .field(field)
                    .sequenceOutcomePostProcessor(sequenceOutcomePostProcessor)
                    .compressFeatures(compressFeatures)
                    .maxParallelExperiments(maxParallelExperiments)
                    .classifier(classifier)
                    .build(), params);
        }

        // A null classifier fails this instanceof check, so no algorithm selection is added for
        // it.
        if (classifier instanceof CompositeClassifier) {
            addSubFlow("Select Best Classifier Algorithm", new IeBestAlgorithmSubComposer
                    .Builder()
                    .field(field)
                    .sequenceOutcomePostProcessor(sequenceOutcomePostProcessor)
                    .compressFeatures(compressFeatures)
                    .maxParallelExperiments(maxParallelExperiments)
                    .classifier(classifier)
                    .build(), params);
        }

    }

    /**
     * Saves experiment parameters to the eval parameters.json, then copies best-experiment.config
     * from the pre-eval per-model folder to the output HPO config folder.
     */
    private void saveAndCopyBestSubModelExperimentParams(UnaryOperator<String> createTaskName) {
        String subModelWorkingDir = ComposerDefaultConfig.work_preEval_perModel_dir;

        String workEvalDir = ComposerDefaultConfig.work_eval_perModel_dir;
        String workEvalConfigFile = workEvalDir + "config/" + "parameters.json";

        addTask(createTaskName.apply("Save best experiment params"), 
                StandardTasks.Experiment.saveParams(workEvalConfigFile));

        // Source and target are joined into one string with " -> " as the separator for the copy
        // operation.
        addTask(createTaskName.apply("Copy best experiment params"),
                StandardTasks.FileUtil.execute(
                        FileOperation.COPY_OPTIONAL,
                        subModelWorkingDir + "best-experiment.config" + " -> " +
                                ComposerDefaultConfig.output_hpoConfig_perModel_dir + "best-experiment.config")
        );

    }

    /**
     * Plain fluent setters that each return this; nothing is required or checked until the built
     * composer runs mainFlow.
     */
    public static class Builder {

        private AutoMLDocumentParser documentParser;
        private Integer annotatorTimeLimit;
        private boolean skipDocumentsWithoutTag;
        private FieldInfo field;
        private boolean useFullTrainSetForPreEval;
        private int numFoldsForPreEval;
        private int numFoldsForFullEval;
        private String historicalDataConf;
        private Classifier classifier;
        private boolean compressFeatures;

        private int maxParallelExperiments;
        private Integer numberOfAnnotatorsTimeoutsToBan;
        private boolean classifierParamGridAvailable;
        private String sequenceOutcomePostProcessor;

        private Consumer<FieldInfo> applyHeuristic;
        private Consumer<FieldInfo> applyFeatureExtract;

        public Builder annotatorTimeLimit(Integer annotatorTimeLimit) {
            this.annotatorTimeLimit = annotatorTimeLimit;
            return this;
        }

        public Builder applyFeatureExtract(Consumer<FieldInfo> applyFeatureExtract) {
            this.applyFeatureExtract = applyFeatureExtract;
            return this;
        }

        public Builder applyHeuristic(Consumer<FieldInfo> applyHeuristic) {
            this.applyHeuristic = applyHeuristic;
            return this;
        }

        public Builder classifier(Classifier classifier) {
            this.classifier = classifier;
            return this;
        }

        public Builder classifierParamGridAvailable(boolean classifierParamGridAvailable) {
            this.classifierParamGridAvailable = classifierParamGridAvailable;
            return this;
        }

        public Builder compressFeatures(boolean compressFeatures) {
            this.compressFeatures = compressFeatures;
            return this;
        }

        public Builder documentParser(AutoMLDocumentParser documentParser) {
            this.documentParser = documentParser;
            return this;
        }

        public Builder field(FieldInfo field) {
            this.field = field;
            return this;
        }

        public Builder historicalDataConf(String historicalDataConf) {
            this.historicalDataConf = historicalDataConf;
            return this;
        }

        public Builder maxParallelExperiments(int maxParallelExperiments) {
            this.maxParallelExperiments = maxParallelExperiments;
            return this;
        }

        public Builder numFoldsForFullEval(int numFoldsForFullEval) {
            this.numFoldsForFullEval = numFoldsForFullEval;
            return this;
        }

        public Builder numFoldsForPreEval(int numFoldsForPreEval) {
            this.numFoldsForPreEval = numFoldsForPreEval;
            return this;
        }

        public Builder numberOfAnnotatorsTimeoutsToBan(Integer numberOfAnnotatorsTimeoutsToBan) {
            this.numberOfAnnotatorsTimeoutsToBan = numberOfAnnotatorsTimeoutsToBan;
            return this;
        }

        public Builder sequenceOutcomePostProcessor(String sequenceOutcomePostProcessor) {
            this.sequenceOutcomePostProcessor = sequenceOutcomePostProcessor;
            return this;
        }


        public Builder skipDocumentsWithoutTag(boolean skipDocumentsWithoutTag) {
            this.skipDocumentsWithoutTag = skipDocumentsWithoutTag;
            return this;
        }


        public Builder useFullTrainSetForPreEval(boolean useForPreEval) {
            this.useFullTrainSetForPreEval = useForPreEval;
            return this;
        }


        /**
         * Each call creates a new composer from the builder's current values.
         */
        public SubModelTrainingPreparatorSubComposer build() {
            return new SubModelTrainingPreparatorSubComposer(this);
        }


    }
}
