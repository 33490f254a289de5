/*
 * Runs the user tasks of Activiti processes on background thread pools. After each engine command
 * context it joined closes, it lists all open tasks, claims each one not seen before and builds
 * its parameters from process, task-local and form variables. It then sends the task to one of
 * three pools: subprocess, cluster (Mesos) or local Java. Each task is created from a class name,
 * retried with a fixed back-off and completed in the engine on success. When retries run out and
 * no error-handling subflow takes the error, every active process instance is deleted and the
 * service stops itself.
 */
package com.dorsadex.nlp.uima.workflow.async;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.Gson;
import com.dorsadex.nlp.uima.workflow.composer.ProcessErrorDispatcher;
import com.dorsadex.nlp.uima.workflow.logging.TaskLogger;
import com.dorsadex.nlp.uima.workflow.logging.performance.TaskPerformanceLogger;
import com.dorsadex.nlp.uima.workflow.status.ProcessTracker;
import com.dorsadex.nlp.uima.workflow.task.BaseEngineTask;
import com.dorsadex.nlp.uima.workflow.task.ClusterJobParams;
import com.dorsadex.nlp.uima.workflow.task.TaskSpecification;
import com.dorsadex.nlp.uima.workflow.task.management.MemoryManagerService;
import com.dorsadex.nlp.uima.workflow.task.pipeline.UimaTask;
import com.dorsadex.vds.mesos.marathon.runner.MarathonTaskRunner;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.util.cluster.ClusterUtil;
import com.dorsadex.vds.util.cluster.ExecutionType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.delegate.event.ActivitiEvent;
import org.activiti.engine.delegate.event.ActivitiEventListener;
import org.activiti.engine.delegate.event.impl.ActivitiEntityEventImpl;
import org.activiti.engine.form.FormProperty;
import org.activiti.engine.form.TaskFormData;
import org.activiti.engine.impl.context.Context;
import org.activiti.engine.impl.interceptor.CommandContext;
import org.activiti.engine.impl.interceptor.CommandContextCloseListener;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.retry.RetryCallback;
import org.springframework.retry.RetryContext;
import org.springframework.retry.backoff.FixedBackOffPolicy;
import org.springframework.retry.listener.RetryListenerSupport;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;

public class TaskExecutionService implements ActivitiEventListener, CommandContextCloseListener {
    private static final Logger logger = LoggerFactory.getLogger(TaskExecutionService.class);
    private static final int MAX_UIMA_TASKS = 50;
    /**
     * One less than the processor count, but at least 1: 8 processors give 7 threads, and 1
     * processor gives 1.
     */
    private static final int DEFAULT_THREAD_COUNT = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
    private static final int ALL_IN_LOCAL_THREAD_COUNT = 6;
    private static final String TASK_ID = "taskId";
    /**
     * Used when a task has no "retryLimit" (total attempts) or "retryTimeout" (milliseconds
     * between attempts).
     */
    public static final int DEFAULT_RETRY_COUNT_LIMIT = 3;
    public static final int DEFAULT_RETRY_TIMEOUT = 10000;

    /**
     * Process variable holding the fully qualified task class; it is removed from the parameters
     * before they reach the task.
     */
    public static final String PARAM_TASK_CLASS = "_taskClass";
    public static final String PARAM_CLUSTER_JOB_PARAMS = "_clusterJobParams";
    public static final String PARAM_JOB_CONTEXT = "_context";

    public static final String ASYNC_SERVICE_USER_NAME = "async-task-service";

    // TODO: move to config
    public static final int DEFAULT_HPO_THREAD_COUNT = 10;

    private final ProcessEngine processEngine;
    private TaskLogger taskLogger;
    private TaskPerformanceLogger taskPerformanceLogger;
    private final ThreadPoolExecutor javaTaskExecutorService;
    private final ThreadPoolExecutor subporcessTaskExecutorService;
    private final ExecutorService mesosTaskExecutorService;
    private int minPoolSize;
    /**
     * Set only when a task fails and no error handler takes it; read back through the getters
     * below.
     */
    private Task failedTask = null;
    private Exception failedTaskException = null;

    /**
     * Volatile. stop() clears it, and processTaskError checks it so that errors arriving after
     * shutdown are only logged.
     */
    private volatile boolean running;

    /**
     * IDs of tasks already dispatched. This class never removes entries, so each task is
     * dispatched at most once per service instance.
     */
    private Set<String> startedTasks = new HashSet<>();

