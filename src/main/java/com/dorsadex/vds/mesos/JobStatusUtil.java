/*
 * Tracks cluster job progress through a status file holding "STATUS:attempt" and a sibling
 * ".error" file. Starting a job increments the attempt count, while completing or failing keeps
 * it, and failing also records error details. Status checks wait briefly for the file to appear.
 * checkJobStatusAfterCompletion turns a bad job outcome into a FailedStepException.
 */
package com.dorsadex.vds.mesos;

import com.dorsadex.nlp.uima.workflow.executor.FailedStepException;
import com.dorsadex.vds.mesos.marathon.JobStatus;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.activiti.engine.task.Task;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobStatusUtil {

    private static final Logger logger = LoggerFactory.getLogger(JobStatusUtil.class);

    private static final int JOB_ID_PAD_SIZE = 6;
    private static final String STATUS_FAILED = "FAILED";
    private static final String STATUS_COMPLETED = "COMPLETED";
    private static final String STATUS_STARTED = "STARTED";
    private static final String STATUS_UNKNOWN = "UNKNOWN";

    public static String padWithZeroes(String jobId) {
        // For example "42" becomes "000042"; ids of six or more characters are returned unchanged.
        return StringUtils.leftPad(jobId, JOB_ID_PAD_SIZE, '0');
    }

    public static String getStatusFilePath(String workingDir, String taskId, String taskName) {
        // workingDir must end with a separator. For example "/w/", task id "7" and name "a/b" give
        // "/w/process/status/7.a.b.status".
        return workingDir + "process/status/" + taskId + "." + taskName.replace("/", ".") + ".status";
    }


    public static void writeStatusStarted(Path statusFile) throws IOException {
        Files.createDirectories(statusFile.getParent());
        // Reads the previous count before overwriting, so a first start writes 1 and a restart
        // after "FAILED:1" writes 2.
        int attemptCount = getJobAttemptCount(statusFile) + 1;
        writeStatus(statusFile, STATUS_STARTED, attemptCount);
    }

    public static void writeStatusCompleted(Path statusFile) throws IOException {
        Files.createDirectories(statusFile.getParent());
        int attemptCount = getJobAttemptCount(statusFile);
        writeStatus(statusFile, STATUS_COMPLETED, attemptCount);
    }

    public static void writeStatusFailed(Path statusFile, Throwable t) throws IOException {
        Files.createDirectories(statusFile.getParent());
        int attemptCount = getJobAttemptCount(statusFile);
        writeStatus(statusFile, STATUS_FAILED, attemptCount);

        String errorMesage;
        if (t instanceof FailedStepException) {
            FailedStepException fse = (FailedStepException) t;
            errorMesage = "Failed step " + fse.getFailedTask().getName() + "\n\n" + fse.getErrorDetails();
        } else {
            errorMesage = t.toString() + "\n\n" + ExceptionUtils.getStackTrace(t);
        }
        // The error text goes to a sibling, for example "7.a.b.status.error".
        Files.write(getErrorFileByStatus(statusFile), errorMesage.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean isJobStarted(Path statusFile) {
        // Only checks existence, so any written status, including FAILED or COMPLETED, counts as
        // started.
        return Files.exists(statusFile);
    }

    public static boolean isJobCompleted(Path statusFile) throws IOException {
        return STATUS_COMPLETED.equals(getCurrentStatus(statusFile));
    }

    public static boolean isJobFailed(Path statusFile) throws IOException {
        return STATUS_FAILED.equals(getCurrentStatus(statusFile));
    }

    public static Optional<String> getErrorDetails(Path statusFile) {
        Path errorFile = getErrorFileByStatus(statusFile);
        try {
            return Files.exists(errorFile) ? Optional.of(new String(Files.readAllBytes(errorFile), StandardCharsets.UTF_8)) : Optional.empty();
        } catch (IOException e) {
            logger.error("Error reading info from error file '{}'", errorFile, e);
            return Optional.empty();
        }
    }

    public static int getJobAttemptCount(Path statusFile) throws IOException {
        if (!Files.exists(statusFile)) {
            return 0;
        }
        String status = new String(Files.readAllBytes(statusFile));
        if (status.contains(":")) {
            // For "FAILED:3" this returns 3; non-numeric text after the colon throws
            // NumberFormatException.
            return Integer.parseInt(status.split(":")[1]);
        }
        return 0;
    }

    public static boolean isAttemptLimitExceeded(Path statusFile, int maxAttmepts) throws IOException {
        // Strictly greater: with maxAttmepts 3, a count of 3 is still allowed and 4 exceeds the
        // limit.
        return getJobAttemptCount(statusFile) > maxAttmepts;
    }

    public static void checkJobStatusAfterCompletion(Path statusFile, JobStatus jobStatus, Task bpTask) throws FailedStepException {
        // Any JobStatus value not listed returns without throwing.
        switch (jobStatus) {
            case FAILED:
                Optional<String> errorDetails = getErrorDetails(statusFile);
                throw new FailedStepException(bpTask, errorDetails.orElse("Unable to retrieve error details for step"));
            case CRASHED:
                throw new FailedStepException(bpTask, "Job '" + bpTask.getName() + "' was crashed during execution");
            case NOT_STARTED:
                throw new FailedStepException(bpTask, "Job '" + bpTask.getName() + "' wasn't started");
        }
    }

    public static void waitForStatusFileSync(Path statusFile, int retryAttempts) {
        int retryCount = 1;
        // Sleeps 1s, then 2s, then 3s and so on, stopping as soon as the file exists. With
        // retryAttempts 3 the total wait is at most 6 seconds.
        while (!Files.exists(statusFile) && retryCount <= retryAttempts) {
            try {
                Thread.sleep(1000L * retryCount);
                retryCount++;
            } catch (InterruptedException e) {
                logger.error("Waiting for status file {} sync was interrupted!", statusFile);
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static String getCurrentStatus(Path statusFile) throws IOException {
        // One retry means at most a single one-second wait before reporting UNKNOWN.
        waitForStatusFileSync(statusFile, 1);
        if (!Files.exists(statusFile)) {
            return STATUS_UNKNOWN;
        }
        String status = new String(Files.readAllBytes(statusFile));
        // "COMPLETED:2" yields "COMPLETED"; content without a colon is returned whole.
        return status.contains(":") ? status.split(":")[0] : status;
    }

    private static void writeStatus(Path statusFile, String status, int attemptCount) throws IOException {
        // Files.write truncates the file, so each write replaces the previous status and attempt
        // count.
        Files.write(statusFile, (status + ":" + attemptCount).getBytes());
    }

    private static Path getErrorFileByStatus(Path statusFile) {
        return statusFile.resolveSibling(statusFile.getFileName().toString() + ".error");
    }

}
