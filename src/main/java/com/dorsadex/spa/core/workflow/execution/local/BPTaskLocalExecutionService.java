/*
 * Registers itself for TASK_CREATED events in start. After each creating command closes,
 * processExistingTasks scans all tasks, claims each new one, builds its params and hands
 * executeTask to the pool. executeTask retries runTask, then either completeBpTask writes the
 * collected variables and completes the task, or processTaskError routes the failure, possibly to
 * fail, which deletes the active instances and calls stop. startedTasks, running and the failure
 * fields are shared between the scanning thread and the pool threads. Call stop before
 * waitForTaskCompletion.
 */
package com.dorsadex.spa.core.workflow.execution.local;

import com.dorsadex.spa.core.workflow.composer.ProcessErrorDispatcher;
import com.dorsadex.spa.core.workflow.constant.WorkflowGlobalConstant;
import com.dorsadex.spa.core.workflow.exception.WorkflowException;
import com.dorsadex.spa.core.workflow.execution.BPContext;
import com.dorsadex.spa.core.workflow.execution.ExecutionService;
import com.dorsadex.spa.core.workflow.execution.worker.BPMemoryContext;
import com.dorsadex.spa.core.workflow.task.BaseProcessTask;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.delegate.event.ActivitiEvent;
import org.activiti.engine.delegate.event.ActivitiEventListener;
import org.activiti.engine.delegate.event.ActivitiEventType;
import org.activiti.engine.form.FormProperty;
import org.activiti.engine.impl.context.Context;
import org.activiti.engine.impl.interceptor.CommandContext;
import org.activiti.engine.impl.interceptor.CommandContextCloseListener;
import org.activiti.engine.runtime.ProcessInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Runs each BPMN user task of the engine in this JVM: the task class named by the "_taskClass" form
 * property is created, initialized with the process variables and the task's form properties, and
 * executed on a thread pool. The variables a {@link BaseProcessTask} sets are written to the process
 * before the user task is completed. A task is retried up to "retryLimit" times (default 3),
 * "retryTimeout" ms apart; a task that still fails goes to the nearest error handling subprocess or,
 * without one, stops every active process instance.
 */
public class BPTaskLocalExecutionService implements ExecutionService, ActivitiEventListener, CommandContextCloseListener {
    private static final Logger logger = LoggerFactory.getLogger(BPTaskLocalExecutionService.class);

    /**
     * Form property that holds the task class name. runTask removes it before the params go to the
     * task.
     */
    public static final String PARAM_TASK_CLASS = "_taskClass";
    /**
     * Every task is claimed for this user before it runs. TaskNode assigns the same user as
     * candidate.
     */
    public static final String ASYNC_SERVICE_USER_NAME = "async-task-service";
    /**
     * Used when the params hold no retry limit: three attempts in total, with two waits between
     * them.
     */
    public static final int DEFAULT_RETRY_COUNT_LIMIT = 3;
    /**
     * Wait in milliseconds between attempts when none is set; passed to Thread.sleep.
     */
    public static final int DEFAULT_RETRY_TIMEOUT = 10000;

