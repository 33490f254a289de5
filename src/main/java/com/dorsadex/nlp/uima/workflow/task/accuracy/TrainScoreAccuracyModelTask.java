/*
 * Trains one score accuracy model from a CSV input file and saves the model and a chart image into
 * an output folder. If the input file is missing, it logs a warning and returns without failing.
 * The model uses a no-op normalizer and two data preprocessors applied in a fixed order, and runs
 * locally. `Descriptor` sets the two path parameters for a workflow.
 */
package com.dorsadex.nlp.uima.workflow.task.accuracy;

import com.dorsadex.automl.statistics.learner.config.ScoreAccuracyPerFieldModelConfiguration;
import com.dorsadex.automl.statistics.learner.normalizer.NormalizeFunction;
import com.dorsadex.automl.statistics.learner.process.impl.MonotonicScoreAccuracyDataProcessor;
import com.dorsadex.automl.statistics.learner.process.impl.NormalizeSortDataProcessor;
import com.dorsadex.automl.statistics.learner.run.TrainingModelRunner;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Train score accuracy model task.
 * <p>
 * Trains one score accuracy model at a time.
 */

public class TrainScoreAccuracyModelTask extends BaseTask {

    private static final Logger logger = LoggerFactory.getLogger(TrainScoreAccuracyModelTask.class);

    public static final String PARAM_INPUT_FILE = "inputFile";
    public static final String PARAM_OUTPUT_FOLDER = "outputFolder";

    @Parameter(PARAM_INPUT_FILE)
    private String inputFile;

    @Parameter(PARAM_OUTPUT_FOLDER)
    private String outputFolder;

    public void execute() {
        Path inputFilePath = Paths.get(inputFile);

        if (!inputFilePath.toFile().exists()) {
            // The field name in the warning is the input file name without its extension, e.g.
            // /data/amount.csv gives "amount".
            logger.warn("Cannot find {}. Score Accuracy Model for field {} will not be trained.", inputFilePath, FilenameUtils.removeExtension(inputFilePath.getFileName().toString()));
            return;
        }

        // The preprocessors are added in order, with the normalize-sort processor before the
        // monotonic processor, and normalization is set to `DO_NOTHING`.
        ScoreAccuracyPerFieldModelConfiguration modelConfiguration = new ScoreAccuracyPerFieldModelConfiguration.Builder()
                .normalizer(NormalizeFunction.DO_NOTHING)
                .addPreProcessor(new NormalizeSortDataProcessor())
                .addPreProcessor(new MonotonicScoreAccuracyDataProcessor())
                .build();

        // `outputFolder` is concatenated directly, so it must end with a separator: "/out/" gives
        // /out/score-accuracy-model and /out/score-accuracy-chart.png, while "/out" would give
        // /outscore-accuracy-model.
        TrainingModelRunner.of(modelConfiguration)
                .setPathToCsvFile(inputFile)
                .setFileToSavePath(outputFolder + "score-accuracy-model")
                .setImagePath(outputFolder + "score-accuracy-chart.png")
                .runLocally();
    }

    public static class Descriptor extends TaskDescriptor<TrainScoreAccuracyModelTask> {
        public Descriptor() {
            super(TrainScoreAccuracyModelTask.class);
        }

        /**
         * Accepts only string values and returns `Descriptor`, so the setters below can be
         * chained.
         */
        public Descriptor parameter(String name, String value) {
            return (Descriptor) super.parameter(name, value);
        }

        /**
         * The argument is stored as the path of the single CSV input file, not as a folder.
         */
        public Descriptor inputFile(String inputFolder) {
            return parameter(PARAM_INPUT_FILE, inputFolder);
        }

        public Descriptor outputFolder(String outputFolder) {
            return parameter(PARAM_OUTPUT_FOLDER, outputFolder);
        }
    }

}
