/*
 * Lays out a workflow that prepares training data for the given fields, then runs one subprocess
 * for each of their child fields, with at most maxParallelFields running at a time, and finally
 * zips the generated features and deletes working folders. Each child subprocess checks its
 * training set. Only when the field's tag-existence process variable is true does it prepare
 * sub-model training, pass the field to the dataCleansingFeatureGenerator callback, print meta
 * information and copy or delete per-model folders. All settings come from the nested Builder, and
 * mainFlow also reads hyperModelClass and executionMode from params.
 */
package com.dorsadex.automl.search.ie.composer.datacleansing;

import com.dorsadex.automl.search.ie.composer.IePreEvalSubComposer;
import com.dorsadex.automl.search.ie.composer.submodel.SubModelTrainingPreparatorSubComposer;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.uima.annotator.ie.sequence.SequenceOfBIESOTagsBidirectionalProcessor;
import com.dorsadex.nlp.uima.annotator.ie.sequence.SequenceOfBIESOTagsProcessor;
import com.dorsadex.nlp.uima.annotator.util.FileOperation;
import com.dorsadex.nlp.uima.api.execution.ExecutionProfile;
import com.dorsadex.nlp.uima.api.preprocessor.IPreprocessor;
import com.dorsadex.nlp.uima.workflow.composer.ComposerDefaultConfig;
import com.dorsadex.nlp.uima.workflow.task.StandardTasks;
import com.dorsadex.nlp.uima.workflow.task.info.PrintMetaInfoTask;
import com.dorsadex.nlp.uima.workflow.task.tag.CheckTrainingSetTask;
import com.dorsadex.nlp.uima.workflow.task.util.FileUtilTask;
import com.dorsadex.spa.core.workflow.composer.BaseSubFlowComposer;
import com.dorsadex.spa.core.workflow.execution.ExecutionType;
import com.dorsadex.vds.composer.util.ComposerUtil;
import com.dorsadex.vds.sdk.api.ml.Classifier;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldType;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;
import com.dorsadex.vds.util.ProcessVariableUtil;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

/**
 * Holds no mutable state beyond the base composer; every setting is final and is only read while
 * mainFlow and its helpers add steps.
 */
public class DataCleansingFeatureGeneratorSubComposer extends BaseSubFlowComposer {

    /**
     * Top-level fields: the shared preparation subflow receives this list as is, while the
     * per-field fork runs over its children.
     */
    private final List<FieldInfo> fields;
    private final AutoMLDocumentParser documentParser;
    private final List<IPreprocessor> preProcessors;
    /**
     * Passed to the fork as its simultaneous-branch limit; it stays 0 if the builder setter is
     * never called.
     */
    private final int maxParallelFields;
    private final boolean useTokenizers;
    private final Collection<String> ensembleSubModelIds;
    private final int numFoldsForFullEval;
    private final String historicalDataConf;
    private final boolean compressFeatures;
    private final Classifier classifier;
    private final int maxParallelExperiments;
    private final int numFoldsForPreEval;
    /**
     * Boxed, like numberOfAnnotatorTimeoutsToBan, so it stays null when unset and is forwarded
     * unchanged to each sub-model preparation.
     */
    private final Integer annotatorsTimeLimit;
    private final boolean skipDocumentsWithoutTag;
    private final Integer numberOfAnnotatorTimeoutsToBan;
    private final boolean useFullTrainSetForPreEval;
    /**
     * This callback and applyHeuristic are not run here; they are handed on to each
     * SubModelTrainingPreparatorSubComposer.
     */
    private final Consumer<FieldInfo> applyFeatureExtract;
    private final Consumer<FieldInfo> applyHeuristic;
    /**
     * Called directly for each child field that has tagged documents, between the training
     * preparation subflow and the meta-info task.
     */
    private final Consumer<FieldInfo> dataCleansingFeatureGenerator;
    private final boolean classifierParamGridAvailable;

