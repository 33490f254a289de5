/*
 * Keeps only the lines of the full training-set file that also appear in the tags training-set
 * file. It writes that intersection to the output file through AutoMlFileUtils.writeFilePaths,
 * passing the optional "randomSeed" parameter along. Because the lines pass through a HashSet,
 * duplicates collapse and the input order is not kept.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.task;

import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemapExtendedCVTrainSetTask extends BaseTask {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private static final String PARAM_FULL_TRAINING_SET_FILE_NAME = "fullTrainingSetFileName";
    private static final String PARAM_TAGS_TRAINING_SET_FILE_NAME = "tagsTrainingSetFileName";
    public static final String PARAM_OUTPUT_FILE_NAME = "outputFileName";

    @Parameter(PARAM_FULL_TRAINING_SET_FILE_NAME)
    private String fullTrainingSetFileName;

    @Parameter(PARAM_TAGS_TRAINING_SET_FILE_NAME)
    private String tagsTrainingSetFileName;

    @Parameter(PARAM_OUTPUT_FILE_NAME)
    private String outputFileName;


    @Override
    public void execute() {
        // The seed is read from the raw params map rather than from an annotated field. It becomes
        // null when "randomSeed" is absent.
        Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);

        try {
            // Collecting the lines into a HashSet removes duplicate lines and drops the original
            // order. Files.readAllLines decodes the file as UTF-8.
            Set<String> filteredTrainingSet = new HashSet<>(Files.readAllLines(Paths.get(fullTrainingSetFileName)));
            // Example: full lines {a, b, c} and tag lines {b, c, d} leave {b, c}. An empty tags
            // file leaves nothing to write.
            filteredTrainingSet.retainAll(Files.readAllLines(Paths.get(tagsTrainingSetFileName)));

            AutoMlFileUtils.writeFilePaths(Paths.get(outputFileName).toFile(), filteredTrainingSet, seed);

        } catch (Exception e) {
            // Both source paths are logged before the failure is rethrown, so the log shows which
            // inputs were involved.
            logger.error("Filtered feature file names cannot be aggregated to single file from {} and {}",
                    fullTrainingSetFileName, tagsTrainingSetFileName);
            throw new SdkException(e);
        }
    }


    /**
     * Builds the task descriptor, and parameter is overridden so that chained setters return
     * Descriptor.
     */
    public static class Descriptor extends TaskDescriptor<RemapExtendedCVTrainSetTask> {
        public Descriptor() {
            super(RemapExtendedCVTrainSetTask.class);
        }

        @Override
        public Descriptor parameter(String name, Object value) {
            return (Descriptor) super.parameter(name, value);
        }

        public Descriptor fullTrainingSetFileName(String value) {
            return parameter(PARAM_FULL_TRAINING_SET_FILE_NAME, value);
        }

        public Descriptor tagsTrainingSetFileName(String value) {
            return parameter(PARAM_TAGS_TRAINING_SET_FILE_NAME, value);
        }

        public Descriptor outputFileName(String value) {
            return parameter(PARAM_OUTPUT_FILE_NAME, value);
        }
    }

}
