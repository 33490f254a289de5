/*
 * Wraps a Marathon API handle with job submission throttled by cluster load, polling for job
 * completion, and deletion of apps and groups. Submission goes through checkAndSubmitJob, which
 * first blocks in checkLoadLimit until a check for the job's type passes and then creates the app.
 * Each type's check compares Marathon metrics and label-query counts against limits read from
 * ZooKeeper settings. submitJob, waitForJobCompletion, stopApp and deleteGroup run inside a
 * Failsafe policy that retries only when a MarathonException, thrown directly or as the cause,
 * carries a 5xx status. Metric fetches use a separate Spring RetryTemplate, and every wait is a
 * whole-second sleep.
 */
package com.dorsadex.vds.mesos.marathon;

import com.dorsadex.marathon.client.Marathon;
import com.dorsadex.marathon.client.MarathonClient;
import com.dorsadex.marathon.client.exception.MarathonException;
import com.dorsadex.marathon.client.model.v2.App;
import com.dorsadex.marathon.client.model.v2.GetAppResponse;
import com.dorsadex.marathon.client.model.v2.metrics.Gauge;
import com.dorsadex.marathon.client.model.v2.metrics.Metrics;
import com.dorsadex.nlp.uima.util.ExecutionInLockException;
import com.dorsadex.nlp.uima.util.LockUtils;
import com.dorsadex.vds.mesos.JobStatusUtil;
import com.dorsadex.vds.zookeeper.ZookeeperSettings;

import feign.RequestInterceptor;
import feign.RequestTemplate;
import feign.Response;
import feign.auth.BasicAuthRequestInterceptor;
import feign.codec.ErrorDecoder;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.apache.commons.lang3.RandomUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.retry.RetryCallback;
import org.springframework.retry.RetryContext;
import org.springframework.retry.backoff.ExponentialBackOffPolicy;
import org.springframework.retry.listener.RetryListenerSupport;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;

/**
 * Client for working with Marathon
 */
public class VdsMarathonClient extends MarathonClient {

    /**
     * Number of failed lookups isJobPresent tolerates before rethrowing the last error, with a
     * fixed pause between attempts.
     */
    public static final int MAX_NUMBER_OF_RETRIES = 5;
    /**
     * Passed to JobStatusUtil.waitForStatusFileSync as its retry count before the status file is
     * read.
     */
    private static final int CHECK_STATUS_FILE_RETRY_COUNT = 10;

    private static final String GAUGE_MARATHON_RUNNING_TASK_COUNT = "service.mesosphere.marathon.task.running.count";
    private static final String GAUGE_MARARTHON_APP_COUNT = "service.mesosphere.marathon.app.count";

    private static final int DEFAULT_TOTAL_JOBS_COUNT_LIMIT = 500;
    private static final int DEFAULT_PENDING_JOBS_LIMIT = 50;
    /**
     * Evaluates to 120 and is the fallback for the per-user app limit used when throttling
     * experiments.
     */
    private static final int DEFAULT_USER_APP_COUNT_LIMIT = 100 + 20;

    /**
     * Default limit of running jobs by type.
     */
    private static final int DEFAULT_HPO_JOBS_LIMIT = 100;

    /**
     * Polling interval bounds in seconds for waitForJobCompletion, which multiplies by 1.5 while
     * below the max: 10, 15, 23, 35, 53, 80, 120, 180, 270, 405, then 405 each time.
     */
    private static final int MIN_ITERVAL_BETWEEN_JOB_CHECK = 10;
    private static final int MAX_ITERVAL_BETWEEN_JOB_CHECK = 300;

    /**
     * Bounds in seconds of the random pause between load-limit rechecks; RandomUtils excludes the
     * upper bound, so pauses fall in 100 to 299.
     */
    private static final int LIMIT_RECHECK_INTERVAL_MIN = 100;
    private static final int LIMIT_RECHECK_INTERVAL_MAX = 300;

    /**
     * Defaults copied into the instance fields below, which drive both the Failsafe policy and the
     * RetryTemplate.
     */
    private static final int SERVICE_ERROR_RETRY_COUNT = 10;
    private static final int SERVICE_ERROR_RETRY_MIN_INTERVAL = 30;
    private static final int SERVICE_ERROR_RETRY_MAX_INTERVAL = 600;

