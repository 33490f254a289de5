/*
 * Template for training workflows of Python custom pipelines: mainFlow queues tasks through a
 * fixed series of overridable steps, most of them empty by default. After printing model info,
 * preparing data, pre-evaluation and adding execution params, the dataCleansing parameter chooses
 * between the train, report, copy and cleanup steps and the data-cleansing step alone. Helpers
 * build file-utility tasks and resolve the CustomPipeline annotation of the configured hypermodel.
 */
package com.dorsadex.automl.search.custom.pipeline.python;

import com.google.common.base.Preconditions;
import com.dorsadex.automl.search.custom.CustomPipeline;
import com.dorsadex.automl.search.custom.CustomPipelineUtils;
import com.dorsadex.nlp.uima.annotator.util.FileOperation;
import com.dorsadex.nlp.uima.api.execution.ExecutionProfile;
import com.dorsadex.nlp.uima.workflow.task.StandardTasks;
import com.dorsadex.nlp.uima.workflow.task.util.FileUtilTask;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.vds.composer.TrainingWorkflowComposer;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.lang.reflect.InvocationTargetException;
import java.util.stream.Stream;

public abstract class BasePythonCustomComposer extends TrainingWorkflowComposer {

    /**
     * These paths keep the ${workingFolder} placeholder unresolved in the string.
     */
    protected static final String TRAINING_METADATA_DIR = "${workingFolder}input/training-metadata/";
    protected static final String TEST_METADATA_DIR = "${workingFolder}input/test-metadata/";

    protected void mainFlow() throws Exception {
        // A missing dataCleansing value counts as false, so the training branch runs.
        boolean dataCleansingEnabled = ParameterConvertionUtils.getAsBoolean(getParameterValue(configuration
                .getConfigurationData(), composerParameters, "dataCleansing"), false);
        printModelInfo();
        prepareData();
        preEval();
        addExecutionParams();
        // The two branches are exclusive: with cleansing on, training, output copying and cleanup
        // are all skipped.
        if (!dataCleansingEnabled) {
            trainAndEval();
            printExtendedModelInfo();
            copyOutput();
            cleanup();
        } else {
            dataCleansingFlow();
        }
    }

    protected void printModelInfo() throws Exception {
        addTask("Print model info",
                StandardTasks.Model.printInfo());
    }

    protected void prepareData() throws Exception {
        // nothing to do
    }

    protected void preEval() throws Exception {
        // nothing to do
    }

    protected void addExecutionParams() throws Exception {
        // nothing to do
    }

    protected void trainAndEval() throws Exception {
        // nothing to do
    }

    protected void dataCleansingFlow() {
        // nothing to do
    }

    protected void printExtendedModelInfo() {
        // nothing to do
    }

    protected void copyOutput() {
        // nothing to do
    }

    protected void cleanup() throws Exception {
        // nothing to do
    }

    protected void addFileTask(String name, FileOperation operation, String... commands) {
        // Delegates with a null execution profile.
        addFileTask(name, operation, null, commands);
    }

    protected void addFileTask(String name, FileOperation operation, ExecutionProfile profile, String... commands) {
        FileUtilTask.CommandBuilder builder = FileUtilTask.commandBuilder();
        // Every command string becomes one command of a single FileUtil task, all with the same
        // operation and profile.
        Stream.of(commands).forEach(cmd -> builder.addCommand(operation, cmd, profile));
        addTask(name, StandardTasks.FileUtil.execute(builder.build()));
    }

    protected String cmd(String srcPath, String dstPath) {
        // For "a" and "b" this yields "a->b".
        return String.format("%s%s%s", srcPath, "->", dstPath);
    }

    protected boolean isTestSetExists() {
        return ModelConfigurationUtils.testSetExists(params);
    }

    protected CustomPipeline getCustomPipeline() {
        try {
            // The hypermodel is resolved from params once and kept in the field for later calls.
            if (hypermodel == null) {
                hypermodel = getHypermodel(params);
            }
            CustomPipeline customPipeline = CustomPipelineUtils.getPipeline(hypermodel);
            // A missing annotation throws NullPointerException here, outside the SdkException
            // wrapping below.
            Preconditions.checkNotNull(customPipeline, "CustomPipeline annotation was not found for hypermodel: %s",
                    hypermodel.getClass().getName());
            return customPipeline;
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException | NoSuchMethodException
                | InvocationTargetException e) {
            // Reflection failures while creating the hypermodel are wrapped in SdkException.
            throw new SdkException("Failed to get custom pipeline.", e);
        }
    }

}