    public TaskExecutionService(ProcessEngine processEngine) {
        this.processEngine = processEngine;
        // Under Mesos the pool size follows the processor count; otherwise it is a fixed 6
        // threads.
        this.minPoolSize = ClusterUtil.getExecutionType() == ExecutionType.MESOS ?
                DEFAULT_THREAD_COUNT : ALL_IN_LOCAL_THREAD_COUNT;

        // TODO: move to config
        ThreadFactory threadFactoryForJavaTasks =
                new ThreadFactoryBuilder().setNameFormat("TaskExecutionService-javaTasks-thread-%d").build();
        // The cast holds because newFixedThreadPool returns a ThreadPoolExecutor. Both local pools
        // use minPoolSize.
        this.javaTaskExecutorService = (ThreadPoolExecutor) Executors.newFixedThreadPool(minPoolSize, threadFactoryForJavaTasks);

        // TODO: move to config
        ThreadFactory threadFactoryForSubProcesses =
                new ThreadFactoryBuilder().setNameFormat("TaskExecutionService-subProcessTasks-thread-%d").build();

        this.subporcessTaskExecutorService = (ThreadPoolExecutor) Executors.newFixedThreadPool(minPoolSize, threadFactoryForSubProcesses);
        // Cluster jobs use a separate fixed pool of 50 threads, independent of the processor
        // count.
        this.mesosTaskExecutorService = Executors.newFixedThreadPool(MAX_UIMA_TASKS);
        this.taskLogger = new TaskLogger(processEngine);
        this.taskPerformanceLogger = new TaskPerformanceLogger(processEngine);
        this.running = true;
    }

    /**
     * Casts without checking, so it must only be registered for events whose entity is a Task.
     * Registering this object as a close listener defers dispatch to closed(), which runs after
     * the command that raised the event has finished.
     */
    @Override
    public void onEvent(ActivitiEvent activitiEvent) {
        ActivitiEntityEventImpl event = (ActivitiEntityEventImpl) activitiEvent;
        Task task = (Task) event.getEntity();
        CommandContext context = Context.getCommandContext();

        context.addAttribute(TASK_ID, task.getId());
        //TODO: change how we close transaction context
        context.addCloseListener(this);
    }

    /**
     * Returning false tells the engine to log exceptions thrown by this listener rather than
     * propagate them.
     */
    @Override
    public boolean isFailOnException() {
        return false;
    }

    @Override
    public void closing(CommandContext commandContext) {

    }

    /**
     * Each call rescans all open tasks, not only the one from the event.
     */
    @Override
    public void closed(CommandContext commandContext) {
        processExistingTasks();
    }

    /**
     * The Java and subprocess pools are interrupted through shutdownNow. The cluster pool only
     * stops accepting new work and lets running jobs finish.
     */
    public synchronized void stop() {
        this.running = false;
        this.javaTaskExecutorService.shutdownNow();
        this.subporcessTaskExecutorService.shutdownNow();
        this.mesosTaskExecutorService.shutdown();
    }

    /**
     * awaitTermination returns true only after a pool has been shut down, so without a prior
     * stop() this waits the full timeout on the first pool and returns false. Each pool gets its
     * own timeout, so the total wait can reach twice the given value. The cluster pool is not
     * awaited.
     */
    public boolean waitForTaskCompletion(long timeout, TimeUnit unit) throws InterruptedException {
        return javaTaskExecutorService.awaitTermination(timeout, unit) &&
                subporcessTaskExecutorService.awaitTermination(timeout, unit);
    }

    /**
     * Synchronized so that concurrent close callbacks cannot dispatch the same task twice through
     * the shared set.
     */
    public synchronized void processExistingTasks() {
        List<Task> bpTasks = processEngine.getTaskService().createTaskQuery()
                .includeProcessVariables()
                .includeTaskLocalVariables()
                .list();

        // Process all on the first run; after the first run, only process the new set of tasks
        for (Task bpTask : bpTasks) {
            if (startedTasks.contains(bpTask.getId())) {
                logger.trace("Task {} was already started", bpTask.getId());
            } else {
                // Releases any existing claim first, because the claim in processBpTask fails for
                // a task already claimed by another user.
                processEngine.getTaskService().unclaim(bpTask.getId());
                // Recorded before dispatch, so a failure inside processBpTask does not cause the
                // task to be dispatched again.
                startedTasks.add(bpTask.getId());
                processBpTask(bpTask);
            }
        }
    }

    public Task getFailedTask() {
        return failedTask;
    }

    public Exception getFailedTaskException() {
        return failedTaskException;
    }