    private static final Logger logger = LoggerFactory.getLogger(VdsMarathonClient.class);

    private Marathon marathon;
    private RetryTemplate retryTemplate;

    /**
     * getServiceErrorRertryPolicy reads these on every call, but buildRetryTemplate reads them
     * only once in the constructor, so later changes affect Failsafe retries and not metric
     * retries.
     */
    int serviceErrorRetryCount;
    int serviceErrorRetryMinInterval;
    int serviceErrorRetryMaxInterval;

    public VdsMarathonClient(String endpointUrl) {
        this(endpointUrl, null, null);
    }

    /**
     * Basic auth is installed only when both user name and password are non-null; if either is
     * missing, requests go out without credentials.
     */
    public VdsMarathonClient(String endpointUrl, String userName, String password) {
        if (userName != null && password != null) {
            BasicAuthRequestInterceptor basicAuthRequestInterceptor = new BasicAuthRequestInterceptor(userName, password);
            marathon = getInstance(endpointUrl, basicAuthRequestInterceptor);
        } else {
            marathon = getInstance(endpointUrl);
        }

        // These must be assigned before buildRetryTemplate runs, because the template copies their
        // values when it is built.
        this.serviceErrorRetryCount = SERVICE_ERROR_RETRY_COUNT;
        this.serviceErrorRetryMinInterval = SERVICE_ERROR_RETRY_MIN_INTERVAL;
        this.serviceErrorRetryMaxInterval = SERVICE_ERROR_RETRY_MAX_INTERVAL;

        retryTemplate = buildRetryTemplate();
    }


    /**
     * Submit model that implemented as marathon App for job submitting
     *
     * @param app Job that should be submitted
     */
    public void submitJob(App app, JobType jobType) {
        // The whole body is retried, including lock acquisition, so a 5xx during a locked
        // submission releases and reacquires the lock on the next attempt.
        Failsafe.with(getServiceErrorRertryPolicy()).run(() -> {
            // A null jobType also takes this unlocked path; the switch in checkLoadLimit then
            // throws, that method logs the exception, and the app is created without throttling.
            if (jobType == null || jobType == JobType.TASK) {
                checkAndSubmitJob(app, jobType);
            } else {
                // One lock per user and job type serializes the count-then-create sequence, so two
                // submitters of the same type cannot both pass a limit based on the same count.
                String lockPath = "/vds/submit-job/" + MarathonUtil.getUser() + "/type/" + jobType.name();
                LockUtils.acquireLockAndExecute(lockPath, () -> {
                    try {
                        checkAndSubmitJob(app, jobType);
                    } catch (MarathonException e) {
                        // The lambda cannot throw the checked exception, so it is wrapped;
                        // isRetryableException inspects the cause, which keeps 5xx failures
                        // retryable.
                        throw new ExecutionInLockException(e);
                    }
                });
            }
        });
    }

    private void checkAndSubmitJob(App app, JobType jobType) throws MarathonException {
        logger.trace("Check throttling precondition for job {}", app.getId());
        // Blocks until the type's limits pass or the check itself fails.
        checkLoadLimit(jobType);

        try {
            if (logger.isTraceEnabled()) {
                logger.trace("Create job {}", app);
            }
            marathon.createApp(app);
        } catch (MarathonException e) {
            // A 409 means an app with this id already exists, for example after a retry following
            // a create that actually succeeded, so it is treated as submitted.
            if (e.getStatus() != HttpStatus.CONFLICT.value()) {
                throw e;
            }
            logger.warn("App '{}' already exists", app.getId());
        }
    }

