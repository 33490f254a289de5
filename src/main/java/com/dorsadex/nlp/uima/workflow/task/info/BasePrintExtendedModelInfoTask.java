/*
 * Builds a JSON summary of a trained model and writes it as extended-model-info.json in the output
 * folder. Subclasses create the ExtendedModelInfo in init with the protected helpers here. The
 * helpers read per-target document counts from a JSON file and per-target precision, recall, F1
 * and accuracy from a CSV in the statistics folder. They also take the start time and execution
 * mode from params, and the model type from a new instance of the configured hypermodel class.
 * Subclasses pick the CSV file name and the column that keys each row. execute only serialises
 * modelInfo, so it must already be set.
 */
package com.dorsadex.nlp.uima.workflow.task.info;

import com.google.common.collect.Maps;
import com.google.gson.reflect.TypeToken;
import com.dorsadex.automl.model.info.StatisticsType;
import com.dorsadex.automl.model.info.TrainingType;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.spa.core.workflow.execution.ExecutionType;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.hypermodel.ModelType;
import com.dorsadex.vds.sdk.nlp.component.info.EnvironmentInfo;
import com.dorsadex.vds.sdk.nlp.component.info.ExtendedModelInfo;
import com.dorsadex.vds.sdk.nlp.component.statistics.model.ModelEvaluationResult;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BasePrintExtendedModelInfoTask extends BaseTask {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Unlike the injected fields below, this key is read straight from params in getDateUTC; the
     * value is epoch milliseconds as a string.
     */
    public static final String PARAM_PROCESS_START_TIME = "processStartTime";
    public static final String PARAM_OUTPUT_FOLDER = "outputFolder";
    public static final String PARAM_STATISTICS_FOLDER = "statisticsFolder";
    public static final String PARAM_NUMBER_OF_DOCUMENTS_BY_TARGET_FILENAME = "numberOfDocumentsByTarget";
    public static final String PARAM_STATISTICS_TYPE = "statisticsType";

    public static final String EXTENDED_MODEL_INFO_FILE = "extended-model-info.json";

    private static final String TIME_ZONE = "UTC";

    /**
     * Header names the statistics CSV must contain; the parser treats the first CSV row as the
     * header, so these are looked up by name rather than position.
     */
    private static final String PRECISION = "P";
    private static final String RECALL = "R";
    private static final String F1 = "F1";
    private static final String ACCURACY = "A";
    /**
     * Key in params compared against ExecutionType names, and the system property that gives the
     * operating system name.
     */
    private static final String EXECUTION_MODE = "executionMode";
    private static final String OS_NAME = "os.name";


    @Parameter(PARAM_OUTPUT_FOLDER)
    protected String outputFolder;

    @Parameter(PARAM_STATISTICS_FOLDER)
    protected String statisticsFolder;

    @Parameter(PARAM_NUMBER_OF_DOCUMENTS_BY_TARGET_FILENAME)
    protected String numberOfDocumentsByTargetFileName;

    @Parameter(PARAM_STATISTICS_TYPE)
    protected StatisticsType statisticsType;

    /**
     * Built by each subclass's init and written out unchanged by execute.
     */
    protected ExtendedModelInfo modelInfo;
    protected String statisticsFileName;

    @Override
    public void execute() {
        // The file name is resolved inside outputFolder; FileUtils.write creates missing parent
        // directories and overwrites an existing file.
        File outputFile = Paths.get(outputFolder)
                .resolve(EXTENDED_MODEL_INFO_FILE).toFile();

        try {
            FileUtils.write(outputFile, GsonUtils.GSON.toJson(modelInfo), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A write failure is only logged as a warning and not rethrown, so the task finishes
            // without the file.
            logger.warn("Extended model information cannot be stored to file={}", outputFile);
        }
    }

    /**
     * Parses the counts file as a JSON object from target name to document count, e.g. {"a": 12,
     * "b": 5} yields two entries; bytes are decoded with the platform default charset, and read
     * errors propagate as IOException.
     */
    protected Map<String, Integer> getModelInfo() throws IOException {
        return GsonUtils.GSON.fromJson(new String(Files.readAllBytes(Paths.get(numberOfDocumentsByTargetFileName))),
                new TypeToken<Map<String, Integer>>() {
                }.getType());
    }

    protected Map<String, ModelEvaluationResult> getStatisticsFromFile(Path statisticsFolder) {
        Map<String, ModelEvaluationResult> statistics = Maps.newHashMap();

        // Each CSV row becomes one map entry keyed by the subclass's column, e.g. a row with key
        // "a" and P=0.9, R=0.8, F1=0.85, A=0.95 maps "a" to a result holding those four values. A
        // repeated key keeps the later row. A non-numeric cell throws NumberFormatException, and a
        // missing column makes record.get throw IllegalArgumentException.
        try (CSVParser parser = CSVParser.parse(statisticsFolder.resolve(getStatisticsFileName()), StandardCharsets.UTF_8, CSVFormat.DEFAULT.withHeader())) {
            parser.forEach(record -> {
                ModelEvaluationResult result = statistics.put(record.get(getRecordName()), new ModelEvaluationResult.Builder()
                        .precision(Double.parseDouble(record.get(PRECISION)))
                        .recall(Double.parseDouble(record.get(RECALL)))
                        .f1(Double.parseDouble(record.get(F1)))
                        .accuracy(Double.parseDouble(record.get(ACCURACY)))
                        .build());
            });
        } catch (IOException e) {
            // The method declares no checked exceptions, so a missing or unreadable CSV file
            // surfaces as UncheckedIOException.
            throw new UncheckedIOException("Cannot read statistics for model", e);
        }

        return statistics;
    }

    protected EnvironmentInfo getEnvironmentInfo() {
        // LOCAL is chosen only when the executionMode parameter is exactly the string "LOCAL". A
        // missing value, any other text or a non-string value all give CLUSTER.
        return new EnvironmentInfo.Builder()
                .operatingSystem(System.getProperty(OS_NAME))
                .trainingType(ExecutionType.LOCAL.name().equals(params.get(EXECUTION_MODE)) ? TrainingType.LOCAL :
                        TrainingType.CLUSTER).build();
    }

    protected Date getDateUTC() {
        // This changes the default time zone of the whole JVM, not just this task, and affects
        // every later formatting that uses the default zone. The Date returned below is an instant
        // and is not shifted by it.
        TimeZone.setDefault(TimeZone.getTimeZone(TIME_ZONE));
        try {
            // The start time is read as epoch milliseconds, e.g. "60000" is one minute after the
            // epoch. A missing value or unparseable text throws NumberFormatException and falls
            // back to the current time. A non-string value throws ClassCastException, which is not
            // caught.
            return new Date(Long.parseLong((String) params.get(PARAM_PROCESS_START_TIME)));
        } catch (NumberFormatException e) {
            return new Date();
        }
    }

    protected ModelType getModelType() throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException,
            InvocationTargetException, InstantiationException {
        // The hyperModelClass parameter must name a Hypermodel with an accessible no-argument
        // constructor; a new instance is made on every call.
        Hypermodel hypermodel = (Hypermodel) Class.forName((String) params.get("hyperModelClass"))
                .getDeclaredConstructor().newInstance();
        return hypermodel.getType();
    }

    /**
     * Name of the CSV inside the statistics folder.
     */
    protected abstract String getStatisticsFileName();

    /**
     * Header of the CSV column whose value keys each row.
     */
    protected abstract String getRecordName();

    public static class Descriptor<T extends BasePrintExtendedModelInfoTask> extends TaskDescriptor<T> {
        public Descriptor(Class<T> clazz) {
            super(clazz);
        }

        public Descriptor() {
            super((Class<T>) BasePrintExtendedModelInfoTask.class);
        }

        public Descriptor outputFolder(String value) {
            return (Descriptor) parameter(PARAM_OUTPUT_FOLDER, value);
        }

        public Descriptor statisticsFolder(String value) {
            return (Descriptor) parameter(PARAM_STATISTICS_FOLDER, value);
        }

        public Descriptor numberOfDocumentsByTargetFileName(String value) {
            return (Descriptor) parameter(PARAM_NUMBER_OF_DOCUMENTS_BY_TARGET_FILENAME, value);
        }

        public Descriptor statisticsType(StatisticsType value) {
            return (Descriptor) parameter(PARAM_STATISTICS_TYPE, value);
        }
    }
}
