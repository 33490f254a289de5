/*
 * Feeds features to several filters on one background daemon thread and intersects their results.
 * The consumer started in the constructor takes queued elements in insertion order and passes each
 * one to every filter. stop enqueues a marker, waits until the consumer reaches it and shuts the
 * pool down. getFilteredFeatures waits on the same consumer future, so it only returns after stop.
 */
package com.dorsadex.automl.filter;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dorsadex.nlp.uima.feature.executor.AutoMLFocusFeatures;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.lang.invoke.MethodHandles;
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

public class AutoMLFeaturesFilterExecutor {

    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final ExecutorService executorService = Executors.newCachedThreadPool(
            new ThreadFactoryBuilder()
                    .setNameFormat("Features-featuresFilter-thread-%d")
                    .setDaemon(true)
                    .build()
    );
    /**
     * Holds AutoMLFocusFeatures and collections of FeatureItems, in the order they were added.
     */
    private final BlockingQueue<Object> featuresQueue = new LinkedBlockingQueue<>();
    /**
     * Compared by identity, so no queued features object can be taken for it.
     */
    private static final Object STOP_MARKER = new Object();
    private final Collection<? extends AutoMLFeaturesFilter> featuresFilters;
    private Future<?> future;

    public AutoMLFeaturesFilterExecutor(Collection<? extends AutoMLFeaturesFilter> featuresFilters) {
        this.featuresFilters = featuresFilters;
        // The consumer runs until it takes STOP_MARKER, so this future completes only after stop.
        future = executorService.submit(this::consumeFeatures);
    }

    public void add(AutoMLFocusFeatures focusFeatures) {
        try {
            // A focus features object without its element is rejected here.
            Preconditions.checkNotNull(focusFeatures.getFocusElement(), "Focus element should not be null");
            featuresQueue.put(focusFeatures);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SdkException(e);
        }
    }

    /**
     * Queues the features of one element (or of one document) given as name hashes and values.
     */
    public void add(Collection<FeatureItem> features) {
        try {
            featuresQueue.put(features);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SdkException(e);
        }
    }

    /**
     * Ends the input, waits until every queued element is filtered and returns the filtered
     * features.
     */
    public Set<Long> stopAndGetFilteredFeatures() {
        stop();
        return getFilteredFeatures();
    }

    /**
     * Returns intersection of feature names hash for some given features filters.
     *
     * @return the filtered features hashes
     */
    public Set<Long> getFilteredFeatures() {
        try {
            // Blocks until the consumer has ended; future.get also makes the filters' updates from
            // the consumer thread visible to this thread.
            future.get();
        } catch (InterruptedException | ExecutionException e) {
            Thread.currentThread().interrupt();
            throw new SdkException(e);
        }
        // Starts as null so the first filter's set is copied and later sets narrow it with
        // retainAll; {1,2,3} and {2,3,4} give {2,3}. With no filters the result stays null.
        Set<Long> filteredFeatures = null;
        for (AutoMLFeaturesFilter featureFilter : featuresFilters) {
            if (filteredFeatures == null) {
                filteredFeatures = new HashSet<>(featureFilter.getFilteredFeatures());
            } else {
                filteredFeatures.retainAll(featureFilter.getFilteredFeatures());
            }
        }
        return filteredFeatures;
    }

    public void stop() {
        logger.info("{} items are left in the queue.", featuresQueue.size());
        try {
            featuresQueue.put(STOP_MARKER);
            // Waits for every element queued before the marker. An exception thrown by a filter
            // ends the consumer early and surfaces here as an ExecutionException wrapped in
            // SdkException.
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

    @SuppressWarnings("unchecked")
    private void consumeFeatures() {
        try {
            while (true) {
                Object element = featuresQueue.take();
                if (element == STOP_MARKER) {
                    break;
                }
                if (element instanceof AutoMLFocusFeatures) {
                    // An element reaches all filters, in collection order, before the next element
                    // is taken.
                    featuresFilters.forEach(featureFilter -> featureFilter.filter((AutoMLFocusFeatures) element));
                } else {
                    // Any element that is not an AutoMLFocusFeatures is treated as the FeatureItem
                    // collection passed to add(Collection).
                    featuresFilters.forEach(featureFilter -> featureFilter.filter((Collection<FeatureItem>) element));
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SdkException(e);
        }
    }
}
