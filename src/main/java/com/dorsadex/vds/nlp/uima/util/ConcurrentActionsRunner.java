package com.dorsadex.vds.nlp.uima.util;

import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CompletionService;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple runner that will allow you to create series of {@link PrepareableAction} instances, and determine
 * parallelization for them. Parallelization applied per series for all actions supplied in constructor. See
 * classes {@link Builder} and {@link ParalleledActions} also inner interface {@link PrepareableAction}.
 *
 */
public class ConcurrentActionsRunner {	

	private List<ParalleledActions> parallelledActions = new ArrayList<>();
	private ExecutorService executorService;
	private long maximumTimePerActionInMilliseconds;

    private static final Logger log = LoggerFactory.getLogger(ConcurrentActionsRunner.class);

    /**
     * The pool size is the sum of all series' thread counts. Each round takes at most
     * numberOfThreads actions from every series, so the pool can hold a full round; the barrier
     * needs that. The sum must be positive, or newFixedThreadPool throws.
     */
    protected ConcurrentActionsRunner(Builder builder) {
		parallelledActions.addAll(builder.parallelledActions);
		this.maximumTimePerActionInMilliseconds = builder.maximumTimePerActionInMilliseconds;
		executorService = Executors.newFixedThreadPool(parallelledActions.stream().mapToInt(ParalleledActions::getNumberOfThreads).sum());
	}
	
	private void resetExecutor(List<ParalleledActions> parallelledActions) {
		executorService = Executors.newFixedThreadPool(parallelledActions.stream().mapToInt(ParalleledActions::getNumberOfThreads).sum());
	}
	
	/**
	 * Runs rounds until every series is exhausted. Each round takes the next chunk from every
	 * series and runs those chunks together. Example: series of 5 and 2 actions with 2 threads
	 * each gives rounds of 4, 3 and 1 actions. This shuts the executor down, so a runner runs only
	 * once.
	 */
	public void runAndWait() throws InterruptedException {
		List<Iterator<List<PrepareableAction>>> iterators = new ArrayList<>();
		parallelledActions.forEach(paralleledAction -> {
			iterators.add(paralleledAction.iterator());
		});
		boolean isTerminated = false;
		while (!isTerminated) {
			List<PrepareableAction> preparableActions = new ArrayList<>();
			for (Iterator<List<PrepareableAction>> iterator : iterators) {
				if (iterator.hasNext()) {
					preparableActions.addAll(iterator.next());
				}
			}
			if (!preparableActions.isEmpty()) {
				try {
					prepareAndAct(preparableActions);
				} catch(Exception e){
					// Unwraps ExecutionException so callers see the action's own AssertionError or
					// RuntimeException.
					executorService.shutdownNow();
					rethrow(e);
				}
			} else {
				isTerminated = true;
			}
		}
		executorService.shutdown();
		executorService.awaitTermination(Integer.MAX_VALUE, TimeUnit.MILLISECONDS);
	}

    private void prepareAndAct(List<PrepareableAction> preparableActions) throws Exception {
        // Parties equal the round size, so every action in the round must finish prepare() before
        // any of them calls act().
        CyclicBarrier cyclicBarrier = new CyclicBarrier(preparableActions.size());
        CompletionService<Void> completionService = new ExecutorCompletionService<>(executorService);

        for (final PrepareableAction action : preparableActions) {
            completionService.submit(() -> {
                try {
                    action.prepare();
                    cyclicBarrier.await();
                    action.act();
                } catch (Exception e) {
                    throw new SdkException(e);
                }
            }, null);
        }

        int remaining = preparableActions.size();
        // Example: 3 actions and a 100 ms limit give a limit of 6. The 7th empty poll throws,
        // after about 700 ms with no completion.
        int skipTimeoutCounter = 0, skipTimeoutLimit = 2*preparableActions.size(); // 2 times max per all actions
        while (remaining > 0) {
            Future future = completionService.poll(maximumTimePerActionInMilliseconds, TimeUnit.MILLISECONDS);
            if (future == null) {
                skipTimeoutCounter++;
                if (skipTimeoutCounter > skipTimeoutLimit) {
                    throw new IllegalStateException(String.format("skipTimeoutCounter limit exceeded: %d/%d", skipTimeoutCounter, skipTimeoutLimit));
                }
                if (log.isWarnEnabled()) {
                    log.warn(String.format("Empty completion action future. skip: %d/%d", skipTimeoutCounter, skipTimeoutLimit));
                }
                continue;
            }
            // Rethrows an action's failure as ExecutionException, which ends the round at the
            // first failure seen.
            future.get();
            remaining--;
        }
    }

