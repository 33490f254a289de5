/*
 * Runs a task on the cluster in two roles. On the scheduling side, executeTask derives a Marathon
 * app id and a status-file path from the workflow task. It then joins a running app, skips a
 * completed job, or writes a trimmed spec file and submits a new app. Inside the launched app,
 * main reads that spec through environment variables set at submission, runs the task, records the
 * outcome in the status file and asks Marathon to stop the app. The status file is the state both
 * sides share, so the variable names set in submitTaskAndWaitForCompletion must match the ones
 * main reads.
 */
package com.dorsadex.vds.mesos.marathon.runner;

import com.google.gson.Gson;
import com.dorsadex.marathon.client.exception.MarathonException;
import com.dorsadex.marathon.client.model.v2.App;
import com.dorsadex.nlp.uima.util.LockUtils;
import com.dorsadex.nlp.uima.workflow.executor.FailedStepException;
import com.dorsadex.nlp.uima.workflow.logging.performance.JobPerformanceLogger;
import com.dorsadex.nlp.uima.workflow.task.TaskSpecification;
import com.dorsadex.vds.mesos.JobStatusUtil;
import com.dorsadex.vds.mesos.marathon.JobExecutorType;
import com.dorsadex.vds.mesos.marathon.JobStatus;
import com.dorsadex.vds.mesos.marathon.JobType;
import com.dorsadex.vds.mesos.marathon.MarathonUtil;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.Task;
import com.dorsadex.vds.zookeeper.ZookeeperSettings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Submits a task specification to the cluster as a Marathon app and, inside the launched app, executes the task.
 * <p>
 * Before submitting, the job status file is checked: a running job is joined, a completed job is skipped and a
 * failed job is retried until the attempt limit is exceeded.
 */
public class MarathonTaskRunner {
    private static final Logger logger = LoggerFactory.getLogger(MarathonTaskRunner.class);

    /**
     * Exit codes passed to the stop request: EXIT_OK after a clean run, EXIT_ERROR after any
     * exception in the try block.
     */
    private static final int EXIT_OK = 0;
    private static final int EXIT_ERROR = -1;
    /**
     * Attempt count handed to isAttemptLimitExceeded; once it is exceeded, a failed job is
     * reported instead of resubmitted.
     */
    private static final int MAX_ATTEMPT_LIMIT = 5;


    /**
     * Entry point of the launched app, started by the command built in
     * submitTaskAndWaitForCompletion; it reads JOB_NAME, JOB_STATUS_FILE and
     * TASK_SPECIFICATION_FILE from its environment.
     */
    public static void main(String[] args) throws Exception {
        long startTime = System.currentTimeMillis();
        final String startMessage = ">>>>> Start job '" + System.getenv("JOB_NAME") + "'";
        logger.info(StringUtils.repeat('-', startMessage.length()));
        logger.info(startMessage);
        logger.info(StringUtils.repeat('-', startMessage.length()));

        // Started is written before the lock is taken and outside the try, so an exception from
        // acquireJobLock leaves the status at started rather than failed.
        Path statusFile = Paths.get(System.getenv("JOB_STATUS_FILE"));
        JobStatusUtil.writeStatusStarted(statusFile);

        LockUtils.JobLock jobLock = LockUtils.acquireJobLock();
        JobPerformanceLogger jobPerformanceLogger = new JobPerformanceLogger();
        try {
            jobPerformanceLogger.start();

            String pathToSpec = System.getenv("TASK_SPECIFICATION_FILE");
            String specJson = new String(Files.readAllBytes(Paths.get(pathToSpec)), StandardCharsets.UTF_8);
            // The file holds only the task class and params, because cluster job params were
            // removed before it was written.
            TaskSpecification taskSpec = new Gson().fromJson(specJson, TaskSpecification.class);

            String taskClass = taskSpec.getTaskClass();
            // The task class needs an accessible no-arg constructor; any reflection error is
            // caught below and marks the job failed.
            Task task = (Task) Class.forName(taskClass).newInstance();
            // Params are applied through the lifecycle init before execute, so the task sees them
            // when it runs.
            LifecycleEventExecutor.getInstance().executeInit(task, taskSpec.getParams());
            task.execute();

            // Completed is recorded before the stop request, which waits for the app to be killed.
            JobStatusUtil.writeStatusCompleted(statusFile);
            logger.info("Task completed. Total time {} ms", System.currentTimeMillis() - startTime);

            MarathonUtil.sendStopAppAndWaitForKill(EXIT_OK);
        } catch (Exception e) {
            logger.error("Error during task execution", e);
            JobStatusUtil.writeStatusFailed(statusFile, e);
            MarathonUtil.sendStopAppAndWaitForKill(EXIT_ERROR);
        } finally {
            // Runs on both paths, but only if the stop call returns.
            jobPerformanceLogger.stop();
            jobLock.release();
        }
    }

