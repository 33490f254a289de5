package com.dorsadex.nlp.uima.workflow.executor;

import com.dorsadex.nlp.uima.workflow.activiti.CustomExpressionManager;
import com.dorsadex.nlp.uima.workflow.async.TaskExecutionService;
import com.dorsadex.nlp.uima.workflow.logging.performance.FEPerformanceAggregator;
import com.dorsadex.nlp.uima.workflow.logging.performance.PerformanceGraphGenerator;
import com.dorsadex.nlp.uima.workflow.status.ProcessTracker;
import com.dorsadex.nlp.uima.workflow.util.ActivitiUtils;
import com.dorsadex.vds.workflow.semaphore.SemaphoreService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.ProcessEngineConfiguration;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.delegate.event.ActivitiEventType;
import org.activiti.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>Workflow Executor</code> initializes process and processes engines, gets workflow from file system, waits for process completion
 * and aggregates performance statistics.
 *
 */
public class WorkflowExecutor {

    private static final Logger logger = LoggerFactory.getLogger(WorkflowExecutor.class);

    /**
     * Key of the process definition started on the first run; the deployed BPMN must declare a
     * process with this id.
     */
    private static final String PROCESS_PREFIX = "eval";

    /**
     * Timeout in minutes for performance statistics aggregation.
     */
    private static final int PERFORMANCE_LOGS_AGGREGATION_TIMEOUT = 15;
    /**
     * Seconds: if we don't have new tasks for that period, just gracefully exit
     */
    private static final int NO_TASK_SEEN_TIME_THRESHOLD_FOR_EXIT = 300;
    /**
     * Set when the executor is created, so the idle timeout also counts the time before the first
     * task appears.
     */
    private Instant lastTaskSeen = Instant.now();

    private ProcessEngine processEngine;
    private TaskExecutionService taskExecutionService;
    /**
     * Volatile because stopAndWaitForCompletion may run on another thread while runWorkflow is
     * blocked in its polling loop.
     */
    private volatile boolean running = false;

    /**
     * Builds {@link ProcessEngine} using specified path to BPM file and working directory and initializes {@link TaskExecutionService}.
     *
     * @param workflowFile file which contains workflow definition
     * @param workingDir   working directory
     * @param params       initial process variables map which should be added to newly created process
     */
    public void runWorkflow(File workflowFile, File workingDir, Map<String, Object> params) throws Exception {
        // State is kept in an H2 database under workingDir/process/state, for example "/work"
        // gives "jdbc:h2:/work/process/state/process". The schema is created or updated on start,
        // so a rerun in the same directory finds the earlier process instances.
        ProcessEngineConfigurationImpl processEngineConfiguration = (ProcessEngineConfigurationImpl) ProcessEngineConfiguration
                .createStandaloneProcessEngineConfiguration()
                .setDatabaseSchemaUpdate(ProcessEngineConfiguration.DB_SCHEMA_UPDATE_TRUE)
                .setJdbcUrl("jdbc:h2:" + workingDir.getAbsolutePath() + "/process/state/" + "process")
                .setAsyncExecutorEnabled(true)
                .setAsyncExecutorActivate(true);
        processEngineConfiguration.setExpressionManager(new CustomExpressionManager());
        processEngine = processEngineConfiguration.buildProcessEngine();

        RepositoryService repositoryService = processEngine.getRepositoryService();
        RuntimeService runtimeService = processEngine.getRuntimeService();
        taskExecutionService = new TaskExecutionService(processEngine);
        // Registered before any process starts, so TASK_CREATED events for the first tasks are
        // delivered.
        runtimeService.addEventListener(taskExecutionService, ActivitiEventType.TASK_CREATED);

        // Init semaphore service
        SemaphoreService.getService().init(workingDir.toPath(), processEngine);

        running = true;
        boolean engineClosed = false;
        try {

            // If there are no process instances, the build is being started for the first time,
            // otherwise, we need to process existing tasks
            if (runtimeService.createProcessInstanceQuery().list().isEmpty()) {

                String bpmnContent = FileUtils.readFileToString(workflowFile, StandardCharsets.UTF_8);
                repositoryService.createDeployment()
                        .name("eval-deployment")
                        .addString("eval-workflow.bpmn", bpmnContent)
                        .deploy();

                ActivitiUtils.escapeIncomingParameters(params);

                ProcessInstance proc = runtimeService.startProcessInstanceByKey(PROCESS_PREFIX, params);
                logger.info("Started process {}", proc.getProcessInstanceId());
            } else {
                taskExecutionService.processExistingTasks();
            }

            // Simple process status check loop
            do {
                // Polls every 3 seconds. isProcessFinished also moves the idle timer, so the
                // 300-second exit can happen up to one poll late.
                Thread.sleep(3000);
            } while (!isProcessFinished());

            // wait for running tasks to finish
            taskExecutionService.stop();
            // The engine is closed before the status is written and the logs are aggregated, so
            // neither step can use it.
            processEngine.close();
            engineClosed = true;

            // An ERROR status recorded during execution is kept; any other status is overwritten
            // with COMPLETED.
            if (!ProcessTracker.Status.ERROR.equals(ProcessTracker.getProcessStatus(workingDir))) {
                ProcessTracker.track(workingDir, ProcessTracker.Status.COMPLETED);
            }

            // Runs before a step failure is rethrown, so statistics are also produced for failed
            // runs.
            aggregatePerformanceLogs(workingDir);

            // A FailedStepException from a step is rethrown unchanged; any other failure is
            // wrapped with its text and stack trace.
            if (taskExecutionService.getFailedTask() != null) {
                if (taskExecutionService.getFailedTaskException() instanceof FailedStepException) {
                    throw taskExecutionService.getFailedTaskException();
                }
                String errorDetails = taskExecutionService.getFailedTaskException().toString() + "\n\n"
                        + ExceptionUtils.getStackTrace(taskExecutionService.getFailedTaskException());
                throw new FailedStepException(taskExecutionService.getFailedTask(), errorDetails);
            }

        } finally {
            if (!engineClosed) {
                stopAndWaitForCompletion();
            }
            // Cleared even when an exception escapes, so a later stopAndWaitForCompletion returns
            // true without touching the engine.
            running = false;
        }
    }

