/*
 * Undersamples the most frequent label. Each instance of every other label looks up its nearest
 * neighbours among all instances, and the neighbours that carry the majority label are removed
 * from a shallow copy of the input. Each label is handled as its own task on a fixed pool of
 * daemon threads, and removals go into the shared copy under a lock. `balance` shuts the pool down
 * when it finishes, so one balancer can run `balance` only once.
 */
package com.dorsadex.nlp.uima.api.balancing.sampling;

import cc.mallet.types.Alphabet;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;
import cc.mallet.types.Label;
import cc.mallet.types.Metric;
import cc.mallet.types.Minkowski;

import com.google.common.collect.Multiset;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditedLinearInverseNNDataBalancer {

    /**
     * Orders label entries by their count, and `findMostFrequentLabel` takes the maximum with it.
     */
    private static final Comparator<Multiset.Entry<String>> COUNT_COMPARATOR = Comparator.comparingInt(Multiset.Entry::getCount);

    private static final int DEFAULT_NEIGHBOURS_COUNT = 3;

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Minkowski distance with p = 2 is Euclidean distance.
     */
    private final static Metric knnDistanceMetric = new Minkowski(2.0);

    /**
     * Kept unchanged, because it is both the space every neighbour search runs over and the source
     * of the balanced copy.
     */
    private final InstanceList instances;

    private Alphabet featureAlphabet;

    private Alphabet labelAlphabet;

    private LabeledInstancesList labeledInstances;

    private final ExecutorService executorService;

    public EditedLinearInverseNNDataBalancer(InstanceList instances, int loadFactorMultiplier) {
        this.instances = instances;
        initFromInstances(instances);
        // With 8 processors and a multiplier of 2 the pool has (8 - 1) / 2 = 3 threads. With 1
        // processor the division gives 0, and `max` lifts that to 1. A multiplier of 0 throws
        // `ArithmeticException`.
        final int fjPoolSize = Math.max(1, (Runtime.getRuntime().availableProcessors() - 1) / loadFactorMultiplier);
        executorService = Executors.newFixedThreadPool(
                fjPoolSize,
                new ThreadFactoryBuilder().setNameFormat("EditedNNDataBalancer-thread-%d").setDaemon(true).build()
        );
    }

    private void initFromInstances(InstanceList instances) {
        featureAlphabet = instances.getDataAlphabet();
        labelAlphabet = instances.getTargetAlphabet();
        labeledInstances = new LabeledInstancesList(instances, featureAlphabet, labelAlphabet);
    }

    public InstanceList balance(Multiset<String> labelsCount) {
        if (labeledInstances == null || labelAlphabet == null || featureAlphabet == null) {
            throw new IllegalArgumentException("DataBalancer not initialized. Please set an InstanceList.");
        }
        // An empty multiset throws `SdkException`. On equal counts, `Stream.max` keeps the entry
        // met first in the multiset's iteration order.
        final String mostFrequentLabel = findMostFrequentLabel(labelsCount);
        // Removals go only into this copy, so `instances` stays whole as the search space for
        // every task.
        InstanceList balanced = instances.shallowClone();
        long t1 = System.currentTimeMillis();
        List<Callable<Void>> knnTasks = new ArrayList<>(labeledInstances.getInstanceLists().length);
        // One task per label index. A task does nothing when its index has no list or no label, or
        // when its label is the majority label.
        for (int idx = 0; idx < labeledInstances.getInstanceLists().length; idx++) {
            final int i = idx;
            final Runnable instanceHandler = () -> {
                final Optional<InstanceList> labelInstancesOpt = labeledInstances.getLabelInstances(i);
                final Optional<String> labelOpt = labeledInstances.getLabel(i);
                if (labelInstancesOpt.isPresent() && labelOpt.isPresent()) {
                    InstanceList labelInstances = labelInstancesOpt.get();
                    String label = labelOpt.get();
                    if (!mostFrequentLabel.equals(label)) {
                        // The same majority instance can be collected more than once when it is
                        // near several instances, and `removeAll` tolerates such repeats.
                        Collection<Instance> nearestNeighbours = collectNeighboursWithLabel(labelInstances, mostFrequentLabel);
                        // tasks run in parallel and share the result list
                        synchronized (balanced) {
                            balanced.removeAll(nearestNeighbours);
                        }
                    }
                }
            };
            knnTasks.add(EditedLinearInverseNNDataBalancer.toCallable(instanceHandler));
        }
        try {
            // `invokeAll` blocks until every task has finished. On interruption, the thread's
            // interrupt flag is restored before an `SdkException` is thrown.
            executorService.invokeAll(knnTasks);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SdkException("Finding knn neighbours is failed");
        }
        long t2 = System.currentTimeMillis();
        logger.info("Time to handle all knn neighbours={} ms", t2 - t1);
        // After this call the pool accepts no more tasks, so a second `balance` call cannot submit
        // work.
        executorService.shutdownNow();
        return balanced;
    }




    private static String findMostFrequentLabel(Multiset<String> labelsCount) {
        return labelsCount.entrySet().stream()
                .max(COUNT_COMPARATOR)
                .map(Multiset.Entry::getElement)
                .orElseThrow(() -> new SdkException("Label with max frequency was not found"));
    }

    private Collection<Instance> collectNeighboursWithLabel(InstanceList labelInstances, String mostFrequentLabel) {
        List<Instance> instances = new ArrayList<>();
        for (Instance labelInstance : labelInstances) {
            // Neighbours are searched in the whole list, so they can carry any label, which is why
            // they are filtered next.
            Instance[] neighbours = KNN.knn(knnDistanceMetric, DEFAULT_NEIGHBOURS_COUNT, labelInstance, this.instances);
            instances.addAll(filterByLabel(neighbours, mostFrequentLabel));
        }
        return instances;
    }

    private static List<Instance> filterByLabel(Instance[] neighbours, String mostFrequentLabel) {
        final List<Instance> instances = new ArrayList<>();
        for (Instance instance : neighbours) {
            // Each target must be a `Label` whose entry is a String, or the cast throws
            // `ClassCastException`.
            String label = (String) ((Label) instance.getTarget()).getEntry();
            if (mostFrequentLabel.equals(label)) {
                instances.add(instance);
            }
        }
        return instances;
    }

    /**
     * `invokeAll` takes Callables, so each Runnable is wrapped to return null.
     */
    private static Callable<Void> toCallable(Runnable runnable) {
        return () -> {
            runnable.run();
            return null;
        };
    }
}
