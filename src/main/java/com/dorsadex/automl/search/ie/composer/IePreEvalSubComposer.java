/*
 * Builds the pre-evaluation subflow. A Builder collects the settings, and mainFlow then queues
 * five steps in a fixed order, the last one only when tokenizers are enabled. Training documents
 * are cleaned in input/training-set and copied to training-set-raw. Metadata is inserted there
 * when present, and the documents are then preprocessed back into input/training-set. Every later
 * step reads from that folder. The test set gets the same metadata and preprocessing steps only
 * when it exists. Two flags read from params decide which of these tasks are queued at all.
 */
package com.dorsadex.automl.search.ie.composer;

import com.dorsadex.automl.search.normalizer.SelectBestNormalizersTask;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.uima.annotator.util.FileOperation;
import com.dorsadex.nlp.uima.api.preprocessor.IPreprocessor;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.MetaDataInsertTask;
import com.dorsadex.nlp.uima.workflow.model.ie.tokenizer.GenerateTokenizersTask;
import com.dorsadex.nlp.uima.workflow.task.DocumentPreProcessingTask;
import com.dorsadex.nlp.uima.workflow.task.StandardTasks;
import com.dorsadex.nlp.uima.workflow.task.tag.CreatePerTagTrainingSetsTask;
import com.dorsadex.nlp.uima.workflow.task.util.RemoveEmptyDocsTask;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.spa.core.workflow.composer.BaseSubFlowComposer;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;

import java.util.Collection;
import java.util.List;

/**
 * Only queues tasks; the tasks themselves run later, when the workflow executes them.
 */
public class IePreEvalSubComposer extends BaseSubFlowComposer {
    private final AutoMLDocumentParser documentParser;
    private final List<FieldInfo> fields;
    private final Collection<String> ensembleSubModelIds;
    private final String hyperModelClassName;
    private final List<IPreprocessor> preProcessors;
    private final boolean useTokenizers;

    /**
     * Copies references from the builder without checks, so any setter left uncalled leaves a null
     * field, or false for useTokenizers.
     */
    private IePreEvalSubComposer(Builder builder) {
        this.fields = builder.fields;
        this.ensembleSubModelIds = builder.ensembleSubModelIds;
        this.documentParser = builder.documentParser;
        this.useTokenizers = builder.useTokenizers;
        this.preProcessors = builder.preProcessors;
        this.hyperModelClassName = builder.hyperModelClassName;
    }

    @Override
    protected void mainFlow() {
        // Order matters: normalizer selection and tokenizer generation read input/training-set,
        // which must hold the preprocessed documents first.
        printModelInfo();
        prepareTrainingSet();
        copyReferenceDataToOutput();
        selectBestNormalizers();
        generateTokenizers();
    }

    private void printModelInfo() {
        addTask("Print model info", StandardTasks.Model.printInfo());
    }


    private void prepareTrainingSet() {
        // The codes of every field are serialized with Gson into one JSON string, and the per-tag
        // task receives that string.
        String subModelsJson = GsonUtils.GSON.toJson(FieldInfoUtils.getAllFieldCodes(fields));
        // Both flags are read once, while the flow is composed, so they fix which optional tasks
        // exist in the flow, not how tasks behave.
        boolean testSetExists = ModelConfigurationUtils.testSetExists(params);
        boolean metadataExists = ModelConfigurationUtils.metadataExists(params);

        addTask("Remove empty docs", RemoveEmptyDocsTask.class)
                .addParam("documentsDir", "${workingFolder}input/training-set/");

        // The copy spec is one "source -> destination" string, which keeps a raw copy for the
        // preprocessing step to read from.
        addTask("Copy training set to raw dir", StandardTasks.FileUtil.execute(FileOperation.COPY,
                "${workingFolder}input/training-set/ -> ${workingFolder}input/training-set-raw/")
        );

        // Metadata goes into the raw copy before preprocessing, so the documents written back to
        // training-set carry it.
        if(metadataExists) {
            addTask("Insert meta data to documents",
                    new MetaDataInsertTask.Descriptor()
                            .sourceDocumentsDir("${workingFolder}input/training-set-raw/")
                            .fields(fields)
                            .metadataFolder("${workingFolder}input/metadata/")
            );
        }

        // Reads from training-set-raw and writes into input/training-set, so every later step sees
        // the processed form.
        addTask("Preprocess training set",
                new DocumentPreProcessingTask.Descriptor()
                        .sourceDocumentsDir("${workingFolder}input/training-set-raw/")
                        .processedDocumentsDir("${workingFolder}input/training-set/")
                        .preprocessorConfigurations(preProcessors)
        );

        if (testSetExists) {
            // Queued after training preprocessing, so the test folder is compared against the
            // final training documents.
            addTask("Check test set", StandardTasks.FileUtil
                    .applyInputFilesUniqueness(
                            "${workingFolder}input/test-set/",
                            "${workingFolder}input/training-set/")
            );

            if(metadataExists) {
                addTask("Insert meta data to test documents",
                        new MetaDataInsertTask.Descriptor()
                                .sourceDocumentsDir("${workingFolder}input/test-set/")
                                .fields(fields)
                                .metadataFolder("${workingFolder}input/metadata/")
                );
            }

            // No processedDocumentsDir is given here, unlike the training-set descriptor above.
            addTask("Test set PreProcessing Task",
                    new DocumentPreProcessingTask.Descriptor()
                            .sourceDocumentsDir("${workingFolder}input/test-set/")
                            .preprocessorConfigurations(preProcessors)
            );
        }

        // Writes to work/training-set-bytag/; the SE30 cross-validation composer later reads its
        // _all subfolder.
        addTask("Create per-tag training sets",
                new CreatePerTagTrainingSetsTask.Descriptor()
                        .subModels(subModelsJson)
                        .trainingSetDir("${workingFolder}input/training-set/")
                        .outputDir("${workingFolder}work/training-set-bytag/")
                        .minDocs(10));
    }