    /**
     * Cleans up resources used by <code>WorkflowExecutor</code> and terminates all running tasks. If and only if the proper cleanup occurred
     * and all threads terminated successfully, <code>true</code> is returned.
     *
     * @return {@code true} if stopping completed successfully, {@code false otherwise}
     */
    public boolean stopAndWaitForCompletion() {

        // There is nothing to stop when runWorkflow is not in progress.
        if (!running) {
            return true;
        }

        boolean completedSuccessfully = true;

        if (taskExecutionService != null) {
            try {
                taskExecutionService.stop();
                // Waits at most one minute; a timeout gives false and does not throw.
                completedSuccessfully = taskExecutionService.waitForTaskCompletion(1, TimeUnit.MINUTES);
            } catch (Exception e) {
                logger.warn("Error during completing tasks", e);
                completedSuccessfully = false;
            }
        }

        // The engine is closed even when task shutdown failed or timed out, which then also yields
        // false.
        if (processEngine != null) {
            try {
                processEngine.close();
            } catch (Exception e) {
                logger.warn("Error during completing tasks", e);
                completedSuccessfully = false;
            }
        }

        return completedSuccessfully;
    }

    /**
     * Checks whether there are no active process instances or no tasks have been seen for the threshold period.
     *
     * @return true if process is finished otherwise false
     */
    private boolean isProcessFinished() {
        // Only active instances are counted, so suspended instances do not keep the loop running.
        List<ProcessInstance> processList = processEngine.getRuntimeService().createProcessInstanceQuery().active().list();
        // A task from any instance resets the idle timer.
        List<Task> taskList = processEngine.getTaskService().createTaskQuery().list();

        if (!taskList.isEmpty()) {
            lastTaskSeen = Instant.now();
        }
        // The seconds are whole and truncated, so 299.9 s reads as 299. Exit happens at the first
        // poll at or after 300 s.
        long lastTaskSeenAgo = Duration.between(lastTaskSeen, Instant.now()).getSeconds();

        if (processList.isEmpty()) {
            logger.info("Exit because no processes instances in Activiti engine");
            return true;
        } else if (lastTaskSeenAgo >= NO_TASK_SEEN_TIME_THRESHOLD_FOR_EXIT) {
            logger.info("Exit because no tasks seen for {} seconds", lastTaskSeenAgo);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Aggregates performance statistics.
     */
    private void aggregatePerformanceLogs(File workingDir) {
        logger.info("Start: aggregating performance statistics.");
        // Runs on its own thread so the wait can be bounded by
        // PERFORMANCE_LOGS_AGGREGATION_TIMEOUT minutes.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<?> aggregationTask = executor.submit(() -> {
                PerformanceGraphGenerator.generateGraphs(workingDir);
                FEPerformanceAggregator.aggregate(workingDir);
            });
            aggregationTask.get(PERFORMANCE_LOGS_AGGREGATION_TIMEOUT, TimeUnit.MINUTES);
            logger.info("Finish: aggregating performance statistics.");
        } catch (TimeoutException te) {
            logger.error("Performance statistics aggregation was not completed within {} minutes, will be forcibly stopped.",
                    PERFORMANCE_LOGS_AGGREGATION_TIMEOUT);
        } catch (Exception e) {
            logger.error("Error during  aggregating performance statistics.", e);
        } finally {
            // Interrupts an aggregation still running after the timeout; code that ignores
            // interrupts keeps going.
            executor.shutdownNow();
        }
    }


}