    private static void rethrow(Throwable t) {
        if ((t instanceof ExecutionException) && t.getCause() instanceof AssertionError) {
            throw (AssertionError) t.getCause();
        } else if ((t instanceof ExecutionException) && t.getCause() instanceof RuntimeException) {
            throw (RuntimeException) t.getCause();
        } else if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        } else {
            throw new SdkException(t);
        }
    }

    /**
	 * {@link PrepareableAction} implementation that allows various preparations before actual action happens.
	 * The flow of every action is: first call to {@link PrepareableAction#prepare()}  happens, then method
	 * {@link PrepareableAction#act()}. Implementers of {@link PrepareableAction#prepare()} method must store some
	 * information somewhere (for example in members of {@link PrepareableAction} implementer class).
	 *
	 */
	public static interface PrepareableAction {
		void prepare();
		void act();
	}
	
	/**
	 * The builder of {@link ConcurrentActionsRunner} instances.
	 * 
	 */
	public static class Builder {
		
		private List<ParalleledActions> parallelledActions = new ArrayList<>();
		
		/**
		 * The default leaves polls effectively unbounded.
		 */
		private long maximumTimePerActionInMilliseconds = Long.MAX_VALUE;

        /**
         * The same instance is added numberOfRepetitions times. Its repetitions in one round call
         * prepare() and act() on that one object from several threads at once.
         */
        public Builder repeatableAction(int numberOfThreads, PrepareableAction action, int numberOfRepetitions) {
            List<PrepareableAction> actions = new ArrayList<>();
            for (int index = 0; index < numberOfRepetitions; index++) {
                actions.add(action);
            }
            parallelledActions.add(new ParalleledActions(numberOfThreads, actions));
            return this;
        }

        public Builder seriesOfActions(int numberOfThreads, List<PrepareableAction> preparableActions) {
			parallelledActions.add(new ParalleledActions(numberOfThreads, preparableActions));
			return this;
		}

        /**
         * Limits how long {@link ConcurrentActionsRunner#runAndWait} waits on the completion service for an action
         * to finish, so that it cannot hang indefinitely.
         *
         * @param milliseconds maximum wait for a single poll of the completion service
         * @return Builder instance
         */
		public Builder maximumTimePerActionInMilliseconds(long milliseconds) {
			this.maximumTimePerActionInMilliseconds = milliseconds;
			return this;
		}
		
		public ConcurrentActionsRunner build() {
			return new ConcurrentActionsRunner(this);
		}
		
	}
	
	/**
	 * Class that holds series of actions to run concurrently (one series may block another series from running
	 * if maximum number of threads is reached). Instances of this class may be iterated.
	 * 
	 *
	 */
	private static class ParalleledActions {
		private int numberOfThreads;
		private List<PrepareableAction> actions = new ArrayList<>();
		public ParalleledActions(final int numberOfThreads, final List<PrepareableAction> actions) {
			this.numberOfThreads = numberOfThreads;
			this.actions.addAll(actions);
		}
		public int getNumberOfThreads() {
			return numberOfThreads;
		}
		public List<PrepareableAction> getActions() {
			return actions;
		}
		public Iterator<List<PrepareableAction>> iterator() {
			return new ParalleledActionsIterator();
		}
		
		/**
		 * Hands out consecutive chunks of at most numberOfThreads actions. The last chunk may be
		 * shorter. numberOfThreads must be at least 1, or the marker never advances.
		 */
		private class ParalleledActionsIterator implements Iterator<List<PrepareableAction>> {
			private int marker = 0;
			@Override
			public boolean hasNext() {
				return actions != null && actions.size() > marker;
			}

			@Override
			public List<PrepareableAction> next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				List<PrepareableAction> copyActions = new ArrayList<>();
				for (int index = 0; index < numberOfThreads; index++) {
					if (marker + index < actions.size()) {
						copyActions.add(actions.get(marker + index));
					}
				}
				marker += copyActions.size();
				return copyActions;
			}
		}
	}
	
}
