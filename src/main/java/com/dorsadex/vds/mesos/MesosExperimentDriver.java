/*
 * Runs one experiment job inside a Marathon app. `run` takes a job lock, registers a shutdown hook
 * and checks the shared job status file, then either goes straight to cleanup or calls
 * `runExperiment`. `runExperiment` merges the experiment config with optional job params and has
 * the configured `Hypermodel` compose a workflow. It writes that workflow as BPMN and executes it,
 * recording started, completed or failed in the status file. The hook, lock and executor fields
 * carry cleanup state. A normal end removes the hook, releases locks and deletes the Marathon
 * group, while a process stop asks the executor to stop and releases locks only if it finished.
 */
package com.dorsadex.vds.mesos;

import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.util.LockUtils;
import com.dorsadex.nlp.uima.workflow.logging.performance.JobPerformanceLogger;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.nlp.uima.workflow.status.ProcessTracker;
import com.dorsadex.spa.core.workflow.activiti.ProcessEngineFactory;
import com.dorsadex.spa.core.workflow.composer.ProcessWorkflow;
import com.dorsadex.spa.core.workflow.composer.WorkflowComposer;
import com.dorsadex.spa.core.workflow.composer.bpmn.BpmnModelBuilder;
import com.dorsadex.spa.core.workflow.execution.WorkflowExecutor;
import com.dorsadex.spa.core.workflow.execution.local.BPTaskLocalExecutionService;
import com.dorsadex.vds.mesos.marathon.MarathonUtil;
import com.dorsadex.vds.nlp.uima.util.AnswerInfoConversionUtils;
import com.dorsadex.vds.util.cluster.ExecutionType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.activiti.engine.ProcessEngine;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class MesosExperimentDriver {

    private static final Logger logger = LoggerFactory.getLogger(MesosExperimentDriver.class);

    /**
     * Maximum number of attempts.
     */
    private static final int MAX_ATTEMPT_LIMIT = 5;

    /**
     * Config key whose string value, when present, is converted into an added "fields" entry.
     */
    private static final String PARAM_ANSWERS_JSON = "answers";

    /**
     * Used only after deleting the Marathon group fails.
     */
    private static final int SHUTDOWN_ERROR_SLEEP_TIME = 120_000; // on stopping error : 2 min.

    /**
     * Kept so `cleanupOnComplete` can unregister the hook after a normal end.
     */
    private Thread shutdownHook;
    /**
     * Set to null once released, so repeated `cleanupLocks` calls release it only once.
     */
    private LockUtils.JobLock jobLock;
    /**
     * Stays null until the process engine exists; the shutdown hook checks for null because a stop
     * can arrive before that.
     */
    private WorkflowExecutor executor;

    public static void main(String[] args) throws Exception {
        MDC.put("user", MarathonUtil.getUser());
        new MesosExperimentDriver().run();
    }

    public void run() throws Exception {
        jobLock = LockUtils.acquireJobLock();

        // Registered before any status check or workflow step, so a stop at any later point still
        // reaches `cleanupOnShutdown`.
        registerHookDeleteGroupOnShutdown();

        String workingFolderPath = System.getenv("EVAL_WORKING_DIR");
        // `Paths.get` throws a NullPointerException if JOB_STATUS_FILE is unset.
        Path statusFile = Paths.get(System.getenv("JOB_STATUS_FILE"));

        createLogDir(workingFolderPath);

        // The checks run in order: failed, completed, then attempt limit. Any match skips the
        // workflow but still deletes the experiment group and releases locks.
        if (JobStatusUtil.isJobFailed(statusFile)) {
            logger.error("Job already failed (by other job process instance)");
            cleanupOnComplete();
        } else if (JobStatusUtil.isJobCompleted(statusFile)) {
            logger.info("Job already completed (by other job process instance)");
            cleanupOnComplete();
        } else if (JobStatusUtil.isAttemptLimitExceeded(statusFile, MAX_ATTEMPT_LIMIT)) {
            logger.error("Retry attempt limit exceeded");
            cleanupOnComplete();
        } else {
            runExperiment(workingFolderPath, statusFile);
        }
    }

    private void createLogDir(String workingFolderPath) throws IOException {
        Path logDir = Paths.get(workingFolderPath, "process", "logs");
        Files.createDirectories(logDir);
        Files.setPosixFilePermissions(logDir, EnumSet.allOf(PosixFilePermission.class));
    }

    /**
     * Run model as a workflow
     *
     * @param workingFolderPath - working folder path
     * @param statusFile        - status file
     */
    private void runExperiment(String workingFolderPath, Path statusFile) throws IOException {
        ProcessTracker.track(workingFolderPath, ProcessTracker.Status.IN_PROGRESS);

        ProcessTracker.savePID(new File(workingFolderPath));

        JobPerformanceLogger jobPerformanceLogger = new JobPerformanceLogger();
        ProcessEngine processEngine = null;
        try {
            jobPerformanceLogger.start();
            // Used only for the total time logged on completion.
            final long startTime = System.currentTimeMillis();

            // For example, EVAL_EGID g1 with HPO_ID h2 gives ">>>>> Start 'g1', hpo = h2", framed
            // by dash lines of the same length.
            String startMessage = ">>>>> Start '" + System.getenv("EVAL_EGID") + "'";
            if (System.getenv("HPO_ID") != null) {
                startMessage += ", hpo = " + System.getenv("HPO_ID");
            }
            if (System.getenv("EXPERIMENT_ID") != null) {
                startMessage += ", experiment = " + System.getenv("EXPERIMENT_ID");
            }

            logger.info(StringUtils.repeat('-', startMessage.length()));
            logger.info(startMessage);
            logger.info(StringUtils.repeat('-', startMessage.length()));

            // Written before the config is read, so any later exception is recorded by
            // `writeStatusFailed` after a start record.
            JobStatusUtil.writeStatusStarted(statusFile);

            Path expConfigFile = Paths.get(workingFolderPath, "input", "experiment-config.json");

            String json = new String(Files.readAllBytes(expConfigFile), StandardCharsets.UTF_8);
            @SuppressWarnings("unchecked")
            Map<String, Object> expConfigMap = GsonUtils.GSON.fromJson(json, Map.class);

            // answers json is converted to fields json
            String answersJson = (String) expConfigMap.get(PARAM_ANSWERS_JSON);
            // Without an "answers" value, any "fields" entry in the config is left as it is.
            if (answersJson != null) {
                expConfigMap.put("fields", AnswerInfoConversionUtils.answersJsonToFieldsJson(answersJson));
            }

            // The engine keeps its state in H2 under the working folder, so a restarted job resumes.
            processEngine = new ProcessEngineFactory().createProcessEngine(workingFolderPath);
            // Stored in the field so the shutdown hook can stop a running workflow.
            executor = new WorkflowExecutor(new BPTaskLocalExecutionService(processEngine), processEngine);

            // A missing value makes `Class.forName(null)` throw, which ends in the failure branch
            // below.
            String hyperModelClass = (String) expConfigMap.get("hyperModelClass");

            // Later writes win: job JSON params overwrite config keys, then workingFolder and
            // executionMode always override both, so a config executionMode of LOCAL ends up as
            // MESOS.
            Map<String, Object> params = new HashMap<>();
            params.putAll(expConfigMap);
            String jobJsonParamsPath = System.getenv("JOB_JSON_PARAMS");
            if (jobJsonParamsPath != null) {
                String jobJsonParams = new String(Files.readAllBytes(Paths.get(jobJsonParamsPath)), StandardCharsets.UTF_8);
                params.putAll(GsonUtils.GSON.fromJson(jobJsonParams, Map.class));
            }
            params.put("workingFolder", workingFolderPath);
            params.put("executionMode", ExecutionType.MESOS.name());

            Path workingDir = Paths.get(workingFolderPath);
            Path processDir = workingDir.resolve("process");
            // `createLogDir` already made process/logs, so this normally finds the directory
            // existing, which `createDirectories` accepts.
            Files.createDirectories(processDir);

            Path workflowFile = processDir.resolve("workflow.bpmn");

            // The class must have an accessible no-arg constructor for `newInstance`.
            Hypermodel hypermodel = (Hypermodel) Class.forName(hyperModelClass).newInstance();
            WorkflowComposer workflowComposer = hypermodel.getWorkflowComposer();
            // `init` receives the same merged params before `composeFlow`. The flow is named after
            // the hypermodel's simple class name and written to process/workflow.bpmn, and the
            // executor then runs that file.
            workflowComposer.init(params);
            ProcessWorkflow wf = workflowComposer.composeFlow(hypermodel.getClass().getSimpleName(), params);
            BpmnModelBuilder.buildAndWriteToFile(wf, workflowFile.toFile());

            executor.runWorkflow(workflowFile.toFile(), params);

            // Completed status is written before cleanup, so a failed group delete does not change
            // the recorded outcome.
            JobStatusUtil.writeStatusCompleted(statusFile);
            logger.info("Job completed. Total time: {} ms", System.currentTimeMillis() - startTime);
            cleanupOnComplete();
        } catch (Exception e) {
            logger.error("Error during executing experiment", e);
            JobStatusUtil.writeStatusFailed(statusFile, e);
            ProcessTracker.track(workingFolderPath, ProcessTracker.Status.ERROR);
            ProcessTracker.saveProcessError(workingFolderPath, e);
            cleanupOnComplete();
        } finally {
            // Closed on both paths, after `cleanupOnComplete` has already run.
            if (processEngine != null) {
                processEngine.close();
            }
            jobPerformanceLogger.stop();
        }
    }

    private void deleteGroupForExperiment() {
        String appId = MarathonUtil.getAppId();

        // Drops the last path segment, so the app id "/a/b/worker" gives the group "/a/b"; an id
        // with no '/' makes `substring(0, -1)` throw outside the try.
        final String experimentGroupId = appId.substring(0, appId.lastIndexOf('/'));
        try {
            MarathonUtil.getClient().deleteGroup(experimentGroupId, true);
        } catch (Exception e) {
            logger.error("Error deleting experiment app group " + experimentGroupId, e);
            // The error is logged and followed by a two-minute sleep instead of being rethrown, so
            // `cleanupOnComplete` still returns normally.
            MarathonUtil.sleep(SHUTDOWN_ERROR_SLEEP_TIME);
        }
    }

    /**
     * Has to be invoked before starting job!
     */
    private void registerHookDeleteGroupOnShutdown() {
        shutdownHook = new Thread() {
            @Override
            public void run() {
                cleanupOnShutdown();
            }
        };
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    private void cleanupOnComplete() {
        if (shutdownHook != null) {
            // Unregistered before cleanup so the hook does not run a second cleanup at JVM exit;
            // `removeShutdownHook` throws IllegalStateException if the JVM is already shutting
            // down.
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
        }
        cleanupLocks();
        deleteGroupForExperiment();
    }

    /**
     * Invoked by the shutdown hook when the job process is stopped.
     */
    private void cleanupOnShutdown() {
        try {
            logger.info("Shutdown signal received");

            // Locks are released only when the executor reports it stopped. The group is not
            // deleted on this path, and a null executor means nothing is released here.
            if (executor != null && executor.stopAndWaitForCompletion()) {
                cleanupLocks();
            }
        } catch (Exception e) {
            logger.error("Error during stopping job", e);
        }
    }

    private void cleanupLocks() {
        logger.info("Clean up locks");

        if (jobLock != null) {
            logger.info("Release job lock {}", jobLock);
            jobLock.release();
            jobLock = null;
        }

        // A root job clears all lock data; other jobs clear only their own.
        if (MarathonUtil.isRootJob()) { // root job - clean up all lock data
            LockUtils.cleanUpRootJobLockData();
        } else { // cleanup only job related info
            LockUtils.cleanUpJobLockData();
        }
    }
}