    /**
     * Runs on the thread that closed the command context and renames that thread to the task
     * definition key. Routing order: the "isSubprocess" key wins, then cluster jobs, then the
     * local Java pool. Any failure while claiming, building the spec or routing stops every active
     * process instance.
     */
    private void processBpTask(Task bpTask) {
        try {
            Thread.currentThread().setName(bpTask.getTaskDefinitionKey());
            processEngine.getTaskService().claim(bpTask.getId(), ASYNC_SERVICE_USER_NAME);
            TaskSpecification taskSpec = buildTaskSpec(bpTask);
            if (isSubprocess(taskSpec)) {
                subporcessTaskExecutorService.execute(() -> executeTask(bpTask, taskSpec));
            } else if (isMesosJob(taskSpec.getParams())) {
                mesosTaskExecutorService.execute(() -> executeTask(bpTask, taskSpec));
            } else {
                javaTaskExecutorService.execute(() -> executeTask(bpTask, taskSpec));
            }
        } catch (Exception e) {
            stopActiveProcessInstances(bpTask, e,
                    "Stop process execution due to unrecoverable error: " + e.getMessage());
        }
    }

    /**
     * "executionMode" defaults to LOCAL, and an unknown name makes valueOf throw, which
     * processBpTask treats as unrecoverable. A task goes to the cluster pool only in MESOS mode
     * and only when it also has cluster job parameters.
     */
    private boolean isMesosJob(Map<String, Object> params) {
        ExecutionType globalExecMode = ExecutionType.valueOf((String) params
                .getOrDefault("executionMode", ExecutionType.LOCAL.name()));
        return globalExecMode == ExecutionType.MESOS && params.containsKey(PARAM_CLUSTER_JOB_PARAMS);
    }

    private boolean isSubprocess(TaskSpecification taskSpec) {
        // Only the presence of the key counts; its value, even "false", is ignored.
        return taskSpec.getParams().containsKey("isSubprocess");
    }

    private void executeTask(Task bpTask, TaskSpecification taskSpec) {
        try {
            Thread.currentThread().setName("runningTask: " + bpTask.getName());

            // execute
            long startTime = System.currentTimeMillis();
            // Task IDs must be numeric: ID "42" becomes "00042" in the logging context. A
            // non-numeric ID throws here and goes to processTaskError without any attempt being
            // made.
            String formattedTaskId = String.format("%05d", Integer.parseInt(bpTask.getId()));
            MDC.put("executionId", formattedTaskId);
            MDC.put("taskName", bpTask.getName());
            taskLogger.taskStart(bpTask);
            // The lambda cannot throw checked exceptions, so rethrow passes any Throwable through
            // unchanged. The template retries it, and after the last attempt it reaches the catch
            // below.
            getRetryTemplate(taskSpec, bpTask).execute(context -> {

                try {
                    execTask(taskSpec, bpTask);
                    return null;
                } catch (Throwable t) {
                    throw rethrow(t);
                }
            });
            // Performance is logged and the engine task completed only after an attempt succeeds.
            taskPerformanceLogger.logTaskPerformance(startTime, bpTask, taskSpec);

            completeBpTask(bpTask);
            long time = System.currentTimeMillis() - startTime;
            taskLogger.taskEnd(bpTask, time);
        } catch (Exception e) {
            // Reached once all attempts fail, or when any step outside the retried call throws.
            processTaskError(bpTask, e);
        } finally {
            // Pool threads are reused, so the logging keys and thread name are reset for the next
            // task.
            MDC.remove("executionId");
            MDC.remove("taskName");
            Thread.currentThread().setName("finished: " + bpTask.getName());
        }
    }

    /**
     * Synchronized, like setFailedTask and stop, so concurrent failures are handled one at a time.
     * Once the first unhandled failure calls stop(), running is false and later failures are only
     * logged.
     */
    private synchronized void processTaskError(Task bpTask, Exception e) {
        if (!running) {
            logger.info("Skip error processsing for '{}' as process is already stopped", bpTask);
        } else {

            taskLogger.taskError(bpTask, e);
            String message = "Stop process execution due to retry limit exceeded for " + bpTask;

            ProcessErrorDispatcher errorDispatcher = new ProcessErrorDispatcher(processEngine);
            // True when an error-handling subflow accepts the error; the process then continues
            // and nothing is stopped.
            boolean errorHandlerFound = errorDispatcher.sendErrorMessage(bpTask);
            if (errorHandlerFound) {
                logger.info("Exeption in '{}' will be handled by error handling subflow", bpTask.getName());
            } else {
                setFailedTask(bpTask, e);
                logger.error("Retry limit exceeded for task {}", bpTask.getName(), e);
                stopActiveProcessInstances(bpTask, e, message);
            }
        }
    }

