/*
 * Runs a UIMA pipeline step as a Marathon app. It builds an app id from user, experiment group,
 * job context and workflow task, then joins a running app, skips a completed job, or throws when a
 * failed job exceeded the attempt limit. Otherwise it submits an app whose command launches
 * MesosUimaPipelineExecutor, with the reader and engine descriptor names passed in the
 * environment. runTask returns the log directory on every path that does not throw.
 */
package com.dorsadex.vds.mesos.marathon.runner;

import com.dorsadex.marathon.client.model.v2.App;
import com.dorsadex.nlp.uima.workflow.executor.FailedStepException;
import com.dorsadex.nlp.uima.workflow.task.ClusterJobParams;
import com.dorsadex.vds.mesos.JobStatusUtil;
import com.dorsadex.vds.mesos.MesosUimaPipelineExecutor;
import com.dorsadex.vds.mesos.marathon.JobExecutorType;
import com.dorsadex.vds.mesos.marathon.JobStatus;
import com.dorsadex.vds.mesos.marathon.JobType;
import com.dorsadex.vds.mesos.marathon.MarathonUtil;
import com.dorsadex.vds.zookeeper.ZookeeperSettings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;

import org.activiti.engine.task.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class MarathonUimaTaskExecutor {
    private static final Logger logger = LoggerFactory.getLogger(MarathonUimaTaskExecutor.class);
    /**
     * A failed job is resubmitted until the status file shows more attempts than this.
     */
    private static final int MAX_ATTEMPT_LIMIT = 5;

    private Map<String, Object> params;
    private Task bpTask;
    private String foldName;

    /**
     * bpTask must be non-null: its name and id go into the job id and status path.
     */
    public MarathonUimaTaskExecutor(Map<String, Object> params, Task bpTask, String foldName) {
        this.params = params;
        this.bpTask = bpTask;
        this.foldName = foldName;
    }

    /**
     *
     * @return log directory
     */
    public String runTask(String crDescr, String aeDescr, String experimentGroupId, String username,
                          String experimentWorkingDir, String paddedTaskId, String jobName,
                          ClusterJobParams clusterJobParams) throws
            Exception {
        // Turns every dot into a path separator, including dots in the task name; "a.b" becomes
        // "a/b".
        final String taskId = buildJobId(experimentGroupId, username, clusterJobParams.getJobContext())
                .replace(".", "/");
        // Concatenated, so experimentWorkingDir must end with a separator.
        final String logDir = experimentWorkingDir + "process/logs/";
        Path statusFile = Paths.get(JobStatusUtil.getStatusFilePath(experimentWorkingDir, paddedTaskId, buildTaskPath(
                clusterJobParams.getJobContext()) + "." + bpTask.getName()));


        logger.info("Check is task {} is already running", taskId);
        // Running is checked before the status file, so a live app is joined even if its file says
        // failed.
        if (MarathonUtil.isJobRunning(taskId)) {
            logger.info("Task {} is already running. Joining", taskId);
            JobStatus jobStatus = MarathonUtil.waitForJobCompletion(taskId, statusFile);
            JobStatusUtil.checkJobStatusAfterCompletion(statusFile, jobStatus, bpTask);
        } else if (JobStatusUtil.isJobCompleted(statusFile)) {
            logger.info("Task {} was already completed", taskId);
        } else {
            // A failed job under the limit is resubmitted with no log line about the earlier
            // failure.
            if (JobStatusUtil.isJobFailed(statusFile) && JobStatusUtil.isAttemptLimitExceeded(statusFile,
                    MAX_ATTEMPT_LIMIT)) {
                Optional<String> errorDetails = JobStatusUtil.getErrorDetails(statusFile);
                throw new FailedStepException(bpTask, errorDetails.orElse("Unable to retrieve error details for step"));
            }

            long startTime = System.currentTimeMillis();
            int memory = clusterJobParams.getMemoryMb();
            double cpus = clusterJobParams.getCpu();
            String pathToJava = System.getenv("JAVA_PATH");
            String tempDir = ZookeeperSettings.getValueAsString("/cluster/tempDir", null);
            String user = MarathonUtil.getUser();
            String jobExecutor = ZookeeperSettings.getValueAsString("/cluster/jobExecutor",
                    JobExecutorType.MESOS_NATIVE.toString());


            String cmd = MarathonUtil.buildCmd(jobExecutor, user, experimentWorkingDir,
                    pathToJava, tempDir, paddedTaskId, memory, MesosUimaPipelineExecutor.class);

            App task = MarathonUtil.buildTask(jobExecutor, taskId, cmd, user, memory, cpus);
            // String.replace removes every ".xml", e.g. "reader.xml" becomes "reader".
            task.getEnv().put("UIMA_CR_DESCRIPTOR", crDescr.replace(".xml", ""));
            task.getEnv().put("UIMA_AE_DESCRIPTOR", aeDescr.replace(".xml", ""));
            task.getEnv().put("JOB_NAME", jobName);
            task.getEnv().put("JOB_STATUS_FILE", statusFile.toString());
            task.getEnv().put("JAVA_PATH", pathToJava);
            task.getEnv().put("EVAL_WORKING_DIR", experimentWorkingDir);
            task.getEnv().put("MARATHON_ENDPOINT_URL", System.getenv("MARATHON_ENDPOINT_URL"));
            task.getEnv().put("EVAL_USER", user);
            task.getEnv().put("EVAL_EGID", System.getenv("EVAL_EGID"));
            task.getEnv().put("LOGSTASH_ADDR", System.getenv("LOGSTASH_ADDR"));
            task.getEnv().put("MESOS_MASTER", System.getenv("MESOS_MASTER"));
            // Unlike the log directory returned, the log file name has a "workflow-" prefix.
            task.getEnv().put("WORKFLOW_LOG_FILE", experimentWorkingDir + "process/logs/workflow-" +
                    paddedTaskId + ".log");
            task.getEnv().put("JOB_ID", paddedTaskId);

            task.getLabels().put("type", JobType.TASK.name().toLowerCase());
            // Added after "type", so a "type" entry in the cluster labels wins.
            task.getLabels().putAll(clusterJobParams.getLabels());

            logger.info("Submit mesos job for {}:{}", bpTask.getId(), bpTask.getName());
            JobStatus jobStatus = MarathonUtil.submitTaskAndWaitForCompletion(task, JobType.TASK, statusFile);
            JobStatusUtil.checkJobStatusAfterCompletion(statusFile, jobStatus, bpTask);
            logger.info("Task {} completed. Total time: {} ms", bpTask.getName(),
                    System.currentTimeMillis() - startTime);
        }
        // Also returned when the job was joined or already completed.
        return logDir;
    }


    /**
     * Slashes in the task name become dashes so the name stays one path segment. Example: context
     * "ctx", name "parse/step", id "42" passes "/ctx/parse-step-42" to fixPath.
     */
    private String buildJobId(String experimentGroupId, String username, String jobSubcontext) {
        return MarathonUtil.getFixedAppId(username, experimentGroupId) + MarathonUtil.fixPath("/" + buildTaskPath(
                jobSubcontext) + bpTask.getName().replace("/", "-") + "-" + bpTask.getId());
    }

    private String buildTaskPath(String jobSubcontext) {
        // A null context adds nothing; "ctx" becomes "ctx/".
        return jobSubcontext != null ? jobSubcontext + "/" : "";
    }


}
