/*
 * Polls a task broker on one background thread and runs each task with the executor bean
 * registered for its type. launchBepComponents first maps every @WorkerExecutor bean's taskType to
 * its bean name, then builds the broker client and starts the thread. takeTasks loops: it sleeps
 * pollIntervalMs when there is no task or the broker call fails, and otherwise posts what execute
 * returns. execute turns an unknown type or a RuntimeException into a FAILED result, so every task
 * taken yields a result to post. stop interrupts the thread on shutdown.
 */
package com.dorsadex.spa.core.execution.worker.configuration;

import com.dorsadex.spa.core.execution.api.task.TaskError;
import com.dorsadex.spa.core.execution.api.task.TaskInput;
import com.dorsadex.spa.core.execution.api.task.TaskResult;
import com.dorsadex.spa.core.execution.worker.executor.annotation.WorkerExecutor;
import com.dorsadex.spa.core.execution.worker.executor.api.TaskExecutor;

import feign.Feign;
import feign.FeignException;
import feign.Retryer;
import feign.jackson.JacksonDecoder;
import feign.jackson.JacksonEncoder;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Worker side of the task broker: takes the broker's tasks one by one, hands each to the
 * {@link WorkerExecutor} bean of its task type and sends the result back.
 */
@Component
public class BepWorkerLauncher {
    private static final Logger logger = LoggerFactory.getLogger(BepWorkerLauncher.class);

    /**
     * Broker base URL; it defaults to port 18090 on localhost when the property is absent.
     */
    @Value("${bep.broker.url:http://localhost:18090}")
    private String brokerUrl;

    /**
     * Wait in milliseconds both after an empty poll and after a broker failure; 1000 by default.
     */
    @Value("${bep.broker.poll-interval-ms:1000}")
    private long pollIntervalMs;

    @Autowired
    private ApplicationContext applicationContext;

    // task type -> bean name; the beans are @Lazy, so each is created on its first task
    private final Map<String, String> executorBeans = new HashMap<>();

    /**
     * Volatile so that stop, called on a shutdown thread, sees the thread started by
     * launchBepComponents.
     */
    private volatile Thread workerThread;

    /**
     * Must be called once, before any task can be taken; calling it again registers the beans
     * again and starts a second worker thread.
     */
    public void launchBepComponents() {
        for (String beanName : applicationContext.getBeanNamesForAnnotation(WorkerExecutor.class)) {
            WorkerExecutor workerExecutor = applicationContext.findAnnotationOnBean(beanName, WorkerExecutor.class);
            // Two beans with the same taskType keep only the one found last, since put overwrites.
            executorBeans.put(workerExecutor.taskType(), beanName);
        }
        logger.info("BEP worker takes tasks {} from task broker {}", executorBeans.keySet(), brokerUrl);
        TaskBrokerClient client = Feign.builder()
                .encoder(new JacksonEncoder())
                .decoder(new JacksonDecoder())
                .retryer(Retryer.NEVER_RETRY)
                .target(TaskBrokerClient.class, brokerUrl);
        workerThread = new Thread(() -> takeTasks(client), "bep-worker");
        workerThread.start();
    }

    private void takeTasks(TaskBrokerClient client) {
        // The interrupt flag is the only exit. Resetting it in the catch blocks below makes this
        // check end the loop.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                TaskInput<Object> taskInput = client.nextTask();
                // A null task means the broker had nothing to hand out, so the worker waits before
                // asking again.
                if (taskInput == null) {
                    Thread.sleep(pollIntervalMs);
                } else {
                    // If posting fails, the FeignException is caught below and this result is not
                    // posted again.
                    client.sendResult(execute(taskInput));
                }
            } catch (InterruptedException e) {
                // Sleep clears the interrupt flag when it throws, so it is set again here to stop
                // the loop.
                Thread.currentThread().interrupt();
            } catch (FeignException e) {
                logger.warn("Task broker {} cannot be reached: {}", brokerUrl, e.getMessage());
                try {
                    // Waits so an unreachable broker is not polled in a tight loop; an interrupt
                    // during this wait also ends the loop.
                    Thread.sleep(pollIntervalMs);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private TaskResult<?> execute(TaskInput<Object> taskInput) {
        String beanName = executorBeans.get(taskInput.getTaskType());
        // An unknown type is answered with a FAILED result instead of an exception, so the task
        // still gets an answer.
        if (beanName == null) {
            logger.error("No executor for task type '{}' of task {}", taskInput.getTaskType(), taskInput.getTaskUuid());
            return TaskResult.failed(taskInput, TaskError.from(new IllegalArgumentException(
                    "No executor for task type " + taskInput.getTaskType())));
        }
        try {
            // The bean is looked up on each task; for a lazy bean the first lookup creates it, so
            // a failing constructor shows up here as a failed task.
            TaskExecutor<Object, Object> executor = applicationContext.getBean(beanName, TaskExecutor.class);
            return executor.execute(taskInput);
        } catch (RuntimeException e) {
            logger.error("Task {} of type '{}' failed", taskInput.getTaskUuid(), taskInput.getTaskType(), e);
            return TaskResult.failed(taskInput, TaskError.from(e));
        }
    }

    /**
     * Does nothing when launchBepComponents never ran; otherwise the interrupt ends a pending
     * sleep at once, or the loop at its next check.
     */
    @PreDestroy
    public void stop() {
        if (workerThread != null) {
            workerThread.interrupt();
        }
    }
}
