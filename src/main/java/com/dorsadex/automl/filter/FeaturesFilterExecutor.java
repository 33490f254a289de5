/*
 * Feeds per-document features to a fixed collection of filters on one background consumer task, so
 * add only puts items into an unbounded queue. The consumer takes items in order and passes each
 * one to every filter. An item whose focus annotation is null ends the loop, and stop uses that to
 * finish the consumer before shutting the pool down. getFilteredFeatures waits for that task and
 * then intersects the filters' results, so it is meant to follow stop; until the stop item
 * arrives, future.get blocks.
 */
package com.dorsadex.automl.filter;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dorsadex.nlp.uima.feature.executor.FocusFeatures;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeaturesFilterExecutor {
    private static Logger logger = LoggerFactory.getLogger(FeaturesFilterExecutorManager.class);

    private final ExecutorService executorService = Executors.newCachedThreadPool(new ThreadFactoryBuilder()
            .setNameFormat("Features-featuresFilter-thread-%d")
            .setDaemon(true)
            .build());

    private final BlockingQueue<FocusFeatures> featuresQueue = new LinkedBlockingQueue<>();

    private final Collection<? extends FeaturesFilter> featuresFilters;
    private Future<?> future;

    public FeaturesFilterExecutor(Collection<? extends FeaturesFilter> featuresFilters) {
        this.featuresFilters = featuresFilters;
        future = executorService.submit(this::consumeFeatures);
    }

    public void add(FocusFeatures features) {
        try {
            // A null focus annotation is reserved as the stop signal, so it is refused here with a
            // NullPointerException.
            Preconditions.checkNotNull(features.getFocusAnnotation(), "Focus annotation should not be null");
            featuresQueue.put(features);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SdkException(e);
        }
    }

    public Set<Long> getFilteredFeatures() {
        try {
            future.get();
        } catch (InterruptedException | ExecutionException e) {
            Thread.currentThread().interrupt();
            throw new SdkException(e);
        }

        Set<Long> result = null;

        // Intersects the filters' results: {1,2,3} and {2,3,4} give {2,3}. The first result is
        // copied, so retainAll never changes a filter's own set. With no filters the method
        // returns null.
        for (FeaturesFilter filter : featuresFilters) {
            if (result == null)
                result = new HashSet<>(filter.getFilteredFeatures());
            else
                result.retainAll(filter.getFilteredFeatures());
        }
        return result;
    }

    public void stop() {
        logger.info("{} items are left in the queue.", featuresQueue.size());

        try {
            // an item without focus annotation signals the consumer to finish
            featuresQueue.put(new FocusFeatures(null));
            // The queue is first-in first-out, so this waits until every item added before stop
            // has reached the filters.
            future.get();
            executorService.shutdownNow();
        } catch (InterruptedException | ExecutionException e) {
            Thread.currentThread().interrupt();
            throw new SdkException(e);
        }
    }

    private void restartConsumer() {
        future = executorService.submit(this::consumeFeatures);
    }

    private void consumeFeatures() {
        try {
            while (true) {
                FocusFeatures features = featuresQueue.take();
                if (features.getFocusAnnotation() == null) {
                    return;
                }
                featuresFilters.forEach(filter -> filter.filter(features));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SdkException(e);
        }
    }
}
