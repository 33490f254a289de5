/*
 * Runs training tasks one at a time on a single background thread and lets callers poll each
 * task's state by its id. submitTrainingTask queues the task and stores its Future under the id;
 * verifyTrainingTask looks that Future up and maps it to a TrainingState. init must run before any
 * submit, and destroy clears the stored Futures and stops the thread.
 */
package com.dorsadex.vds.util;

import com.dorsadex.vds.local.service.model.TrainingState;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.lang.invoke.MethodHandles;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@RestExecutionLocalProfile
@Component
public class LocalTrainingExecutor {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private Map<String, Future> trainingIdToProcess = new ConcurrentHashMap<>();

    private ExecutorService executorService;

    @PostConstruct
    public void init() {
        // With one worker thread, tasks wait in a queue and run in submission order, so a task
        // still waiting in the queue also reports IN_PROGRESS.
        executorService = Executors.newSingleThreadExecutor();
    }

    /**
     * Submit task for training.
     *
     * @param trainingId Id of training task
     * @param runnable Task that will be executed in internal executorService
     */
    public void submitTrainingTask(String trainingId, Runnable runnable) {
        Future future = executorService.submit(runnable);
        // Submitting again with the same id replaces the earlier Future in the map, but both tasks
        // still run.
        trainingIdToProcess.put(trainingId, future);
    }

    /**
     * Verify state of training task.
     *
     * @param trainingId id of training task
     * @return training state
     */
    public TrainingState verifyTrainingTask(String trainingId) {
        Future future = trainingIdToProcess.get(trainingId);
        if (future == null) {
            throw new SdkException("Training task is absent for trainingId=" + trainingId);
        }

        if (!future.isDone()) {
            return TrainingState.IN_PROGRESS;
        }

        TrainingState trainingState;
        try {
            // The task is already done here, so get returns at once; it is called only to surface
            // a failure as ExecutionException.
            future.get();
            trainingState = TrainingState.COMPLETED;
        } catch (ExecutionException e) {
            logger.error("Training task cannot be completed for trainingId={}", trainingId, e);
            trainingState = TrainingState.ERROR;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the stack can still see it.
            Thread.currentThread().interrupt();
            logger.error("Training task is interrupted for trainingId={}", trainingId, e);
            trainingState = TrainingState.ERROR;
        }
        return trainingState;
    }

    @PreDestroy
    public void destroy() {
        trainingIdToProcess.clear();
        // shutdown
        executorService.shutdown();
        try {
            // Gives the running task up to one second to finish before interrupting it.
            if (!executorService.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
                executorService.shutdownNow();
            }
        } catch (Exception e) {
            executorService.shutdownNow();
        }
    }
}
