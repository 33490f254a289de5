/*
 * Runs one training locally. It creates an Activiti process engine stored under the output
 * directory, wraps it in a local execution service and a WorkflowRunner, and fills the runner from
 * the configuration's paths and parameters before running it. Each private helper reads one
 * parameter or section of the configuration and switches one runner option on. checkFields writes
 * into the map returned by getParameters and is called before withParameters. The finally block
 * closes the engine and logs completion even when a step throws.
 */
package com.dorsadex.automl.hypermodel.runner;

import com.dorsadex.automl.hypermodel.util.LoggingUtils;
import com.dorsadex.automl.hypermodel.util.PathUtils;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.nlp.uima.workflow.run.WorkflowRunner;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.spa.core.workflow.activiti.ProcessEngineFactory;
import com.dorsadex.spa.core.workflow.execution.ExecutionService;
import com.dorsadex.spa.core.workflow.execution.local.BPTaskLocalExecutionService;
import com.dorsadex.vds.sdk.api.hypermodel.ModelType;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;
import com.dorsadex.vds.sdk.run.config.BaseRunnerConfiguration;
import com.dorsadex.vds.sdk.run.config.LocalTrainingConfiguration;

import java.lang.invoke.MethodHandles;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.activiti.engine.ProcessEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalTrainingModelRunner {

  /**
   * The lookup class is the class this line is in, so the logger is named after
   * LocalTrainingModelRunner.
   */
  private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  public void run(Class<? extends Hypermodel> modelClass, LocalTrainingConfiguration configuration) throws Exception {
    // Starts as null so the finally block can tell whether an engine was ever created and needs
    // closing.
    ProcessEngine processEngine = null;
    try {
      // Logging is reconfigured unless the system property keepLoggingContext parses as true;
      // parseBoolean ignores case, and a missing property defaults to "false", so logging is
      // configured.
      String keepModelLogs = System.getProperty("keepLoggingContext", Boolean.FALSE.toString());
      if (!Boolean.parseBoolean(keepModelLogs)) {
        LoggingUtils.configureLogging(getClass());
      }
      // The instance is only needed to read the model type in checkFields; newInstance requires an
      // accessible no-argument constructor.
      Hypermodel hypermodel = modelClass.newInstance();

      ProcessEngineFactory processEngineFactory = new ProcessEngineFactory();
      // The engine location is the output dir and id joined by a slash, e.g. output dir "out" and
      // id "run1" give "out/run1".
      processEngine = processEngineFactory.createProcessEngine(configuration.getOutputDir().toString() + "/" + configuration.getId());

      ExecutionService executionService = new BPTaskLocalExecutionService(processEngine);

      WorkflowRunner runner = new WorkflowRunner(
              configuration.getId(),
              modelClass,
              executionService,
              processEngine);

      checkFields(hypermodel, configuration.getFields(), configuration.getParameters());

      // Each path is made absolute, has its backslashes escaped and gets a trailing slash, so the
      // runner receives directory-style strings.
      runner.useLocalWorkingDir(PathUtils.escapeBackslashes(configuration.getOutputDir().toAbsolutePath().toString()) + "/")
              .withTrainingSet(PathUtils.escapeBackslashes(configuration.getInputDir().toAbsolutePath().toString()) + "/")
              .withParameters(configuration.getParameters());

      addResources(runner, configuration);

      resetProcess(runner, configuration);

      setRandomSeed(runner, configuration);

      setTrainingSetPrepared(runner, configuration);

      // A test set is optional and is only passed to the runner when one is configured.
      if (configuration.getTestSetDir() != null) {
        runner.withTestSet(
                PathUtils.escapeBackslashes(configuration.getTestSetDir().toAbsolutePath().toString()) + "/"
        );
      }

      runner.runLocally();
    } finally {
      // Still null when engine creation or an earlier step threw, in which case there is nothing
      // to close.
      if (processEngine != null) {
        ProcessEngineFactory.closeProcessEngine(processEngine);
      }
      // Because this runs in finally, the message is logged even when training failed with an
      // exception.
      logger.info("Model training completed!");
    }
  }

  /**
   * Only IE models are checked: an empty field list is rejected, otherwise the fields are wrapped
   * for IE and stored as JSON under "fields", replacing any value already there.
   */
  private void checkFields(Hypermodel hypermodel, List<FieldInfo> fields, Map<String, Object> parameters) {
    if (ModelType.IE.equals(hypermodel.getType())) {
      if (fields.isEmpty()) {
        throw new IllegalArgumentException("Fields should be configured for IE model!");
      }
      parameters.put("fields", GsonUtils.GSON.toJson(FieldInfoUtils.wrapIntoIE(fields)));
    }
  }

  private void addResources(WorkflowRunner runner, BaseRunnerConfiguration configuration) {
    // Every entry is handed over with the absolute path first and the entry key second.
    configuration.getResources().entries().stream()
            .forEach(e -> runner.addAdditionalInput(e.getValue().toAbsolutePath().toString(), e.getKey()));
  }

  private void resetProcess(WorkflowRunner runner, BaseRunnerConfiguration configuration) {
    // Reset is on by default when the key is missing; a stored value must be a Boolean for the
    // cast.
    if ((boolean) configuration.getParameters().getOrDefault("resetProcess", true)) {
      runner.resetProcess();
    }
  }

  private void setTrainingSetPrepared(WorkflowRunner runner, BaseRunnerConfiguration configuration) {
    // Off by default; when true the runner treats the training set as already prepared.
    if ((boolean) configuration.getParameters().getOrDefault("trainingSetPrepared", false)) {
      runner.withPreparedTrainingSet();
    }
  }

  private void setRandomSeed(WorkflowRunner runner, BaseRunnerConfiguration configuration) {
    // When the value is absent or not convertible to a long, the Optional is empty and no fixed
    // seed is set.
    Optional<Long> seed = ParameterConvertionUtils.getAsLong(configuration.getParameters().get("randomSeed"));
    seed.ifPresent(runner::withFixedSeed);
  }
}