    /**
     * Executes the task on the cluster. Joins the job if it is already running, skips it if it is already
     * completed, otherwise submits it and waits for its completion.
     *
     * @param taskSpec
     * @param bpTask
     * @throws Exception
     */
    public static void executeTask(TaskSpecification taskSpec, org.activiti.engine.task.Task bpTask)
            throws Exception {
        String experimentWorkingDir = System.getenv("EVAL_WORKING_DIR");
        // The padded id names the status file and is later used for JOB_ID and the log file name.
        String paddedTaskId = JobStatusUtil.padWithZeroes(bpTask.getId());
        String experimentGroupId = (String) bpTask.getProcessVariables().get("experimentGroupId");
        String username = (String) bpTask.getProcessVariables().get("username");
        // Marathon app id; it is the key for the running check and the id of any new app.
        String taskId = MarathonUtil.buildJobId(bpTask, experimentGroupId, username, taskSpec.getClusterJobParams());
        Path statusFile = Paths.get(JobStatusUtil.getStatusFilePath(experimentWorkingDir, paddedTaskId,
                MarathonUtil.buildTaskPath(taskSpec.getClusterJobParams().getJobContext()) + "." + bpTask.getName()));

        // Running is checked first, so a live app is joined whatever its status file says. A
        // status that is neither completed nor failed, such as started from an app that is gone,
        // falls through to a new submission.
        if (MarathonUtil.isJobRunning(taskId)) {
            joinToExistingApp(bpTask, taskId, statusFile);
        } else {
            if (JobStatusUtil.isJobCompleted(statusFile)) {
                logger.info("Job {} was already completed", taskId);
                return;
            }
            // checkAlreadyFailedTask throws once the limit is exceeded; otherwise it returns and
            // the job is resubmitted.
            if (JobStatusUtil.isJobFailed(statusFile)) {
                checkAlreadyFailedTask(bpTask, taskId, statusFile);
            }
            submitTaskAndWaitForCompletion(taskSpec, bpTask, experimentWorkingDir, paddedTaskId, taskId, statusFile);
        }
    }

    private static void submitTaskAndWaitForCompletion(TaskSpecification taskSpec, org.activiti.engine.task.Task bpTask,
                                                       String experimentWorkingDir, String paddedTaskId,
                                                       String taskId, Path statusFile)
            throws IOException, MarathonException, FailedStepException {
        // The spec is written first because its path goes into TASK_SPECIFICATION_FILE.
        Path pathToSpec = saveTaskSpec(taskSpec, taskId, experimentWorkingDir);


        int memory = taskSpec.getClusterJobParams().getMemoryMb();
        double cpu = taskSpec.getClusterJobParams().getCpu();
        logger.info("Run task {} with memory = {}, cpu = {}", bpTask.getName(), memory, cpu);

        // Plain concatenation needs experimentWorkingDir to end with a separator, e.g. "/work/"
        // gives "/work/process/logs/".
        final String logDir = experimentWorkingDir + "process/logs/";
        String pathToJava = System.getenv("JAVA_PATH");
        String tempDir = ZookeeperSettings.getValueAsString("/cluster/tempDir", null);
        String user = MarathonUtil.getUser();
        // The executor type comes from ZooKeeper and falls back to MESOS_NATIVE when unset.
        String jobExecutor = ZookeeperSettings.getValueAsString("/cluster/jobExecutor",
                JobExecutorType.MESOS_NATIVE.toString());

        // The command launches this class, so the app runs main above.
        String cmd = MarathonUtil.buildCmd(jobExecutor, user, experimentWorkingDir,
                pathToJava, tempDir, paddedTaskId, memory, MarathonTaskRunner.class);

        App task = MarathonUtil.buildTask(jobExecutor, taskId, cmd, user, memory, cpu);
        task.getEnv().put("TASK_SPECIFICATION_FILE", pathToSpec.toString());
        task.getEnv().put("JOB_NAME", bpTask.getName());
        task.getEnv().put("JOB_STATUS_FILE", statusFile.toString());
        task.getEnv().put("JAVA_PATH", pathToJava);
        task.getEnv().put("EVAL_WORKING_DIR", experimentWorkingDir);
        task.getEnv().put("MARATHON_ENDPOINT_URL", System.getenv("MARATHON_ENDPOINT_URL"));
        task.getEnv().put("EVAL_USER", user);
        task.getEnv().put("EVAL_EGID", System.getenv("EVAL_EGID"));
        task.getEnv().put("LOGSTASH_ADDR", System.getenv("LOGSTASH_ADDR"));
        task.getEnv().put("MESOS_MASTER", System.getenv("MESOS_MASTER"));
        task.getEnv().put("WORKFLOW_LOG_FILE", logDir + paddedTaskId + ".log");
        task.getEnv().put("JOB_ID", paddedTaskId);

        // Job type defaults to TASK, which gives the label "task".
        JobType jobType = taskSpec.getClusterJobParams().getJobType().orElse(JobType.TASK);
        task.getLabels().put("type", jobType.name().toLowerCase());
        // Added after "type", so a "type" entry in the cluster labels overrides it.
        task.getLabels().putAll(taskSpec.getClusterJobParams().getLabels());
        logger.info("Submit mesos job for {}:{}", bpTask.getId(), bpTask.getName());
        JobStatus jobStatus = MarathonUtil.submitTaskAndWaitForCompletion(task, jobType, statusFile);
        // May throw FailedStepException, depending on the final status and the status file.
        JobStatusUtil.checkJobStatusAfterCompletion(statusFile, jobStatus, bpTask);
    }