    /**
     * Wait for marathon job
     *
     * @param appId      - application identifier
     * @param statusFile - status file for checking job status
     * @return job completion status
     */
    public JobStatus waitForJobCompletion(String appId, Path statusFile) {
        return Failsafe.with(getServiceErrorRertryPolicy()).get(() -> {
            int sleepInterval = MIN_ITERVAL_BETWEEN_JOB_CHECK;

            while (true) {
                // Disappearance of the app from Marathon is taken as the end of the job; the
                // outcome is then read from the status file rather than from Marathon.
                if (!isJobPresent(appId)) {
                    JobStatusUtil.waitForStatusFileSync(statusFile, CHECK_STATUS_FILE_RETRY_COUNT);
                    // A job missing from Marathon whose status file never shows a start is
                    // reported as never started.
                    if (!JobStatusUtil.isJobStarted(statusFile)) {
                        logger.warn("Status file {} was not found", statusFile);
                        return JobStatus.NOT_STARTED;
                    }
                    if (JobStatusUtil.isJobCompleted(statusFile)) {
                        return JobStatus.COMPLETED;
                    } else if (JobStatusUtil.isJobFailed(statusFile)) {
                        return JobStatus.FAILED;
                    }
                    // Started but marked neither completed nor failed, so the job ended without
                    // writing a final status.
                    return JobStatus.CRASHED;
                }
                sleep(sleepInterval);
                if (sleepInterval < MAX_ITERVAL_BETWEEN_JOB_CHECK) {
                    // Example: 270 is below 300, so it becomes 405; 405 is not below 300, so it
                    // stays there.
                    sleepInterval = (int) Math.round(sleepInterval * 1.5);
                }
            }
        });
    }