    /**
     * Copies the builder's references without validation, so unset options arrive as null, 0 or
     * false.
     */
    private DataCleansingFeatureGeneratorSubComposer(Builder builder) {
        this.fields = builder.fields;
        this.documentParser = builder.documentParser;
        this.preProcessors = builder.preProcessors;
        this.maxParallelFields = builder.maxParallelFields;
        this.useTokenizers = builder.useTokenizers;
        this.ensembleSubModelIds = builder.ensembleSubModelIds;
        this.numFoldsForFullEval = builder.numFoldsForFullEval;
        this.historicalDataConf = builder.historicalDataConf;
        this.compressFeatures = builder.compressFeatures;
        this.classifier = builder.classifier;
        this.classifierParamGridAvailable = builder.classifierParamGridAvailable;
        this.maxParallelExperiments = builder.maxParallelExperiments;
        this.numFoldsForPreEval = builder.numFoldsForPreEval;
        this.annotatorsTimeLimit = builder.annotatorsTimeLimit;
        this.skipDocumentsWithoutTag = builder.skipDocumentsWithoutTag;
        this.numberOfAnnotatorTimeoutsToBan = builder.numberOfAnnotatorTimeoutsToBan;
        this.useFullTrainSetForPreEval = builder.useFullTrainSetForPreEval;
        this.applyFeatureExtract = builder.applyFeatureExtract;
        this.applyHeuristic = builder.applyHeuristic;
        this.dataCleansingFeatureGenerator = builder.dataCleansingFeatureGenerator;
    }

    @Override
    protected void mainFlow() throws Exception {
        // Only these children get a sub-model branch; the parents in fields drive the preparation
        // subflow alone.
        List<FieldInfo> childFields = FieldInfoUtils.getAllChildren(fields);
        // Cast straight from the params map, so a missing entry passes null to the pre-eval
        // builder and a non-String value throws ClassCastException.
        String hyperModelClass = (String) params.get("hyperModelClass");


        // Added before the fork, so shared preparation precedes any per-field branch.
        addSubFlow(
                "Prepare model training",
                new IePreEvalSubComposer.Builder()
                        .fields(fields)
                        .ensembleSubModelIds(ensembleSubModelIds)
                        .documentParser(documentParser)
                        .useTokenizers(useTokenizers)
                        .preProcessors(preProcessors)
                        .hyperModelClassName(hyperModelClass)
                        .build(),
                params
        );

        // One branch per child field; with three children and maxParallelFields 2, two branches
        // run together and the third waits for a free slot.
        addFork("SubModel Flow")
                .maxSimultaneous(maxParallelFields)
                .forEach(childFields, f -> subModelFlow(f));


        // Added before cleanUp, which deletes the same output/features/ folder, so the archive is
        // built from it before the delete task is added.
        addTask("Zip data cleansing features", StandardTasks.FileUtil.zipDir("${workingFolder}output/features/", "${workingFolder}output/features.zip"));
        cleanUp();
    }