    /**
     * One thread fewer than the processors, but at least one. Eight processors give seven threads;
     * one or two give one.
     */
    private static final int THREAD_COUNT = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);

    private final ProcessEngine processEngine;
    private final ExecutorService taskExecutorService = Executors.newFixedThreadPool(THREAD_COUNT);
    /**
     * Ids of tasks already handed to the pool. It is only touched inside synchronized
     * processExistingTasks, so a task is never submitted twice even when several close events
     * trigger scans.
     */
    private final Set<String> startedTasks = new HashSet<>();
    /**
     * Volatile because pool threads read it in the retry loop while stop sets it from another
     * thread.
     */
    private volatile boolean running = true;
    /**
     * Set by fail and read by the runner through the getters.
     */
    private org.activiti.engine.task.Task failedTask;
    private Exception failedTaskException;

    public BPTaskLocalExecutionService(ProcessEngine processEngine) {
        this.processEngine = processEngine;
    }

    @Override
    public void start() {
        // Only TASK_CREATED events reach onEvent. Tasks that exist before start run only through
        // an explicit processExistingTasks call.
        processEngine.getRuntimeService().addEventListener(this, ActivitiEventType.TASK_CREATED);
    }

    @Override
    public void onEvent(ActivitiEvent event) {
        // The new task is visible to queries only once its command has committed.
        CommandContext context = Context.getCommandContext();
        // If several events in one command register this listener, the extra scans find the tasks
        // already in startedTasks and submit nothing.
        context.addCloseListener(this);
    }

    @Override
    public boolean isFailOnException() {
        // With false, the engine logs an exception thrown by this listener instead of failing the
        // command that created the task.
        return false;
    }

    @Override
    public void closing(CommandContext commandContext) {
    }

    @Override
    public void closed(CommandContext commandContext) {
        // Runs on whatever thread closed the command, including pool threads that complete a task,
        // which is why processExistingTasks is synchronized.
        processExistingTasks();
    }

    @Override
    public synchronized void processExistingTasks() {
        if (!running) {
            return;
        }
        // Lists every task of the engine, not only new ones. startedTasks filters out those
        // already taken.
        List<org.activiti.engine.task.Task> bpTasks = processEngine.getTaskService().createTaskQuery().list();
        for (org.activiti.engine.task.Task bpTask : bpTasks) {
            if (startedTasks.add(bpTask.getId())) {
                try {
                    // Unclaiming first lets the claim succeed even when another user already holds
                    // the task.
                    processEngine.getTaskService().unclaim(bpTask.getId());
                    processEngine.getTaskService().claim(bpTask.getId(), ASYNC_SERVICE_USER_NAME);
                    // Params are built on the scanning thread before submission, so the task sees
                    // the variables as they stood at this point.
                    Map<String, Object> params = buildParams(bpTask);
                    taskExecutorService.execute(() -> executeTask(bpTask, params));
                } catch (Exception e) {
                    // A claim or param failure goes straight to fail, without retries or the error
                    // subprocess. The id stays in startedTasks.
                    fail(bpTask, e);
                }
            }
        }
    }

    @Override
    public synchronized void stop() {
        running = false;
        // shutdownNow drops queued tasks and interrupts running ones. A retry wait then ends in
        // InterruptedException, and processTaskError skips it because running is already false.
        taskExecutorService.shutdownNow();
    }

    @Override
    public boolean waitForTaskCompletion(long timeout, TimeUnit unit) throws InterruptedException {
        // awaitTermination returns true only after the pool has been shut down, so without stop
        // this returns false once the timeout passes.
        return taskExecutorService.awaitTermination(timeout, unit);
    }

    @Override
    public org.activiti.engine.task.Task getFailedTask() {
        return failedTask;
    }

    @Override
    public Exception getFailedTaskException() {
        return failedTaskException;
    }

    /**
     * Process variables, then the task's local variables, then its form properties (which win).
     */
    private Map<String, Object> buildParams(org.activiti.engine.task.Task bpTask) {
        // Example: a process variable x=1, a local x=2 and a form property x=3 give x=3.
        Map<String, Object> params = new HashMap<>(processEngine.getRuntimeService().getVariables(bpTask.getExecutionId()));
        params.putAll(processEngine.getTaskService().getVariablesLocal(bpTask.getId()));
        for (FormProperty formProperty : processEngine.getFormService().getTaskFormData(bpTask.getId()).getFormProperties()) {
            params.put(formProperty.getId(), formProperty.getValue());
        }
        // Put last, so a variable or form property with the same name cannot override the
        // execution id.
        params.put(WorkflowGlobalConstant.PARAM_EXECUTION_ID, bpTask.getExecutionId());
        return params;
    }

    private void executeTask(org.activiti.engine.task.Task bpTask, Map<String, Object> params) {
        MDC.put("taskName", bpTask.getName());
        try {
            // Values may be Strings from the form or the Integer defaults, so both go through
            // String.valueOf. A non-numeric value throws here and fails the task before any
            // attempt.
            int retryLimit = Integer.parseInt(String.valueOf(params.getOrDefault(WorkflowGlobalConstant.PARAM_RETRY_LIMIT, DEFAULT_RETRY_COUNT_LIMIT)));
            int retryTimeout = Integer.parseInt(String.valueOf(params.getOrDefault(WorkflowGlobalConstant.PARAM_RETRY_TIMEOUT, DEFAULT_RETRY_TIMEOUT)));
            logger.info("Start task {}", bpTask.getName());
            BPContext context = null;
            // With retryLimit 3, attempts 1 and 2 fail, log and sleep, and attempt 3 rethrows. A
            // limit of 0 or 1 allows only one attempt.
            for (int attempt = 1; ; attempt++) {
                try {
                    // Each attempt builds a new task instance and a new context, so variables set
                    // by a failed attempt are discarded.
                    context = runTask(params);
                    break;
                } catch (Exception e) {
                    // Once stop has run, no further attempt is made.
                    if (attempt >= retryLimit || !running) {
                        throw e;
                    }
                    logger.warn("Error during task execution: {}, retry {} of {}", bpTask.getName(), attempt, retryLimit, e);
                    Thread.sleep(retryTimeout);
                }
            }
            // Reached only after a successful attempt, so context is not null here.
            completeBpTask(bpTask, context);
            logger.info("Finish task {}", bpTask.getName());
        } catch (Exception e) {
            // Also receives the InterruptedException from Thread.sleep when stop interrupts the
            // pool.
            processTaskError(bpTask, e);
        } catch (Error e) {
            // An Error (e.g. a failed static initializer) fails the task too, instead of leaving the workflow waiting.
            processTaskError(bpTask, new WorkflowException("Task " + bpTask.getName() + " failed", e));
        } finally {
            MDC.remove("taskName");
        }
    }

    /**
     * Any value of "_skipTask" other than "false" skips the task.
     */
    private BPContext runTask(Map<String, Object> params) throws Exception {
        // A skipped task still returns this empty context, so completeBpTask completes it without
        // setting variables.
        BPContext context = new BPMemoryContext();
        // A key present with a null value gives "null" and so also skips the task.
        if (!"false".equals(String.valueOf(params.getOrDefault(WorkflowGlobalConstant.PARAM_SKIP_TASK, "false")))) {
            return context;
        }
        Map<String, Object> taskParams = new HashMap<>(params);
        // Removed so that init does not receive the class name. A missing name makes Class.forName
        // throw, which counts as a failed attempt.
        String taskClass = (String) taskParams.remove(PARAM_TASK_CLASS);
        // The class needs an accessible no-argument constructor.
        Task task = (Task) Class.forName(taskClass).getDeclaredConstructor().newInstance();
        // The context is set before init, so both init and execute of a BaseProcessTask can reach
        // it.
        if (task instanceof BaseProcessTask) {
            ((BaseProcessTask) task).setContext(context);
        }
        if (task instanceof BaseTask) {
            ((BaseTask) task).init(taskParams);
        }
        task.execute();
        return context;
    }

    private void completeBpTask(org.activiti.engine.task.Task bpTask, BPContext context) {
        // When the instance is no longer active, for example after fail deleted it, the task is
        // neither completed nor given its variables.
        ProcessInstance instance = processEngine.getRuntimeService().createProcessInstanceQuery()
                .processInstanceId(bpTask.getProcessInstanceId()).active().singleResult();
        if (instance != null) {
            // Serializes variable writes and completion across pool threads. complete runs the
            // engine on to its next wait state inside this block.
            synchronized (processEngine) {
                // Local variables go to the task's execution first, then the global ones through
                // setVariables, before complete moves the process on.
                processEngine.getRuntimeService().setVariablesLocal(bpTask.getExecutionId(), context.getVariables(null, true));
                processEngine.getRuntimeService().setVariables(bpTask.getExecutionId(), context.getVariables(null, false));
                processEngine.getTaskService().complete(bpTask.getId());
            }
        }
    }

    private synchronized void processTaskError(org.activiti.engine.task.Task bpTask, Exception e) {
        // After stop, failures caused by the shutdown are not reported as task failures.
        if (!running) {
            logger.info("Skip error processing for '{}' as process is already stopped", bpTask.getName());
            return;
        }
        // When the dispatcher returns true, the failure is only logged and the processes keep
        // running.
        if (new ProcessErrorDispatcher(processEngine).sendErrorMessage(bpTask)) {
            logger.info("Exception in '{}' will be handled by error handling subflow", bpTask.getName(), e);
        } else {
            fail(bpTask, e);
        }
    }

    private synchronized void fail(org.activiti.engine.task.Task bpTask, Exception e) {
        logger.error("Task {} failed, stop process execution", bpTask.getName(), e);
        failedTask = bpTask;
        failedTaskException = e;
        // Deletes every active instance of the engine, not only the one the task belongs to, then
        // stops this service.
        for (ProcessInstance instance : processEngine.getRuntimeService().createProcessInstanceQuery().active().list()) {
            processEngine.getRuntimeService().deleteProcessInstance(instance.getProcessInstanceId(),
                    "Stop process execution due to failed task " + bpTask.getName());
        }
        stop();
    }
}