    private void copyReferenceDataToOutput() {
        // Four optional copies: input/resources lands directly in output/resources, and the other
        // three go into subfolders of it.
        addTask("Copy Reference Data to Output",
                StandardTasks.FileUtil.execute(FileOperation.COPY_OPTIONAL, "${workingFolder}input/ref-data/ -> ${workingFolder}output/resources/ref-data/",
                        FileOperation.COPY_OPTIONAL, "${workingFolder}input/dictionaries/ -> ${workingFolder}output/resources/dictionaries/",
                        FileOperation.COPY_OPTIONAL, "${workingFolder}input/corrections/ -> ${workingFolder}output/resources/corrections/",
                        FileOperation.COPY_OPTIONAL, "${workingFolder}input/resources/ -> ${workingFolder}output/resources/"
                )
        );
    }

    private void selectBestNormalizers() {
        // Only the child fields go to normalizer selection, while tokenizers and per-tag sets get
        // the full field list.
        List<FieldInfo> childFields = FieldInfoUtils.getAllChildren(fields);

        addTask("Select Best Normalizers", new SelectBestNormalizersTask.Descriptor()
                .modelClassName(hyperModelClassName)
                .fields(childFields)
                .inputDir("${workingFolder}input/training-set/")
                .outputDir("${workingFolder}output/")
                .resourcesDir("${workingFolder}output/resources/")
                .ensembleSubModelsIds(ensembleSubModelIds)
                .submodelsResultsDir("${workingFolder}input/submodels/")
                .parser(documentParser));
    }

    private void generateTokenizers() {
        // When false, which is the default if the setter is never called, no tokenizer task is
        // queued.
        if (useTokenizers) {
            // Recomputes the same JSON string as prepareTrainingSet from the same fields.
            String subModelsJson = GsonUtils.GSON.toJson(FieldInfoUtils.getAllFieldCodes(fields));

            addTask("Generate tokenizers",
                    new GenerateTokenizersTask.Builder()
                            .trainingSetDir("${workingFolder}input/training-set/")
                            .outputDir("${workingFolder}work/tokenizers/")
                            .subModels(subModelsJson)
                            .fields(fields)
                            .parser(documentParser)
                            .build());
        }
    }

    /**
     * The setters only store a value and return the builder for chaining; nothing is validated
     * before build().
     */
    public static class Builder {
        private List<FieldInfo> fields;
        private Collection<String> ensembleSubModelIds;
        private AutoMLDocumentParser documentParser;
        private boolean useTokenizers;
        private List<IPreprocessor> preProcessors;
        private String hyperModelClassName;

        public Builder fields(List<FieldInfo> fields) {
            this.fields = fields;
            return this;
        }

        public Builder ensembleSubModelIds(Collection<String> ensembleSubModelIds) {
            this.ensembleSubModelIds = ensembleSubModelIds;
            return this;
        }

        public Builder documentParser(AutoMLDocumentParser documentParser) {
            this.documentParser = documentParser;
            return this;
        }

        public Builder useTokenizers(boolean useTokenizers) {
            this.useTokenizers = useTokenizers;
            return this;
        }

        public Builder preProcessors(List<IPreprocessor> preProcessors) {
            this.preProcessors = preProcessors;
            return this;
        }

        public Builder hyperModelClassName(String hyperModelClassName) {
            this.hyperModelClassName = hyperModelClassName;
            return this;
        }

        public IePreEvalSubComposer build() {
            return new IePreEvalSubComposer(this);
        }
    }
}
