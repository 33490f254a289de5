/*
 * Writes one per-document evaluation result for a model that always predicts a single class. Each
 * line of the test-set file is read as a document path, and the document's gold value for
 * fieldName is taken from its JSON attribute map. A FieldResult pairing that gold value with
 * singleClassName as the extracted value is then written. Each result is saved as JSON in
 * outputFolder under the document's file name plus ".documentResult.json". Descriptor and Builder
 * are two ways to assemble the parameters for this task.
 */
package com.dorsadex.nlp.uima.workflow.task.experiment;

import com.dorsadex.nlp.uima.docparser.JsonAttributeMapGoldValueExtractor;
import com.dorsadex.nlp.uima.workflow.task.BaseTask;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Parameter;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor;
import com.dorsadex.vds.statistics.math.pr.FieldResultWriter;
import com.dorsadex.vds.statistics.math.pr.impl.JsonFieldResultWriter;
import com.dorsadex.vds.statistics.math.pr.model.FieldResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.apache.commons.io.FileUtils;

public class SingleClassEvalResultsTask extends BaseTask {
    public static final String PARAM_FIELD_NAME = "fieldName";
    public static final String PARAM_FOLD_NAME = "foldName";
    public static final String PARAM_TEST_SET = "testSet";
    public static final String PARAM_OUTPUT_FOLDER = "outputFolder";

    /**
     * Score given to the one predicted class, since there is no competing class to share it with.
     */
    public static final double DEFAULT_SINGLE_SCORE = 1.0D;


    @Parameter(PARAM_FIELD_NAME)
    private String fieldName = "default";
    @Parameter(PARAM_FOLD_NAME)
    private String foldName;
    @Parameter(PARAM_TEST_SET)
    private String testSetFile;
    @Parameter(PARAM_OUTPUT_FOLDER)
    private String outputFolder;
    @Parameter("singleClassName")
    private String singleClassName;

    @Override
    public void execute() {
        try {
            Path outputFolderPath = Paths.get(outputFolder);

            FieldResultWriter fieldResultWriter = new JsonFieldResultWriter();
            // Every line must be a readable document path; the lines are not trimmed or filtered.
            Files.readAllLines(Paths.get(testSetFile)).forEach(testFile -> {
                try {
                    // Only the file name is kept, so the output file name does not depend on the
                    // input folder.
                    String documentName = Paths.get(testFile).getFileName().toString();

                    String document = FileUtils.readFileToString(new File(testFile));
                    JsonAttributeMapGoldValueExtractor goldValueExtractor = new JsonAttributeMapGoldValueExtractor();
                    String goldValue = goldValueExtractor.getGoldValue(document, fieldName);

                    // Extracted and gold values are set on both their plain and value setters. The
                    // score map holds only the single class at 1.0, whatever the gold value is.
                    FieldResult fieldResult = new FieldResult()
                            .setName(fieldName)
                            .setFoldName(foldName)
                            .setExtracted(singleClassName)
                            .setExtractedValue(singleClassName)
                            .setGold(goldValue)
                            .setGoldValue(goldValue)
                            .setScores(singleClassName, DEFAULT_SINGLE_SCORE);
                    File resultFile = outputFolderPath.resolve(documentName + ".documentResult.json").toFile();
                    // The writer gets a one-element list, so each JSON file describes exactly one
                    // document and field.
                    FileUtils.writeStringToFile(resultFile, fieldResultWriter.write(Collections.singletonList(fieldResult)));
                } catch (Exception e) {
                    // The first failing document stops the loop. Results already written for
                    // earlier documents stay on disk, and the outer catch wraps this exception
                    // again.
                    throw new SdkException(e);
                }
            });


        } catch (Exception e) {
            throw new SdkException(e);
        }

    }

    /**
     * Fluent descriptor that adds one parameter per call; a parameter that is never called is not
     * added.
     */
    public static class Descriptor extends TaskDescriptor<SingleClassEvalResultsTask> {

        public Descriptor() {
            super(SingleClassEvalResultsTask.class);
        }

        /**
         * Narrows the return type so calls can be chained as Descriptor.
         */
        @Override
        public Descriptor parameter(String name, Object value) {
            return (Descriptor) super.parameter(name, value);
        }

        public Descriptor fieldName(String fieldName) {
            return parameter(PARAM_FIELD_NAME, fieldName);
        }

        public Descriptor foldName(String foldName) {
            return parameter(PARAM_FOLD_NAME, foldName);
        }

        public Descriptor testSetFile(String testSetFile) {
            return parameter(PARAM_TEST_SET, testSetFile);
        }

        public Descriptor outputFolder(String outputFolder) {
            return parameter(PARAM_OUTPUT_FOLDER, outputFolder);
        }

        public Descriptor singleClassName(String singleClassName) {
            return parameter("singleClassName", singleClassName);
        }
    }

    /**
     * Unlike Descriptor, build always adds all five parameters, even those left null, and starts
     * with fieldName set to "default".
     */
    public static class Builder {
        private String fieldName = "default";
        private String foldName;
        private String testSetFile;
        private String outputFolder;
        private String singleClassName;

        public Builder fieldName(String fieldName) {
            this.fieldName = fieldName;
            return this;
        }

        public Builder foldName(String foldName) {
            this.foldName = foldName;
            return this;
        }

        public Builder testSetFile(String testSetFile) {
            this.testSetFile = testSetFile;
            return this;
        }

        public Builder outputFolder(String outputFolder) {
            this.outputFolder = outputFolder;
            return this;
        }

        public Builder singleClassName(String singleClassName) {
            this.singleClassName = singleClassName;
            return this;
        }

        public TaskDescriptor<SingleClassEvalResultsTask> build() {
            TaskDescriptor<SingleClassEvalResultsTask> taskDescriptor = new TaskDescriptor<>(SingleClassEvalResultsTask.class);
            taskDescriptor.parameter(PARAM_FIELD_NAME, fieldName);
            taskDescriptor.parameter(PARAM_FOLD_NAME, foldName);
            taskDescriptor.parameter(PARAM_TEST_SET, testSetFile);
            taskDescriptor.parameter(PARAM_OUTPUT_FOLDER, outputFolder);
            taskDescriptor.parameter("singleClassName", singleClassName);
            return taskDescriptor;
        }
    }
}