    /**
     * Stop marathon App
     *
     * @param appId ID of application that should be stopped
     */
    public void stopApp(String appId) {
        Failsafe.with(getServiceErrorRertryPolicy()).run(() -> {
            try {
                // A 404 is logged as a warning and every other MarathonException is logged and
                // swallowed, so the Failsafe policy here only sees non-Marathon exceptions from
                // deleteApp.
                marathon.deleteApp(appId);
            } catch (MarathonException e) {
                if (e.getStatus() == HttpStatus.NOT_FOUND.value()) {
                    logger.warn("Trying to stop job {}, but job not found", appId);
                } else {
                    logger.error("Error during stopJob '{}': {}", appId, e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Makes a single request with no retry; a 404 means absent and any other failure propagates.
     */
    public boolean isGroupPresent(String groupId) throws MarathonException {
        try {
            marathon.getGroup(groupId);
            return true;
        } catch (MarathonException e) {
            if (e.getStatus() == HttpStatus.NOT_FOUND.value()) {
                return false;
            }
            throw e;
        }
    }

    /**
     * Check if job is present in Marathon. Retry 5 times to get an answer if it is not available
     *
     * @param appId - job id
     * @return - is job present on cluster
     * @throws MarathonException - in fail case
     */
    public boolean isJobPresent(String appId) throws MarathonException {
        // A null app in the response or a 404 means absent. Other MarathonExceptions are retried
        // after a 10 s pause, so the worst case is five calls and 50 s of sleep before the last
        // error is rethrown. Non-Marathon exceptions propagate at once.
        int attempt = 0;
        while (true) {
            MarathonException lastException;
            try {
                GetAppResponse response = marathon.getApp(appId);
                return response.getApp() != null;

            } catch (MarathonException e) {
                if (e.getStatus() == HttpStatus.NOT_FOUND.value()) {
                    return false;
                }
                lastException = e;
            }
            attempt++;
            sleep(MIN_ITERVAL_BETWEEN_JOB_CHECK);
            if (attempt >= MAX_NUMBER_OF_RETRIES) {
                throw lastException;
            }
        }
    }

    /**
     * A 404 counts as already deleted; other errors are rethrown so the Failsafe policy can retry
     * 5xx responses.
     */
    public void deleteGroup(String groupId, boolean force) {
        Failsafe.with(getServiceErrorRertryPolicy()).run(() -> {
            try {
                logger.info("Delete group {}", groupId);
                marathon.deleteGroup(groupId, force);
            } catch (MarathonException e) {
                if (e.getStatus() != HttpStatus.NOT_FOUND.value()) {
                    logger.error("Error during delete group: " + e.getMessage(), e);
                    throw e;
                }
            }
        });
    }

    /**
     * Single request with no retry.
     */
    public List<App> getAppsByPrefix(String prefix) throws MarathonException {
        return marathon.getAppsByPrefix(prefix).getApps();
    }

    /**
     * Loops with random pauses for as long as the limit check fails, with no upper bound. ROOT
     * always passes. Any exception, including metric retries exhausted by the RetryTemplate, ends
     * the wait with only a log, and submission then proceeds.
     */
    private void checkLoadLimit(JobType jobType) {
        try {
            boolean metricsPassed = false;
            while (!metricsPassed) {

                switch (jobType) {
                    case TASK:
                        metricsPassed = checkLoadLimitForTask();
                        break;
                    case EXPERIMENT:
                        metricsPassed = checkLoadLimitForExperiment();
                        break;
                    case HPO:
                        metricsPassed = checkLoadLimitForHpoTask();
                        break;
                    case ROOT:
                        metricsPassed = true;
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown job type " + jobType.name());
                }

                if (!metricsPassed) {
                    sleep(LIMIT_RECHECK_INTERVAL_MIN, LIMIT_RECHECK_INTERVAL_MAX);
                }
            }
        } catch (Exception e) {
            logger.error("Error during check throttling precondition", e);
        }
    }

    private boolean checkLoadLimitForHpoTask() {
        logger.info("Check limit for HPO");
        try {
            // All three checks must pass; evaluation stops at the first failure. A
            // MarathonException from any of them counts as a pass, so submission is not blocked by
            // lookup errors.
            return checkHpoJobsLimit() && checkTaskByTypeLimit(JobType.HPO.getTypeName(), false) && checkTaskByTypeLimit(JobType.HPO.getTypeName(), true);
        } catch (MarathonException e) {
            logger.error("Error during checking HPO tasks limit", e);
        }
        return true;
    }

    private boolean checkTaskByTypeLimit(String jobType, boolean perUser) throws MarathonException {
        // The limit is always read for the HPO type name, whatever jobType is passed.
        int tasksByTypeLimit = ZookeeperSettings.getGlobalJobLimitByType(JobType.HPO.getTypeName(), DEFAULT_HPO_JOBS_LIMIT);
        // Builds a label selector such as type==X, or type==X,user==U for the per-user variant.
        String query = "type==" + jobType + (perUser ? ",user==" + MarathonUtil.getUser() : "");
        int numTasksByType = marathon.getAppsByLabel(query).getApps().size();
        logger.trace("Check '{}' tasks {} limit: max {}, current {}", jobType, perUser ? "per-user" : "global", tasksByTypeLimit, numTasksByType);
        return numTasksByType < tasksByTypeLimit;
    }

    private boolean checkHpoJobsLimit() throws MarathonException {
        // The default of Integer.MAX_VALUE lets the check pass whenever the setting is absent.
        int hpoLimit = ZookeeperSettings.getValueAsInt("/eval/hpo/model/maxParallelModels", Integer.MAX_VALUE);

        String prefix = "/eval/" + MarathonUtil.getUser() + "/" + MarathonUtil.getEgid() + "/";

        // Counts apps under this user's and egid's prefix whose type label matches HPO.
        long numRunningHpoJob = marathon.getAppsByPrefix(prefix).getApps().stream().filter(app -> JobType.HPO.isMatch(app.getLabels().get("type"))).count();
        logger.info("Check HPO limit: running={}, limit={}", numRunningHpoJob, hpoLimit);

        return hpoLimit > numRunningHpoJob;
    }

    private boolean checkLoadLimitForExperiment() throws MarathonException {
        // The RetryTemplate retries the metrics call; if every attempt fails, its last exception
        // leaves this method.
        Metrics metrics = retryTemplate.execute(retryContext -> marathon.getMetrics());
        if (metrics.getGauges() != null) {
            int runningTaskCount = getGaugeIntValue(metrics, GAUGE_MARATHON_RUNNING_TASK_COUNT);
            int stagedTaskCount = getGaugeIntValue(metrics, "service.mesosphere.marathon.task.staged.count");
            int appCount = getUserAppCount();
            int perUserJobLimit = getPerUserJobsLimit();
            int totalJobsLimit = getTotalJobsLimit();
            int stagedJobLimit = getPendingJobsLimit();

            int globalExperimentCount = getGlobalExperimentCount();
            int globalExperimentLimit = getGlobalExperimentLimit();
            // All four counts must be strictly below their limits; for example, 500 running tasks
            // against the default 500 fails the check.
            boolean checkPassed = (stagedTaskCount < stagedJobLimit) && (runningTaskCount < totalJobsLimit) && (appCount < perUserJobLimit) && (globalExperimentCount < globalExperimentLimit);
            if (!checkPassed) {
                logger.info("Limits exceeded: running tasks = {} (max: {}), staged tasks = {} (max: {}), user apps = {} (max: {}), total experiments = {} (max: {}). Will retry after [{}...{}] s",
                        runningTaskCount, totalJobsLimit,
                        stagedTaskCount, stagedJobLimit,
                        appCount, perUserJobLimit,
                        globalExperimentCount, globalExperimentLimit,
                        LIMIT_RECHECK_INTERVAL_MIN, LIMIT_RECHECK_INTERVAL_MAX);
            }
            return checkPassed;
        } else {
            logger.warn("No metrics found - skip checking limit for task");
            return true;
        }
    }

    private boolean checkLoadLimitForTask() {
        logger.info("Check limits for TASK");
        Metrics metrics = retryTemplate.execute(retryContext -> marathon.getMetrics());
        // With no gauges at all the check passes, so missing metrics never block a submission.
        if (metrics.getGauges() != null) {
            int appCount = getGaugeIntValue(metrics, GAUGE_MARARTHON_APP_COUNT);
            int taskCount = getGaugeIntValue(metrics, GAUGE_MARATHON_RUNNING_TASK_COUNT);
            // Pending work is estimated as apps minus running tasks; for example, 120 apps and 80
            // running give 40, which passes the default limit of 50.
            int stagedJobsCount = appCount - taskCount;
            int stagedJobsLimit = getPendingJobsLimit();

            boolean checkPassed = stagedJobsCount < stagedJobsLimit;
            if (!checkPassed) {
                logger.info("Limits exceeded: staged tasks = {} (max: {}). Will retry after [{}...{}] s",
                        stagedJobsCount, stagedJobsLimit,
                        LIMIT_RECHECK_INTERVAL_MIN, LIMIT_RECHECK_INTERVAL_MAX);
            }
            return checkPassed;
        } else {
            logger.warn("No metrics found - skip checking limit for task");
            return true;
        }
    }

    /**
     * Returns 0 when the gauge is missing or not numeric, which makes the corresponding less-than
     * check pass.
     */
    private int getGaugeIntValue(Metrics metrics, String key) {
        Gauge gauge = metrics.getGauges().get(key);
        if (gauge != null && gauge.getValue() != null && gauge.getValue() instanceof Number) {
            return ((Number) gauge.getValue()).intValue();
        }
        return 0;
    }

    private int getUserAppCount() throws MarathonException {
        String user = MarathonUtil.getUser();
        // Without a user name the count is 0, so the per-user limit never blocks.
        if (user != null) {
            return marathon.getAppsByLabel("user==" + user).getApps().size();
        } else {
            logger.warn("Cannot get user name from environment variable - skip checking user apps count");
            return 0;
        }
    }

    private int getGlobalExperimentCount() throws MarathonException {
        return marathon.getAppsByLabel("type==experiment").getApps().size();
    }

    /**
     * Sleep for certain period (in seconds) for current thread.
     *
     * @param sleepSecondsMin - minimal value in seconds for sleep
     * @param sleepSecondsMax - maximal value in seconds for sleep
     */
    private void sleep(int sleepSecondsMin, int sleepSecondsMax) {
        sleep(RandomUtils.nextInt(sleepSecondsMin, sleepSecondsMax));
    }

    /**
     * Sleep for certain period (in seconds) for current thread.
     *
     * @param sleepSeconds - value in seconds for sleep
     */
    private void sleep(int sleepSeconds) {
        try {
            // Multiplying by a long keeps large second counts from overflowing int.
            Thread.sleep(sleepSeconds * 1000L);
        } catch (InterruptedException e) {
            logger.trace("Sleep interrupted", e);
            // Restores the interrupt flag and returns early instead of throwing, so callers
            // continue their loops.
            Thread.currentThread().interrupt();
        }
    }

    /*
        ErrorDecoder implementation that returns MarathonException instead of default ErrorDecoder.Default
     */
    static class MarathonErrorDecoder implements ErrorDecoder {
        /**
         * Turns every error response into a MarathonException carrying the HTTP status, which the
         * 404, 409 and 5xx checks in this class depend on.
         */
        @Override
        public Exception decode(String methodKey, Response response) {
            return new MarathonException(response.status(), response.body().toString());
        }
    }

    /*
        Adds JSON Accept and Content-Type headers to API calls
     */
    static class MarathonHeadersInterceptor implements RequestInterceptor {
        /**
         * Marks every request and its body as JSON.
         */
        @Override
        public void apply(RequestTemplate template) {
            template
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json");
        }
    }

    /**
     * Built fresh on each call from the current fields. With the defaults, Failsafe doubles the
     * delay from 30 s up to a 600 s cap (30, 60, 120, 240, 480, 600 ...) and allows up to 10
     * retries after the first attempt.
     */
    private RetryPolicy getServiceErrorRertryPolicy() {
        return new RetryPolicy()
                .retryOn(throwable -> isRetryableException(throwable))
                .withBackoff(serviceErrorRetryMinInterval, serviceErrorRetryMaxInterval, TimeUnit.SECONDS)
                .withMaxRetries(serviceErrorRetryCount);
    }

    private boolean isRetryableException(Throwable exc) {
        // Unwraps one level, which covers MarathonExceptions wrapped in ExecutionInLockException.
        Throwable targetExc = (exc instanceof MarathonException) ? exc : exc.getCause();

        if (targetExc instanceof MarathonException) {
            try {
                int statusInt = ((MarathonException) targetExc).getStatus();
                // HttpStatus.valueOf throws for unknown codes; that path is logged and treated as
                // retryable.
                HttpStatus status = HttpStatus.valueOf(statusInt);
                return status.is5xxServerError();
            } catch (Exception e) {
                logger.error("Error checking MarathonException status", e);
                return true;
            }
        }
        // Exceptions that are not Marathon errors, and whose cause is not one either, are never
        // retried.
        return false;
    }

    private int getPendingJobsLimit() {
        return ZookeeperSettings.getValueAsInt("/eval/mesos/maxPendingDeployments", DEFAULT_PENDING_JOBS_LIMIT);
    }

    private int getTotalJobsLimit() {
        return ZookeeperSettings.getValueAsInt("/eval/hpo/experiment/limitByTotalJobs", DEFAULT_TOTAL_JOBS_COUNT_LIMIT);
    }

    private int getPerUserJobsLimit() {
        return ZookeeperSettings.getValueAsInt("/eval/hpo/experiment/limitByUserJobs", DEFAULT_USER_APP_COUNT_LIMIT);
    }

    private int getGlobalExperimentLimit() {
        // With no setting the global experiment limit is effectively unbounded.
        return ZookeeperSettings.getValueAsInt("/eval/hpo/global/maxParallelExperiments", Integer.MAX_VALUE);
    }

    private RetryTemplate buildRetryTemplate() {
        RetryTemplate template = new RetryTemplate();

        // maxAttempts counts the first call, so with the default value there are at most 10 metric
        // requests; SimpleRetryPolicy's default constructor retries on any Exception.
        SimpleRetryPolicy retryPolicy = new SimpleRetryPolicy();
        retryPolicy.setMaxAttempts(serviceErrorRetryCount);
        template.setRetryPolicy(retryPolicy);

        ExponentialBackOffPolicy backOffPolicy = new ExponentialBackOffPolicy();
        // Delays start at 30 000 ms and grow by a factor of 1.1 (30 s, 33 s, 36.3 s ...), capped
        // at 600 000 ms.
        backOffPolicy.setInitialInterval(TimeUnit.MILLISECONDS.convert(serviceErrorRetryMinInterval, TimeUnit.SECONDS));
        backOffPolicy.setMultiplier(1.1);
        backOffPolicy.setMaxInterval(TimeUnit.MILLISECONDS.convert(serviceErrorRetryMaxInterval, TimeUnit.SECONDS));
        template.setBackOffPolicy(backOffPolicy);

        template.registerListener(new RetryListenerSupport() {
            @Override
            public <T, E extends Throwable> void onError(RetryContext context, RetryCallback<T, E> callback, Throwable throwable) {
                // Fires on every failed attempt; the message names metrics because this template
                // only wraps getMetrics calls.
                logger.warn("Could not get metrics from marathon, performing sleep and retry.");
                super.onError(context, callback, throwable);
            }
        });
        return template;
    }
}