    private static void joinToExistingApp(org.activiti.engine.task.Task bpTask, String taskId, Path statusFile)
            throws MarathonException, IOException, FailedStepException {
        logger.info("Task {} is already running", taskId);
        // Waits on the existing app instead of submitting, then applies the same completion check
        // as a new submission.
        JobStatus jobStatus = MarathonUtil.waitForJobCompletion(taskId, statusFile);
        JobStatusUtil.checkJobStatusAfterCompletion(statusFile, jobStatus, bpTask);
    }

    private static void checkAlreadyFailedTask(org.activiti.engine.task.Task bpTask, String taskId, Path statusFile)
            throws IOException, FailedStepException {
        // The last error is read only for the log or exception message; a missing detail gets a
        // fixed fallback text.
        Optional<String> errorDetails = JobStatusUtil.getErrorDetails(statusFile);
        String errorMessage = errorDetails.orElse("Unable to retrieve error details for step");

        if (JobStatusUtil.isAttemptLimitExceeded(statusFile, MAX_ATTEMPT_LIMIT)) {
            logger.error("Job {} was already failed and retry limit ({}) exceeded. Last error: {}", taskId,
                    MAX_ATTEMPT_LIMIT, errorMessage);
            throw new FailedStepException(bpTask, errorMessage);
        }
        logger.error("Job {} was already failed but retry will be performed. Last error: {}", taskId, errorMessage);
    }

    /**
     * Synchronized so that two submissions in this JVM do not write job files at the same time.
     * Example: taskId "a/b/c" gives "process/jobs/task-a.b.c.json" under the working folder.
     */
    private static synchronized Path saveTaskSpec(TaskSpecification taskSpec, String taskId, String workingFolder)
            throws IOException {
        // replace '/' character in id for avoiding problems with folder creation inside 'task'
        String specFileName = "task-" + taskId.replace('/', '.') + ".json";
        Path descriptorFile = Paths.get(workingFolder, "process", "jobs", specFileName);
        Files.createDirectories(descriptorFile.getParent());
        Files.write(descriptorFile, new Gson().toJson(getTaskSpecWithoutClusterJobParams(taskSpec))
                .getBytes(StandardCharsets.UTF_8));
        return descriptorFile;
    }

    private static TaskSpecification getTaskSpecWithoutClusterJobParams(TaskSpecification taskSpec) {
        // Copies the map so the caller's spec keeps "_clusterJobParams".
        Map<String, Object> params = new HashMap<>(taskSpec.getParams());
        //Do not send cluster job params to remote executor
        params.remove("_clusterJobParams");
        // The null third argument leaves the cluster job params out of the copy as well.
        return new TaskSpecification(taskSpec.getTaskClass(), params, null);
    }
}
