/*
 * Runs a set of feature filters on a background task that consumes a queue of FocusFeatures.
 * Callers add items with add, and the constructor has already started the consumer task. Every
 * filter sees each item in queue order. stop enqueues a marker whose focus annotation is null,
 * which ends the task, and then waits for the task to finish. getFilteredFeatures waits for the
 * same task and returns the intersection of all the filters' results, so it returns only after
 * stop has queued the marker.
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

	private static Logger logger = LoggerFactory.getLogger(FeaturesFilterExecutor.class);

	/**
	 * The threads are daemons, so a consumer that is still waiting in take does not keep the JVM
	 * alive.
	 */
	private final ExecutorService executorService = Executors.newCachedThreadPool(
			new ThreadFactoryBuilder()
					.setNameFormat("Features-featuresFilter-thread-%d")
					.setDaemon(true)
					.build());
	/**
	 * The queue is unbounded, so put blocks only when the thread is interrupted.
	 */
	private final BlockingQueue<FocusFeatures> featuresQueue = new LinkedBlockingQueue<>();
	private final Collection<? extends FeaturesFilter> featuresFilters;
	private Future<?> future;

	public FeaturesFilterExecutor(Collection<? extends FeaturesFilter> featuresFilters) {
		this.featuresFilters = featuresFilters;
		future = executorService.submit(this::filterFeatures);
	}

	public void add(FocusFeatures focusFeatures) {
		try {
			// A null focus annotation is reserved as the end marker, so callers cannot submit one.
			Preconditions.checkNotNull(focusFeatures.getFocusAnnotation(), "Focus annotation should not be null");
			featuresQueue.put(focusFeatures);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new SdkException(e);
		}
	}

	public Set<Long> getFilteredFeatures() {
		try {
			//Wait for the filtering task to finish
			future.get();
		} catch (InterruptedException | ExecutionException e) {
			Thread.currentThread().interrupt();
			throw new SdkException(e);
		}

		// With filter results {1,2,3} and {2,3,4}, the intersection is {2,3}; an empty filter
		// collection leaves the result null.
		Set<Long> result = null;
		for (FeaturesFilter featuresFilter : featuresFilters) {
			if (result == null) {
				result = new HashSet<>(featuresFilter.getFilteredFeatures());
			} else {
				result.retainAll(featuresFilter.getFilteredFeatures());
			}
		}

		return result;
	}

	public void stop() {
		logger.info("{} items are left in the queue.", featuresQueue.size());

		try {
			//Shut down threads and wait for the processing to finish
			featuresQueue.put(new FocusFeatures(null));
			future.get();

			// Runs only after the task has finished, so no queued item is dropped.
			executorService.shutdownNow();
		} catch (InterruptedException | ExecutionException e) {
			Thread.currentThread().interrupt();
			throw new SdkException(e);
		}
	}

	private void resubmitFilter() {
		future = executorService.submit(this::filterFeatures);
	}

	private void filterFeatures() {
		try {
			while (true) {
				// Blocks until an item arrives.
				final FocusFeatures focusFeatures = featuresQueue.take();

				//A null focus annotation marks the end of the queue
				if (focusFeatures.getFocusAnnotation() == null) {
					break;
				}

				featuresFilters.forEach(filter -> filter.filter(focusFeatures));
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new SdkException(e);
		}
	}

}
