package com.dorsadex.automl.statistics.learner.run;

import com.dorsadex.automl.statistics.exception.ModelConfigurationException;
import com.dorsadex.automl.statistics.exception.ModelVisualizationException;
import com.dorsadex.automl.statistics.exception.ReadFromFileFailureException;
import com.dorsadex.automl.statistics.learner.config.AbstractModelConfiguration;
import com.dorsadex.automl.statistics.learner.model.impl.InterpolationBaseModel;
import com.dorsadex.automl.statistics.learner.process.DataPreProcessor;
import com.dorsadex.automl.statistics.learner.reader.StatisticsFileReader;
import com.dorsadex.automl.statistics.learner.reader.impl.CSVStatsPerFieldStatisticsFileReader;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Optional;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs basic learning sequence, specified inside a {@link TrainingModelRunner#runLocally()}
 * for a given {@link InterpolationBaseModel} object
 */
public class TrainingModelRunner<T, P, R> {

    private static final Logger LOG = LoggerFactory.getLogger(TrainingModelRunner.class);
    private static final String MODEL_METRICS_PATH = "model-metrics.csv";
    private static final String DEFAULT_SAVE_MODEL_PATH = "trained/model.txt";
    private static final String DEFAULT_IMAGE_PATH = "trained/approximatedModelChart.png";
    /**
     * This is a raw type used whenever no reader is set, so it fits only configurations whose
     * training data is a List of ScoreAccuracyPoint.
     */
    private static final StatisticsFileReader DEFAULT_FILE_READER = new CSVStatsPerFieldStatisticsFileReader();
    private AbstractModelConfiguration<T, P, R> modelConfiguration;
    private StatisticsFileReader<T> fileReader;
    private T trainingData;
    private String pathToCsv;
    private String fileToSavePath;
    private String imagePath;

    private TrainingModelRunner(AbstractModelConfiguration<T, P, R> modelConfiguration) {
        this.modelConfiguration = modelConfiguration;
    }

    public static <T, P, PR> TrainingModelRunner<T, P, PR> of(AbstractModelConfiguration<T, P, PR> modelConfiguration) {
        return new TrainingModelRunner<>(modelConfiguration);
    }

    /**
     * This is a raw parameter, so nothing here checks that the reader's result is of the
     * configuration's T.
     */
    public TrainingModelRunner setFileReader(StatisticsFileReader reader) {
        this.fileReader = reader;
        return this;
    }

    public TrainingModelRunner setPathToCsvFile(String path) {
        this.pathToCsv = path;
        return this;
    }

    public TrainingModelRunner setFileToSavePath(String path) {
        this.fileToSavePath = path;
        return this;
    }

    public TrainingModelRunner setImagePath(String path) {
        this.imagePath = path;
        return this;
    }

    /**
     * Runs learning sequence for the model
     *
     * @return {@link InterpolationBaseModel} learned from given data
     */
    public InterpolationBaseModel<T, P, R> runLocally() {
        // The input path is the only setting without a default, and it is checked before any file
        // is touched.
        if (pathToCsv == null) {
            throw new ModelConfigurationException(ModelConfigurationException.Message.NO_PATH_TO_CSV_PROVIDED.getText());
        }
        InterpolationBaseModel<T, P, R> model = modelConfiguration.getBaseModel();
        // This must run before the copy below so the copy holds the preprocessed data.
        loadAndPreprocess();
        // copy taken before training, used for metrics calculation
        T trainingDataCopy = ObjectUtils.cloneIfPossible(trainingData);
        train(model);
        // This is kept in a local because the metrics file sits beside the model, e.g.
        // trained/model.txt gives trained/model-metrics.csv.
        String savePath = fileToSavePath == null ? DEFAULT_SAVE_MODEL_PATH : fileToSavePath;
        saveModel(model, savePath);
        visualizeModel(model, imagePath == null ? DEFAULT_IMAGE_PATH : imagePath);
        // Metrics are optional, and a null calculator skips them.
        Optional.ofNullable(modelConfiguration.getModelMetricsCalculator())
                .ifPresent(metricsCalculator -> metricsCalculator.calculateAndSaveMetrics(
                        model, trainingDataCopy, Paths.get(savePath).resolveSibling(MODEL_METRICS_PATH)));
        return model;
    }

    /**
     * Assign a {@link StatisticsFileReader} if necessary, read training data, apply any number
     * of {@link DataPreProcessor}s, specified in model's configuration
     */
    private void loadAndPreprocess() {
        // The default is written back to the field, so later runs keep using it.
        this.fileReader = this.fileReader == null ? DEFAULT_FILE_READER : this.fileReader;

        try {
            trainingData = this.fileReader.read(Paths.get(pathToCsv));
        } catch (IOException e) {
            // Only the message text is passed on.
            throw new ReadFromFileFailureException(e.getMessage());
        }
        // Preprocessors run in list order, each taking the previous one's output.
        for (DataPreProcessor<T, T> preProcessor : this.modelConfiguration.getPreProcessors()) {
            trainingData = preProcessor.process(trainingData, this.modelConfiguration);
        }
    }

    /**
     * Assign training model and {@link Normalizer} from the configuration,
     * launch {@link InterpolationBaseModel#train(T)}
     */
    private void train(InterpolationBaseModel<T, P, R> model) {
        // The training model and normalizer must be set before train is called.
        model.setTrainingModel(modelConfiguration.getTrainingModel());
        model.setNormalizer(modelConfiguration.getNormalizer());
        model.train(trainingData);
    }

    /**
     * Save trained algorithm to selected or provided file path.
     *
     * @param savePath file path, where algorithm will be stored.
     */
    private void saveModel(InterpolationBaseModel<T, P, R> model, String savePath) {
        model.setModelSerializer(modelConfiguration.getModelSerializer());
        model.saveToFile(savePath);
    }

    /**
     * Assign the configured {@link ModelVisualizer} and render the model chart.
     * Visualization errors are logged and do not stop the run.
     *
     * @param imageFilePath path to image file, created during visualisation process.
     */
    private void visualizeModel(InterpolationBaseModel<T, P, R> model, String imageFilePath) {
        try {
            model.setModelVisualizer(modelConfiguration.getModelVisualizer());
            // Only ModelVisualizationException is caught, so other failures still end the run.
            model.visualize(imageFilePath);

        } catch (ModelVisualizationException e) {
            LOG.error("An error occurred during model visualization. Chart image will not be created.", e);
        }
    }
}