    /**
     * Builds one named subprocess for a single child field, with its code as the context name, so
     * its tasks and variables are kept apart from other parallel branches.
     */
    private void subModelFlow(FieldInfo field) {
        String subModel = field.getCode();
        // Process variable name built from the field code; the choice below branches on it.
        String modelDocsExistsParam = ProcessVariableUtil.join("fieldTagsExist", subModel);
        String sequenceOutcomePostProcessor = getSequenceOutcomePostProcessor(field);
        String subProcessName = "SubModel";
        // Prefixes every task name with "SubModel" and the field code, keeping names distinct
        // across parallel branches of the fork.
        UnaryOperator<String> createTaskName = baseName -> ComposerUtil.addPrefixes(baseName, subProcessName, subModel);
        addSubprocess(ComposerUtil.addPrefix(subModel, subProcessName))
                .setContextName(subModel)
                .build(() -> {
                    // Checks the field's training set against the per-tag split folder; it is
                    // added before the choice that reads modelDocsExistsParam.
                    addTask(createTaskName.apply("Check training set"),
                            new CheckTrainingSetTask.Descriptor()
                                    .fieldName(subModel)
                                    .splitByTagDir("${workingFolder}work/training-set-bytag/"));
                    // The two conditions are exact negations, "!" plus the variable name versus
                    // the bare name, so exactly one branch runs: a no-op skip or the full training
                    // path.
                    addChoice("Is docs for subModel exists")
                            .when("!" + modelDocsExistsParam)
                            .build(() -> doNothing("Skip model " + subModel))
                            .when(modelDocsExistsParam)
                            .build(() -> {
                                // Receives the shared settings plus the per-field post-processor
                                // class name chosen by getSequenceOutcomePostProcessor.
                                addSubFlow(
                                        "Prepare SubModel Training",
                                        new SubModelTrainingPreparatorSubComposer.Builder()
                                                .field(field)
                                                .numFoldsForFullEval(numFoldsForFullEval)
                                                .historicalDataConf(historicalDataConf)
                                                .classifier(classifier)
                                                .compressFeatures(compressFeatures)
                                                .maxParallelExperiments(maxParallelExperiments)
                                                .numFoldsForPreEval(numFoldsForPreEval)
                                                .annotatorTimeLimit(annotatorsTimeLimit)
                                                .documentParser(documentParser)
                                                .skipDocumentsWithoutTag(skipDocumentsWithoutTag)
                                                .numberOfAnnotatorsTimeoutsToBan(numberOfAnnotatorTimeoutsToBan)
                                                .useFullTrainSetForPreEval(useFullTrainSetForPreEval)
                                                .classifierParamGridAvailable(classifierParamGridAvailable)
                                                .sequenceOutcomePostProcessor(sequenceOutcomePostProcessor)
                                                .applyFeatureExtract(applyFeatureExtract)
                                                .applyHeuristic(applyHeuristic)
                                                .build(),
                                        params
                                );
                                // Invoked while this branch is being built, so any steps the
                                // callback adds sit between the preparation subflow and the
                                // meta-info task.
                                dataCleansingFeatureGenerator.accept(field);
                                // Prints meta information into the per-model output folder from
                                // ComposerDefaultConfig.
                                addTask(ComposerUtil.addPrefix("Print meta information", subModel), PrintMetaInfoTask.class)
                                        .addParam("outputFolder", ComposerDefaultConfig.output_perModel_dir);

                                // Added last in the branch, after training preparation and the
                                // callback have used the per-model work folders it copies from and
                                // deletes.
                                cleanUpAndCopySubModelResults(subModel);
                            });
                });
    }

    /**
     * Adds one file task that runs four commands in order: it copies the evaluated config into the
     * per-model output, deletes the pre-eval experiment folder, then removes two more work
     * folders.
     */
    private void cleanUpAndCopySubModelResults(String subModel) {
        String workEvalDir = ComposerDefaultConfig.work_eval_perModel_dir;

        UnaryOperator<String> createTaskName = baseName -> ComposerUtil.addPrefixes(baseName, "SubModel", subModel);
        // The task name gets the same "SubModel" and field-code prefixes as in subModelFlow, so it
        // stays unique per field.
        addTask(createTaskName.apply("CleanUpAndCopy"),
                StandardTasks.FileUtil.execute(
                        FileUtilTask.commandBuilder()
                                .addCommand(FileOperation.COPY, workEvalDir + "config/" + " -> " + ComposerDefaultConfig.output_perModel_config_dir)
                                .addCommand(FileOperation.DELETE, ComposerDefaultConfig.work_preEval_experiment_dir)
                                .addCommand(FileOperation.DELETE, ComposerDefaultConfig.work_eval_perModel_folds_dir, ExecutionProfile.DEBUG)
                                .addCommand(FileOperation.DELETE, ComposerDefaultConfig.work_eval_submodel_dir, ExecutionProfile.PRODUCTION)
                                .build()
                ));

    }


    /**
     * Adds the final deletions for the whole run. Output features, model and resources are always
     * removed, and input and work folders are removed only outside local execution.
     */
    private void cleanUp() {

        // Read as a String from params; it may be null if the run never set it.
        String executionMode = (String) params.get("executionMode");


        addTask("Clean up model and resources", StandardTasks.FileUtil.execute(
                FileOperation.DELETE, "${workingFolder}output/features/",
                FileOperation.DELETE, "${workingFolder}output/model/",
                FileOperation.DELETE, "${workingFolder}output/resources/"));

        // Compared as LOCAL.equals(executionMode), so a null mode counts as non-local and the
        // input and work folders are deleted.
        if (!ExecutionType.LOCAL.name().equals(executionMode)) {
            addTask("Clean Input dir", StandardTasks.FileUtil.execute(
                    FileOperation.DELETE, "${workingFolder}input/",
                    FileOperation.DELETE, "${workingFolder}work/split/",
                    FileOperation.DELETE, "${workingFolder}work/training-set-bytag/",
                    FileOperation.DELETE, "${workingFolder}work/eval/"));
        }
    }


