/*
 * Records the outcome of an experiment run. It builds step descriptions, either from a JSON step
 * list or as one default step, and writes them as experiment metadata JSON. It can also save
 * score-accuracy statistics beside the input data, and it persists the experiment through a
 * statistics service when a JDBC URL is set. execute drives the whole sequence and calls
 * saveExperimentMetaData before storeResultsToDatabase. The latter relies on the
 * saveStatisticsService field, which execute sets just before calling it. The nested Builder
 * produces a TaskDescriptor that carries the same parameter names the @Parameter fields are bound
 * from.
 */
package com.dorsadex.nlp.uima.workflow.task.tableau;

import com.dorsadex.ml.statistics.accessor.StatisticsAccessorBuilder;
import com.dorsadex.ml.statistics.exception.DuplicateExecutionAndGroupPair;
import com.dorsadex.ml.statistics.service.ExperimentData;
import com.dorsadex.ml.statistics.service.ISaveStatisticsService;
import com.dorsadex.ml.statistics.service.impl.ParserTypes;
import com.dorsadex.nlp.uima.annotator.util.ModelStep;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.task.BaseEngineTask;
import com.dorsadex.nlp.uima.workflow.util.ActivitiUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Parameter;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor;
import com.dorsadex.vds.statistics.math.pr.impl.EvaluationStatistics;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveStatisticsTask extends BaseEngineTask {

    /**
     * Appended to the value of experimentData.getExperimentName() to form the metadata file name.
     */
    private final static String EXPERIMENT_JSON_FILE_SUFFIX = ".experiment.json";
    private static final Logger logger = LoggerFactory.getLogger(SaveStatisticsTask.class);

    public static final String PARAM_INPUT_FOLDER = "inputFolder";

    public static final String PARAM_PARAMETERS_FILE = "extractorsFolder";

    public static final String PARAM_EXPERIMENT_STEPS = "experimentSteps";

    public static final String PARAM_EXPERIMENT_ID = "saveExperimentId";

    public static final String PARAM_METADATA_OUTPUT_DIR = "metadataOutputDir";

    public static final String PARAM_STORE_SCORE_ACCURACY_CSV = "storeScoreAccuracy";

    public static final String PARAM_EXPERIMENT_USECASE = "experimentUseCase";

    @Parameter(PARAM_INPUT_FOLDER)
    private String inputFolder;

    @Parameter(PARAM_EXPERIMENT_ID)
    private String experimentId;

    @Parameter("experimentGroupId")
    private String experimentGroupId;

    /**
     * When this stays null, execute skips database persistence and only writes the metadata and,
     * if enabled, the CSV statistics.
     */
    @Parameter("tableauDbJdbcUrl")
    private String dbJdbcUrl;

    @Parameter("tableauDbUser")
    private String dbUser;

    @Parameter("tableauDbPassword")
    private String dbPassword;

    @Parameter(PARAM_EXPERIMENT_STEPS)
    private String stepsJson;

    @Parameter(PARAM_PARAMETERS_FILE)
    private String parametersFile;

    /**
     * Used unless the parameter overrides it, and passed into ExperimentData together with the
     * group and experiment ids.
     */
    @Parameter(PARAM_EXPERIMENT_USECASE)
    private String experimentUseCase = "Default use case";

    /**
     * When true, execute builds EvaluationStatistics from inputFolder and saves them back into
     * that same folder before any database work.
     */
    @Parameter(PARAM_STORE_SCORE_ACCURACY_CSV)
    private Boolean storeScoreAccuracyCSV = false;
    /**
     * Target directory for the metadata JSON; when null, the parent of the absolute input folder
     * is used instead.
     */
    @Parameter(PARAM_METADATA_OUTPUT_DIR)
    private String metadataOutputDir;

    /**
     * Created in execute only when dbJdbcUrl is set and then read by storeResultsToDatabase, so
     * that method must not run before the service is initialised.
     */
    private ISaveStatisticsService saveStatisticsService;

    @Override
    public void execute() {
        try {
            List<ExperimentData.StepData> steps = new ArrayList<>();
            // Timing is taken from the start of the process instance, so the duration is the
            // elapsed process time up to this task, not this task's own run time.
            Date startTime = new ActivitiUtils(engine).getProcessStartTime(bpTask.getProcessInstanceId());
            // The duration is in milliseconds; below it is divided by 1000 and narrowed with
            // Math.toIntExact, which throws ArithmeticException if the seconds exceed the int
            // range. Every step receives the same start time and duration.
            long duration = new Date().getTime() - startTime.getTime();

            if (stepsJson != null) {
                // stepsJson must be a JSON array of ModelStep objects; each element becomes one
                // StepData whose file filter matches its fileSuffix and whose parser comes from
                // ParserTypes.valueOf applied to its parserType string.
                java.util.List<ModelStep> modelSteps = Arrays.asList(GsonUtils.GSON.fromJson(stepsJson, ModelStep[].class));
                steps.addAll(modelSteps.stream().map(
                        step -> new ExperimentData.StepData(step.getName(), new SuffixFileFilter(step.getFileSuffix()),
                                ParserTypes.valueOf(step.getParserType()), startTime, Math.toIntExact(duration / 1000)))
                        .collect(Collectors.toList()));
            } else {
                // Without a step list, a single step is used that matches files ending in
                // ".results.json" and parses them as CRF_JSON.
                steps.add(
                        new ExperimentData.StepData("Default step", new SuffixFileFilter(".results.json"), ParserTypes.CRF_JSON, startTime, Math.toIntExact(duration / 1000)));
            }

            File baseFolder = new File(inputFolder);
            // dataDirectoryName is only the last path element, e.g. "/data/run1" gives "run1",
            // while folderPath is absolute; both are handed to the database service.
            String dataDirectoryName = baseFolder.getName();
            String folderPath = baseFolder.getAbsolutePath();
            ExperimentData experimentData = new ExperimentData(experimentGroupId, this.experimentId, experimentUseCase,
                    this.parametersFile != null ? new File(this.parametersFile).getAbsolutePath() : null);
            experimentData.addAll(steps);

            // Metadata is written before the optional statistics and the database save, so it
            // exists even if a later step fails; an IOException here stops the task before the
            // database is touched.
            saveExperimentMetaData(experimentData, folderPath);

            if (storeScoreAccuracyCSV) {
                EvaluationStatistics evaluationStatistics = new EvaluationStatistics(Paths.get(inputFolder));
                evaluationStatistics.save(Paths.get(inputFolder));
            }

            if (dbJdbcUrl != null) {
                logger.info("Connecting to database: {}", dbJdbcUrl);
                this.saveStatisticsService = StatisticsAccessorBuilder.initService(dbJdbcUrl, dbUser, dbPassword);
                storeResultsToDatabase(experimentData, dataDirectoryName, folderPath);
            } else {
                logger.warn("No database connection details provided. Persistence to DB will be skipped!!!");
            }
        } catch (DuplicateExecutionAndGroupPair | IOException e) {
            throw new SdkException(e);
        }
    }

    /**
     * Saves experiment result data to database.
     *
     * @param experimentData data to save
     * @param folderPath     path to folder with the data
     * @throws IOException
     */
    private void storeResultsToDatabase(ExperimentData experimentData, String dataDirectoryName, String folderPath)
            throws IOException, DuplicateExecutionAndGroupPair {
        // The guard avoids building the reflective string of the whole ExperimentData when info
        // logging is off.
        if (logger.isInfoEnabled()) {
            logger.info(String.format("Storing result data for experiment %s using data %s",
                    experimentId, ToStringBuilder.reflectionToString(experimentData)));
        }
        this.saveStatisticsService.save(experimentData, dataDirectoryName, folderPath);
    }

    /**
     * Saves JSON meta information about experiment and saves it to directory for aggregation.
     *
     * @param experimentData information about experiment steps
     * @param folderPath     directory whose parent is used when no metadata output dir is set
     * @throws IOException
     */
    private void saveExperimentMetaData(ExperimentData experimentData, String folderPath) throws IOException {
        // Example: inputFolder "/data/run1" with no metadataOutputDir writes into "/data". If the
        // input folder is a filesystem root, getParent returns null and the resolve on the next
        // line fails.
        Path metadataDir = metadataOutputDir != null ? Paths.get(metadataOutputDir) : Paths.get(folderPath).getParent();
        Path resultMetaFile = metadataDir.resolve(experimentData.getExperimentName() + EXPERIMENT_JSON_FILE_SUFFIX);
        JsonSerializationUtil.writeObject(resultMetaFile.toFile(), experimentData);
    }

    public static class Builder {
        private String inputFolder;
        private String experimentId;
        private String experimentGroupId;
        private String dbJdbcUrl;
        private String dbUser;
        private String dbPassword;
        private String stepsJson;
        private String parametersFile;
        /**
         * Has the same default as the task field, so a descriptor built without a use case still
         * carries one explicitly.
         */
        private String experimentUseCase = "Default use case";
        private String metadataOutputDir;

        public Builder inputFolder(String inputFolder) {
            this.inputFolder = inputFolder;
            return this;
        }

        public Builder experimendId(String experimentId) {
            this.experimentId = experimentId;
            return this;
        }

        public Builder experimentGroupId(String experimentGroupId) {
            this.experimentGroupId = experimentGroupId;
            return this;
        }

        public Builder dbJdbcUrl(String dbJdbcUrl) {
            this.dbJdbcUrl = dbJdbcUrl;
            return this;
        }

        public Builder dbUser(String dbUser) {
            this.dbUser = dbUser;
            return this;
        }

        public Builder dbPassword(String dbPassword) {
            this.dbPassword = dbPassword;
            return this;
        }

        public Builder stepsJson(String stepsJson) {
            this.stepsJson = stepsJson;
            return this;
        }

        public Builder parametersFile(String parametersFile) {
            this.parametersFile = parametersFile;
            return this;
        }

        public Builder experimentUseCase(String experimentUseCase) {
            this.experimentUseCase = experimentUseCase;
            return this;
        }

        public Builder metadataOutputDir(String metadataOutputDir) {
            this.metadataOutputDir = metadataOutputDir;
            return this;
        }

        public TaskDescriptor<SaveStatisticsTask> build() {
            TaskDescriptor<SaveStatisticsTask> taskDescriptor =
                    new TaskDescriptor<SaveStatisticsTask>(SaveStatisticsTask.class);
            taskDescriptor.parameter(PARAM_INPUT_FOLDER, inputFolder);
            taskDescriptor.parameter(PARAM_EXPERIMENT_ID, experimentId);
            taskDescriptor.parameter("experimentGroupId", experimentGroupId);
            taskDescriptor.parameter("tableauDbJdbcUrl", dbJdbcUrl);
            taskDescriptor.parameter("tableauDbUser", dbUser);
            taskDescriptor.parameter("tableauDbPassword", dbPassword);
            taskDescriptor.parameter(PARAM_EXPERIMENT_STEPS, stepsJson);
            taskDescriptor.parameter(PARAM_PARAMETERS_FILE, parametersFile);
            taskDescriptor.parameter(PARAM_EXPERIMENT_USECASE, experimentUseCase);
            taskDescriptor.parameter(PARAM_METADATA_OUTPUT_DIR, metadataOutputDir);
            return taskDescriptor;
        }
    }
}
