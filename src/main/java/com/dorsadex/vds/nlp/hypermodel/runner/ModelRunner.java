/*
 * Provides entry points for three run modes of a hypermodel class, each creating the model through
 * its no-argument constructor. Local training validates fields, points a HyperModelRunner with
 * group id training at the input and output folders and runs it locally. Marathon training does
 * the same under a time-stamped group id, with libraries uploaded, and runs on Mesos. Local
 * execution instead sets the system properties itself, reconfigures logging, publishes the model's
 * post-processors and hands off to an IE or classification processing runner. Shared helpers copy
 * resources, the reset flag and an optional seed from the configuration onto a runner.
 */
package com.dorsadex.vds.nlp.hypermodel.runner;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.nlp.uima.workflow.run.WorkflowRunner;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.vds.mesos.MesosProperties;
import com.dorsadex.vds.nlp.hypermodel.runner.processing.BaseProcessingRunner;
import com.dorsadex.vds.nlp.hypermodel.runner.processing.ClassificationProcessingRunner;
import com.dorsadex.vds.nlp.hypermodel.runner.processing.IeProcessingRunner;
import com.dorsadex.vds.nlp.hypermodel.util.PathUtils;
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;
import com.dorsadex.vds.sdk.api.hypermodel.ModelType;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;
import com.dorsadex.vds.sdk.run.config.BaseRunnerConfiguration;
import com.dorsadex.vds.sdk.run.config.LocalExecutionConfiguration;
import com.dorsadex.vds.sdk.run.config.LocalTrainingConfiguration;
import com.dorsadex.vds.sdk.run.config.MarathonTrainingConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelRunner {

    private static final String CURRENT_TIMESTAMP = "CURRENT_TIMESTAMP";
    private final static String JOB_ID = "000000";
    private final static String EVAL_EGID = "";
    private final static Logger logger = LoggerFactory.getLogger(ModelRunner.class);

    public void run(Class<? extends Hypermodel> modelClass, LocalTrainingConfiguration configuration) throws Exception {
        Hypermodel hypermodel = modelClass.newInstance();
        HyperModelRunner runner = new HyperModelRunner("training", modelClass);

        // This must run before withParameters, because for IE models it adds a fields entry to the
        // same parameter map that is then given to the runner.
        checkFields(hypermodel, configuration.getFields(), configuration.getParameters());

        // Both folders are made absolute, escaped and given a trailing slash before they reach the
        // runner.
        runner.withTrainingSet(PathUtils.escapeBackslashes(configuration.getInputDir().toAbsolutePath().toString()) + "/")
                .useLocalWorkingDir(PathUtils.escapeBackslashes(configuration.getOutputDir().toAbsolutePath().toString()) + "/")
                .withParameters(configuration.getParameters());

        addResources(runner, configuration);
        resetProcess(runner, configuration);
        // The random seed is applied only in local training; the Marathon overload does not call
        // setRandomSeed.
        setRandomSeed(runner, configuration);

        runner.runLocally();

        logger.info("Model training completed!");
    }

    public void run(Class<? extends Hypermodel> modelClass, LocalExecutionConfiguration configuration) throws Exception {
        // Local execution does not go through HyperModelRunner, so it sets the timestamp, working
        // directory and ids itself, using the configured output folder as the working directory.
        System.setProperty(CURRENT_TIMESTAMP, DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(LocalDateTime.now()));
        System.setProperty("EVAL_WORKING_DIR", configuration.getOutputDir().toString());
        System.setProperty("JOB_ID", JOB_ID);
        System.setProperty("EVAL_EGID", EVAL_EGID);

        // LOGs
        configureLogging();

        Hypermodel hypermodel = modelClass.newInstance();

        // The fields JSON read from the trained model is given to the hypermodel as the fields
        // parameter, and only the post-processors of the resulting configuration are kept.
        List<Processor> processors = hypermodel.getFixedConfigurationData(
                Collections.singletonMap("fields", readFieldsJson(configuration)))
                .getPostProcessors();

        // The post-processors are serialized to JSON and published as a system property before the
        // processing runner starts.
        System.setProperty("DEVELOPMENT_PROCESSING_DATA", JsonSerializationUtil.writeObjectToString(processors));

        BaseProcessingRunner runner;
        // IE models get the IE runner, and any other type, including a null type, falls through to
        // the classification runner.
        if (ModelType.IE.equals(hypermodel.getType())) {
            runner = new IeProcessingRunner();
        } else {
            runner = new ClassificationProcessingRunner();
        }

        runner.run(hypermodel, configuration);
        logger.info("Model execution completed!");
    }

    /**
     * Resetting the context drops the current appenders before the classpath file
     * /logback-non-spring.xml is applied. The cast assumes logback is the SLF4J backend and fails
     * with ClassCastException otherwise.
     */
    private void configureLogging() throws IOException, JoranException {
        final LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        loggerContext.reset();
        JoranConfigurator configurator = new JoranConfigurator();
        try (InputStream configStream = getClass().getResourceAsStream("/logback-non-spring.xml")) {
            configurator.setContext(loggerContext);
            configurator.doConfigure(configStream);
        }
    }

    public void run(Class<? extends Hypermodel> modelClass, MarathonTrainingConfiguration configuration) throws Exception {
        // The group id is training_ followed by month, day, hour and minute, so two runs started
        // in the same minute share an id.
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("MMdd_HHmm"));
        HyperModelRunner runner = new HyperModelRunner("training_" + timestamp, modelClass);
        Hypermodel hypermodel = modelClass.newInstance();

        checkFields(hypermodel, configuration.getFields(), configuration.getParameters());

        runner.withTrainingSet(PathUtils.escapeBackslashes(configuration.getInputDir().toAbsolutePath().toString() + "/"))
                .withParameters(configuration.getParameters())
                .uploadLibs();

        addResources(runner, configuration);
        resetProcess(runner, configuration);

        runner.runOnMesos(new MesosProperties(configuration));
    }

    /**
     * Only IE models are checked. A null list fails with NullPointerException and an empty list
     * with IllegalArgumentException; otherwise the fields are wrapped for IE and stored as a JSON
     * string under fields, so the parameters map must be mutable. Other model types leave the map
     * untouched.
     */
    protected void checkFields(Hypermodel hypermodel, List<FieldInfo> fields, Map<String, Object> parameters) {
        if (ModelType.IE.equals(hypermodel.getType())) {
            if (fields.isEmpty()) {
                throw new IllegalArgumentException("Fields should be configured for IE model!");
            }
            parameters.put("fields", GsonUtils.GSON.toJson(FieldInfoUtils.wrapIntoIE(fields)));
        }
    }

    /**
     * fields.json holds a quoted, escaped JSON string, so one leading and one trailing double
     * quote are stripped and Java escapes are undone; for example, "[{\"a\":1}]" becomes
     * [{"a":1}]. A missing file or any exception falls back to the default field list JSON, and
     * the error is logged without its stack trace.
     */
    private String readFieldsJson(LocalExecutionConfiguration configuration) {
        try {
            Path fieldsJsonPath = configuration.getTrainedModelDir().resolve(BaseProcessingRunner.FIELDS_JSON);

            if (Files.exists(fieldsJsonPath)) {
                String fieldsString = new String(Files.readAllBytes(fieldsJsonPath), StandardCharsets.UTF_8);
                return StringEscapeUtils.unescapeJava(fieldsString.replaceAll("^\"|\"$", ""));
            }
        } catch (Exception e) {
            logger.error("Error occurred during reading of stored answers configuration!");
        }

        return FieldInfoJsonUtils.DEFAULT_FIELD_INFO_LIST_JSON;
    }

    /**
     * Each key and path pair in the resources becomes an additional runner input, with the path
     * made absolute and the key passed as the second argument.
     */
    private void addResources(WorkflowRunner runner, BaseRunnerConfiguration configuration) {
        configuration.getResources().entries().stream().forEach(entry ->
                        runner.addAdditionalInput(entry.getValue().toAbsolutePath().toString(), entry.getKey())
        );
    }

    private void resetProcess(WorkflowRunner runner, BaseRunnerConfiguration configuration) {
        // resetProcess defaults to true when absent, and a present value that is not a Boolean,
        // such as the string false, throws ClassCastException.
        if ((Boolean) configuration.getParameters().getOrDefault("resetProcess", true)) {
            runner.resetProcess();
        }
    }

    private void setRandomSeed(WorkflowRunner runner, BaseRunnerConfiguration configuration) {
        // A seed is set only when randomSeed converts to a long; otherwise no seed is set.
        Optional<Long> seed = ParameterConvertionUtils.getAsLong(configuration.getParameters().get("randomSeed"));
        if (seed.isPresent()) {
            runner.withFixedSeed(seed.get());
        }
    }

}