    /**
     * Returns a class name for the sequence outcome post-processor. A field of type FULL_ADDRESS
     * gets SequenceOfBIESOTagsBidirectionalProcessor, and every other type, including a null type,
     * gets SequenceOfBIESOTagsProcessor.
     */
    private String getSequenceOutcomePostProcessor(FieldInfo field) {
        return FieldType.FULL_ADDRESS.equals(field.getType()) ?
                SequenceOfBIESOTagsBidirectionalProcessor.class.getName()
                : SequenceOfBIESOTagsProcessor.class.getName();
    }

    /**
     * Fluent builder whose setters each store one value and return the builder; options that are
     * never set keep Java defaults (null, 0, false).
     */
    public static class Builder {
        private List<FieldInfo> fields;
        private AutoMLDocumentParser documentParser;
        private List<IPreprocessor> preProcessors;
        private int maxParallelFields;
        private boolean useTokenizers;
        private Collection<String> ensembleSubModelIds;
        private int numFoldsForFullEval;
        private String historicalDataConf;
        private boolean compressFeatures;
        private Classifier classifier;
        private int maxParallelExperiments;
        private int numFoldsForPreEval;
        private Integer annotatorsTimeLimit;
        private boolean skipDocumentsWithoutTag;
        private Integer numberOfAnnotatorTimeoutsToBan;
        private boolean useFullTrainSetForPreEval;
        private Consumer<FieldInfo> applyFeatureExtract;
        private Consumer<FieldInfo> applyHeuristic;
        private Consumer<FieldInfo> dataCleansingFeatureGenerator;
        private boolean classifierParamGridAvailable;

        public Builder() {
        }

        public Builder annotatorsTimeLimit(Integer annotatorsTimeLimit) {
            this.annotatorsTimeLimit = annotatorsTimeLimit;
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

        public Builder compressFeatures(boolean compressFeatures) {
            this.compressFeatures = compressFeatures;
            return this;
        }

        public Builder dataCleansingFeatureGenerator(Consumer<FieldInfo> dataCleansingFeatureGenerator) {
            this.dataCleansingFeatureGenerator = dataCleansingFeatureGenerator;
            return this;
        }

        public Builder documentParser(AutoMLDocumentParser documentParser) {
            this.documentParser = documentParser;
            return this;
        }

        public Builder fields(List<FieldInfo> fields) {
            this.fields = fields;
            return this;
        }

        public Builder maxParallelExperiments(int maxParallelExperiments) {
            this.maxParallelExperiments = maxParallelExperiments;
            return this;
        }

        public Builder maxParallelFields(int maxParallelFields) {
            this.maxParallelFields = maxParallelFields;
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

        public Builder numberOfAnnotatorTimeoutsToBan(Integer numberOfAnnotatorTimeoutsToBan) {
            this.numberOfAnnotatorTimeoutsToBan = numberOfAnnotatorTimeoutsToBan;
            return this;
        }

        public Builder preProcessors(List<IPreprocessor> preProcessors) {
            this.preProcessors = preProcessors;
            return this;
        }

        public Builder skipDocumentsWithoutTag(boolean skipDocumentsWithoutTag) {
            this.skipDocumentsWithoutTag = skipDocumentsWithoutTag;
            return this;
        }

        public Builder useFullTrainSetForPreEval(boolean useFullTrainSetForPreEval) {
            this.useFullTrainSetForPreEval = useFullTrainSetForPreEval;
            return this;
        }

        public Builder useTokenizers(boolean useTokenizers) {
            this.useTokenizers = useTokenizers;
            return this;
        }

        public Builder ensembleSubModelIds(Collection<String> ensembleSubModelIds) {
            this.ensembleSubModelIds = ensembleSubModelIds;
            return this;
        }

        public Builder historicalDataConf(String historicalDataConf) {
            this.historicalDataConf = historicalDataConf;
            return this;
        }

        public Builder classifierParamGridAvailable(boolean classifierParamGridAvailable) {
            this.classifierParamGridAvailable = classifierParamGridAvailable;
            return this;
        }

        /**
         * Performs no checks, so a missing dataCleansingFeatureGenerator or fields list only
         * surfaces when mainFlow builds the flow.
         */
        public DataCleansingFeatureGeneratorSubComposer build() {
            return new DataCleansingFeatureGeneratorSubComposer(this);
        }
    }
}
