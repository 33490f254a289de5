/*
 * Trains an interpolation model from a statistics file and saves its outputs. Callers get a runner
 * with of, set the file path and optional reader and output paths through the chained setters, and
 * then call runLocally. runLocally reads the file, passes the data through each preprocessor of
 * the configuration and trains the configuration's base model. It then saves the model, draws a
 * chart and, if a metrics calculator is configured, writes metrics. The trainingData field carries
 * data from aggregateTrainingData to trainModel, so those two calls must run in that order.
 */
package com.dorsadex.ml.statistics.learner.run;

import com.dorsadex.ml.statistics.exception.ModelConfigurationException;
import com.dorsadex.ml.statistics.exception.ModelVisualizationException;
import com.dorsadex.ml.statistics.exception.ReadFromFileFailureException;
import com.dorsadex.ml.statistics.learner.config.AbstractModelConfiguration;
import com.dorsadex.ml.statistics.learner.metrics.ModelMetricsCalculator;
import com.dorsadex.ml.statistics.learner.model.impl.InterpolationBaseModel;
import com.dorsadex.ml.statistics.learner.process.DataPreProcessor;
import com.dorsadex.ml.statistics.learner.reader.StatisticsFileReader;
import com.dorsadex.ml.statistics.learner.reader.impl.CSVStatsPerFieldStatisticsFileReader;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Optional;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrainingModelRunner<T, P, PR> {

    private final static Logger LOG = LoggerFactory.getLogger(TrainingModelRunner.class);

    /**
     * File name for the metrics, resolved beside the model file, so "trained/model.txt" gives
     * "trained/model-metrics.csv".
     */
    private static final String MODEL_METRICS_PATH = "model-metrics.csv";

    private static final String DEFAULT_SAVE_MODEL_PATH = "trained/model.txt";
    private static final String DEFAULT_IMAGE_PATH = "trained/approximatedModelChart.png";
    /**
     * A single reader shared by every runner, used whenever no reader was set or null was passed.
     */
    private static final StatisticsFileReader DEFAULT_FILE_READER = new CSVStatsPerFieldStatisticsFileReader();

    private AbstractModelConfiguration<T, P, PR> modelConfiguration;
    private StatisticsFileReader<T> fileReader;
    /**
     * Set by aggregateTrainingData and replaced by each preprocessor's result; trainModel reads
     * the final value.
     */
    private T trainingData;

    private String pathToCsv;
    private String fileToSavePath;

    private String imagePath;


    private TrainingModelRunner(final AbstractModelConfiguration<T, P, PR> modelConfiguration) {
        this.modelConfiguration = modelConfiguration;
    }

    /**
     * The only way to create a runner, since the constructor is private.
     */
    public static <T, P, PR> TrainingModelRunner<T, P, PR> of(final AbstractModelConfiguration<T, P, PR> modelConfiguration) {
        return new TrainingModelRunner<>(modelConfiguration);
    }

    /**
     * Each setter returns this for chaining; a null reader, save path or image path falls back to
     * its default at run time.
     */
    public TrainingModelRunner setFileReader(final StatisticsFileReader statisticsFileReader) {
        this.fileReader = statisticsFileReader;
        return this;
    }

    public TrainingModelRunner setPathToCsvFile(final String pathToCsv) {
        this.pathToCsv = pathToCsv;
        return this;
    }

    public TrainingModelRunner setFileToSavePath(final String fileToSavePath) {
        this.fileToSavePath = fileToSavePath;
        return this;
    }

    public TrainingModelRunner setImagePath(final String imagePath) {
        this.imagePath = imagePath;
        return this;
    }

    /**
     * Fails with ModelConfigurationException when no file path is set, before anything is read.
     * Returns the configuration's own base model instance after training.
     */
    public InterpolationBaseModel<T, P, PR> runLocally() {
        if (pathToCsv == null) {
            throw new ModelConfigurationException(ModelConfigurationException.Message.NO_PATH_TO_CSV_PROVIDED.getText());
        }
        InterpolationBaseModel<T, P, PR> baseModel = modelConfiguration.getBaseModel();

        aggregateTrainingData();
        // Taken before training so the metrics get the data as it was before train touched it; for
        // objects that are not Cloneable, cloneIfPossible returns the same reference.
        T trainingDataCopy = ObjectUtils.cloneIfPossible(trainingData);
        trainModel(baseModel);
        final String serializedModelFile = fileToSavePath == null ? DEFAULT_SAVE_MODEL_PATH : fileToSavePath;
        serializeModel(baseModel, fileToSavePath == null ? DEFAULT_SAVE_MODEL_PATH : fileToSavePath);
        // A chart failure is only logged, so the trained model is still saved, returned and
        // measured.
        visualizeModel(baseModel, imagePath == null ? DEFAULT_IMAGE_PATH : imagePath);
        // A null calculator simply skips the metrics step.
        final Optional<ModelMetricsCalculator<T, P, PR>> modelMetricsCalculator = Optional.ofNullable(modelConfiguration.getModelMetricsCalculator());
        // metrics are written next to the serialized model file
        modelMetricsCalculator.ifPresent(metricsCalculator -> metricsCalculator.calculateAndSaveMetrics(baseModel, trainingDataCopy, Paths.get(serializedModelFile)
                .resolveSibling(MODEL_METRICS_PATH)));

        return baseModel;
    }

    private void aggregateTrainingData() {
        // The fallback is stored back into the field, so later runs reuse it.
        fileReader = fileReader == null ? DEFAULT_FILE_READER : fileReader;
        try {
            trainingData = fileReader.read(Paths.get(pathToCsv));
        } catch (IOException e) {
            // The IOException is replaced by an unchecked exception that carries only its message.
            throw new ReadFromFileFailureException(e.getMessage());
        }
        // Preprocessors run in list order, each receiving the previous one's output.
        for (DataPreProcessor dataPreProcessor : modelConfiguration.getPreProcessors()) {
            trainingData = (T) dataPreProcessor.process(trainingData, modelConfiguration);
        }
    }

    private void trainModel(InterpolationBaseModel<T, P, PR> model) {
        // The training model and normalizer are attached before train so it can use them.
        model.setTrainingModel(modelConfiguration.getTrainingModel());
        model.setNormalizer(modelConfiguration.getNormalizer());
        model.train(trainingData);
    }

    private void serializeModel(InterpolationBaseModel model, String outputPath) {
        model.setModelSerializer(modelConfiguration.getModelSerializer());
        model.saveToFile(outputPath);
    }

    /**
     * Only ModelVisualizationException is caught; any other runtime exception still propagates.
     */
    private void visualizeModel(InterpolationBaseModel model, String outputPath) {
        try {
            model.setModelVisualizer(modelConfiguration.getModelVisualizer());
            model.visualize(outputPath);
        } catch (ModelVisualizationException e) {
            LOG.error("An error occurred during model visualization. Chart image will not be created.", e);
        }
    }
}