    private synchronized void setFailedTask(Task bpTask, Exception e) {
        this.failedTask = bpTask;
        this.failedTaskException = e;
    }

    /**
     * Deletes every active process instance in the engine, not only the one that owns the failed
     * task, then shuts the service down. The working folder is read first from the task's
     * execution, and the ERROR status and the exception are recorded for it.
     */
    private void stopActiveProcessInstances(Task bpTask, Exception e, String message) {
        String workingFolder = getWorkingFolder(bpTask);

        ProcessTracker.track(workingFolder, ProcessTracker.Status.ERROR);
        List<ProcessInstance> instances = processEngine.getRuntimeService()
                .createProcessInstanceQuery()
                .active()
                .list();
        for (ProcessInstance instance : instances) {
            logger.error("Suspending {} due to {}", instance, message);
            processEngine.getRuntimeService().deleteProcessInstance(instance.getProcessInstanceId(), message);
        }
        ProcessTracker.saveProcessError(workingFolder, e);
        stop();
    }

    private TaskSpecification buildTaskSpec(Task bpTask) {
        logger.debug("Build task spec for {}", bpTask.getName());
        Map<String, Object> params = new HashMap<>();
        RuntimeService rs = processEngine.getRuntimeService();
        // Later puts overwrite earlier ones: execution variables first, then task-local variables,
        // then form property values. For a key present in all three, the form value wins.
        params.putAll(rs.getVariables(bpTask.getExecutionId()));
        params.putAll(bpTask.getTaskLocalVariables());

        TaskFormData tfd = processEngine.getFormService().getTaskFormData(bpTask.getId());
        for (FormProperty formProperty : tfd.getFormProperties()) {
            params.put(formProperty.getId(), formProperty.getValue());
        }

        // Removed so the task does not receive it. The cluster parameters, by contrast, are read
        // with get and stay in the map, because isMesosJob checks for that key.
        String taskClass = (String) params.remove(PARAM_TASK_CLASS);
        // Parsed from JSON only when the key is present; otherwise null.
        ClusterJobParams clusterJobParams = params.containsKey(PARAM_CLUSTER_JOB_PARAMS) ?
                new Gson().fromJson((String) params.get(PARAM_CLUSTER_JOB_PARAMS), ClusterJobParams.class) : null;

        // "_context" becomes the job context only when cluster parameters exist; otherwise it
        // stays an ordinary parameter.
        if (clusterJobParams != null && params.containsKey(PARAM_JOB_CONTEXT)) {
            clusterJobParams.setJobContext((String) params.get(PARAM_JOB_CONTEXT));
        }
        return new TaskSpecification(taskClass, params, clusterJobParams);
    }


    @SuppressWarnings("unchecked")
    private void execTask(TaskSpecification taskSpec, Task bpTask) throws Exception {
        // The task runs only when "_skipTask" is absent or equals the String "false". Any other
        // value, including "true" or a non-String, skips it, and the return counts as success, so
        // the engine task is still completed.
        String skipParam = "false";
        if (!skipParam.equals(taskSpec.getParams().getOrDefault("_skipTask", skipParam))) {
            taskLogger.taskSkip(bpTask);
            return;
        }

        Class<com.dorsadex.vds.sdk.api.hypermodel.pipeline.Task> taskClass =
                (Class<com.dorsadex.vds.sdk.api.hypermodel.pipeline.Task>) Class.forName(taskSpec.getTaskClass());
        // Loaded by name and created through its no-argument constructor on every attempt, so each
        // retry gets a fresh instance.
        com.dorsadex.vds.sdk.api.hypermodel.pipeline.Task task = taskClass.newInstance();

        // Engine-aware tasks receive the engine, the task spec and this service before lifecycle
        // initialization.
        if (task instanceof BaseEngineTask) {
            BaseEngineTask baseEngineTask = (BaseEngineTask) task;
            baseEngineTask.setEngineParameters(bpTask, processEngine, taskSpec);
            baseEngineTask.setTaskExecutionService(this);
        }
        LifecycleEventExecutor.getInstance().executeInit(task, taskSpec.getParams());

        // UIMA tasks always run in this JVM under memory control. Other tasks go to Marathon when
        // the spec asks for cluster execution.
        if (task instanceof UimaTask) {
            executeTaskWithMemoryControl(taskSpec, task);
        } else {
            if (taskSpec.isClusterExecution()) {
                MarathonTaskRunner.executeTask(taskSpec, bpTask);
            } else {
                executeTaskWithMemoryControl(taskSpec, task);
            }
        }
    }

