/*
 * Runs a hypermodel workflow locally in two stages inside one JVM. runLocally publishes the
 * working directories, ids and the JSON-serialized runner config as system properties, then starts
 * the VdsBootApplication Spring context with this runner's class passed as appClass. main rebuilds
 * a runner from those same properties, builds an Activiti process engine under the resolved
 * working directory and runs the inherited local workflow on a local task execution service. The
 * properties must be set before main reads them.
 */
package com.dorsadex.vds.nlp.hypermodel.runner;

import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.nlp.uima.workflow.run.WorkflowRunner;
import com.dorsadex.spa.core.workflow.activiti.ProcessEngineFactory;
import com.dorsadex.spa.core.workflow.execution.local.BPTaskLocalExecutionService;
import com.dorsadex.vds.VdsBootApplication;
import com.dorsadex.vds.mesos.MesosProperties;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.activiti.engine.ProcessEngine;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

public class HyperModelRunner extends WorkflowRunner {

    private static final String CURRENT_TIMESTAMP = "CURRENT_TIMESTAMP";

    public HyperModelRunner(String experimentGroupId, Class<? extends Hypermodel> hyperModelClass) {
        super(experimentGroupId, hyperModelClass);
    }

    @Override
    public void runOnMesos(MesosProperties mesosProperties) throws Exception {
        super.runOnMesos(mesosProperties);
    }

    @Override
    public void runLocally() {
        System.setProperty(CURRENT_TIMESTAMP, DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(LocalDateTime.now()));
        // The per-experiment folder is the base directory joined with the experiment group id; for
        // example, base /work and id training give /work/training. main later resolves this value
        // to place the process engine.
        System.setProperty("EVAL_WORKING_DIR", this.localWorkingDir + "/" + this.config.getExperimentGroupId());

        System.setProperty("JOB_ID", "000000");
        System.setProperty("EVAL_EGID", this.config.getExperimentGroupId());
        System.setProperty("EVAL_BASE_WORKING_DIR", localWorkingDir);
        // System.setProperty rejects a null value with NullPointerException, so the Mesos config
        // property is set only when a file was given.
        if (this.mesosConfigFile != null) {
            System.setProperty("EVAL_MESOS_CONFIG_FILE", this.mesosConfigFile);
        }

        try {
            // The whole config reaches main as JSON in EVAL_CONFIG, and a serialization failure is
            // rethrown as SdkException.
            System.setProperty("EVAL_CONFIG", JsonSerializationUtil.writeObjectToString(this.config));
        } catch (IOException e) {
            throw new SdkException("Could not serialize runner config", e);
        }

        // The runtime class is passed, so a subclass of this runner is named rather than
        // HyperModelRunner itself.
        String[] args = new String[]{"--appClass=" + this.getClass().getName()};

        ConfigurableApplicationContext ctx = SpringApplication.run(VdsBootApplication.class, args);
        // The generator always reports 0, and the exit code that SpringApplication.exit returns is
        // not used.
        SpringApplication.exit(ctx, new ExitCodeGenerator[]{() -> 0});
    }

    public static void main(String[] args) throws Exception {

        WorkflowConfig config = getConfigFromJson();

        HyperModelRunner runner = new HyperModelRunner(config.getExperimentGroupId(), config.getHyperModelClass());
        runner.useLocalWorkingDir(System.getProperty("EVAL_BASE_WORKING_DIR"));
        runner.withMesosConfig(System.getProperty("EVAL_MESOS_CONFIG_FILE"));
        // This replaces the config built by the constructor with the deserialized one, so every
        // setting from the launching runner carries over.
        runner.setConfig(config);

        // The embedded engine keeps its state under the experiment folder and is closed after the
        // run, as in LocalTrainingModelRunner.
        ProcessEngine processEngine = new ProcessEngineFactory().createProcessEngine(
                runner.resolvePlaceholder(System.getProperty("EVAL_WORKING_DIR")));
        // The finally block closes the engine even when init or run throws.
        try {
            runner.init(new BPTaskLocalExecutionService(processEngine), processEngine);
            runner.run();
        } finally {
            ProcessEngineFactory.closeProcessEngine(processEngine);
        }
    }

    /**
     * This calls the inherited runLocally directly, because this.runLocally would reach the
     * override above and start another Spring application.
     */
    private void run() throws Exception {
        super.runLocally();
    }

    private static WorkflowConfig getConfigFromJson() throws IOException {
        String json = System.getProperty("EVAL_CONFIG");
        return (WorkflowConfig) JsonSerializationUtil.readObjectFromString(json);
    }

    private void setConfig(WorkflowConfig config) {
        this.config = config;
    }
}