    /**
     * Reads the task name and execution ID from the MDC, which executeTask set on this same
     * thread.
     */
    private void executeTaskWithMemoryControl(TaskSpecification taskSpec,
            com.dorsadex.vds.sdk.api.hypermodel.pipeline.Task task) {
        MemoryManagerService memoryManagerService = MemoryManagerService.getInstance();
        String taskName = MDC.get("taskName");
        String executionId = MDC.get("executionId");

        if (taskSpec.isJobExcludedFromMemoryManagement()) {
            logger.debug("Executing task without managing memory: {}", taskName);
            //TODO better to run this without MDC, not to mess up log file
            task.execute();
        } else {
            // The reserved amount is the memoryMb value of the cluster job parameters.
            int memoryNeeded = taskSpec.getClusterJobParams().getMemoryMb();
            try {
                logger.debug("Executing task with managing memory: {}", taskName);
                // Acquired before execute and released in the finally block, so the reservation is
                // returned on both success and failure. Failures are wrapped in SdkException and
                // reach the retry template.
                memoryManagerService.acquireMemory(memoryNeeded, taskName, executionId);
                task.execute();
            } catch (Exception e) {
                logger.error("Error while executing task {} (with managing memory)!", taskName);
                throw new SdkException(e);
            } finally {
                memoryManagerService.releaseMemory(memoryNeeded, taskName, executionId);
            }
        }
    }

    private String getWorkingFolder(Task bpTask) {
        return (String) processEngine.getRuntimeService().getVariable(bpTask.getExecutionId(), "workingFolder");
    }

    /**
     * Completes the task only if its process instance is still active; once
     * stopActiveProcessInstances has deleted the instance, a finishing task is left alone.
     * Completion is serialized on the shared engine object across pool threads.
     */
    private void completeBpTask(Task task) {
        ProcessInstance instance = processEngine.getRuntimeService().createProcessInstanceQuery()
                .processInstanceId(task.getProcessInstanceId())
                .active()
                .singleResult();
        if (instance != null) {
            synchronized (processEngine) {
                processEngine.getTaskService().complete(task.getId());
            }
        }
    }

    /**
     * Both parameters must be Strings holding integers. retryLimit counts all attempts including
     * the first: with the default of 3, a task is tried up to three times, 10000 ms apart, before
     * the error escapes.
     */
    private RetryTemplate getRetryTemplate(final TaskSpecification taskSpec, final Task bpTask) {
        String retryLimitParam = (String) taskSpec.getParams().getOrDefault("retryLimit",
                String.valueOf(DEFAULT_RETRY_COUNT_LIMIT));
        String retryTimeoutParam = (String) taskSpec.getParams().getOrDefault("retryTimeout",
                String.valueOf(DEFAULT_RETRY_TIMEOUT));
        final int retryLimit = Integer.parseInt(retryLimitParam);
        final int retryTimeout = Integer.parseInt(retryTimeoutParam);
        RetryTemplate rt = new RetryTemplate();
        SimpleRetryPolicy retryPolicy = new SimpleRetryPolicy();
        retryPolicy.setMaxAttempts(retryLimit);
        rt.setRetryPolicy(retryPolicy);

        FixedBackOffPolicy backOffPolicy = new FixedBackOffPolicy();
        backOffPolicy.setBackOffPeriod(retryTimeout);
        rt.setBackOffPolicy(backOffPolicy);

        // Called after each failed attempt, including the last. When the spec had a
        // "clusterJobId", it also removes that task-local variable. The spec is built only once,
        // so this check sees the same value on every failure.
        rt.registerListener(new RetryListenerSupport() {
            @Override
            public <T, E extends Throwable> void onError(RetryContext context, RetryCallback<T, E> callback, Throwable t) {
                logger.warn("Error during task execution: " + bpTask, t);
                logger.warn("Performing retry for {}, retryLimit: {}, retryCount: {}",
                        bpTask, retryLimit, context.getRetryCount() + 1);
                if (taskSpec.getParams().get("clusterJobId") != null) {
                    processEngine.getTaskService().removeVariableLocal(bpTask.getId(), "clusterJobId");
                }
            }
        });
        return rt;
    }

    // Rethrows any throwable without declaring it as checked
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original Throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write "throw rethrow(t)".
        throw (T) thrown;
    }
}
