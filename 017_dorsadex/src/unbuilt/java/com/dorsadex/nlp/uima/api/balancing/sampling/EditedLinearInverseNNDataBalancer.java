/*
 * Removes instances of one chosen label that sit close to instances of other labels. The chosen
 * label is the least or the most frequent in the given label stats, and the public constructor
 * makes it the most frequent. The constructor splits the data by label. balance then takes each
 * instance of every other label as an anchor and finds its three nearest instances in the full
 * data by Euclidean distance. It removes those that carry the chosen label from a copy of the data
 * and returns the copy.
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
import com.dorsadex.nlp.uima.api.balancing.resample.ResampleClassType;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This data balancer approach implements the edited nearest neighbour method.
 */
public class EditedLinearInverseNNDataBalancer {
    private static final Comparator<Multiset.Entry<String>> COUNT_COMPARATOR = Comparator.comparingInt(Multiset.Entry::getCount);

    private static final int DEFAULT_NEIGHBOURS_COUNT = 3;

    static private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Minkowski with exponent 2 is Euclidean distance between the feature vectors.
     */
    private static final Metric knnDistanceMetric = new Minkowski(2);

    private ResampleClassType resampleClassType;
    private LabeledInstancesList labeledInstances;
    private Alphabet featureAlphabet;
    private Alphabet labelAlphabet;
    private InstanceList instances;

    private ExecutorService executorService = Executors.newFixedThreadPool(1,
            new ThreadFactoryBuilder()
                    .setNameFormat("EditedNNDataBalancer-thread-%d")
                    .setDaemon(true)
                    .build());

    /**
     * Only MIN and MAX select a label, so any other type makes isSelected false for every label
     * and balance removes nothing.
     */
    private EditedLinearInverseNNDataBalancer(InstanceList instances, ResampleClassType classType) {
        resampleClassType = classType;
        this.instances = instances;
        initialize(instances);
    }

    public EditedLinearInverseNNDataBalancer(InstanceList instances) {
        this(instances, ResampleClassType.MAX);
    }

    private void initialize(InstanceList instances) {
        this.featureAlphabet = instances.getDataAlphabet();
        this.labelAlphabet = instances.getTargetAlphabet();
        this.labeledInstances = new LabeledInstancesList(instances, featureAlphabet, labelAlphabet);
    }

    /**
     * Executes balancing of internal data set. Will return filtered instances list.
     *
     * @return InstanceList filtered instance list
     */
    public InstanceList balance(Multiset<String> labelStats) {
        if (labeledInstances == null || labelAlphabet == null || featureAlphabet == null) {
            throw new IllegalArgumentException("DataBalancer not initialized. Please set an InstanceList.");
        }
        // Removals go to this copy, so the KNN searches below still run over the full, unedited
        // list.
        InstanceList targetInstances = instances.shallowClone();

        long start = System.currentTimeMillis();
        for (int labelIndex = 0; labelIndex < labeledInstances.getInstanceLists().length; labelIndex++) {
            // remove neighbours of selected class around instances of every other class
            Optional<InstanceList> maybeLabelInstances = labeledInstances.getLabelInstances(labelIndex);
            Optional<String> maybeLabel = labeledInstances.getLabel(labelIndex);
            if (maybeLabelInstances.isPresent() && maybeLabel.isPresent()) {
                InstanceList labelInstances = maybeLabelInstances.get();
                String label = maybeLabel.get();
                // Instances of the chosen label are never anchors; only other labels' instances
                // mark where the chosen label is thinned.
                if (!isSelected(label, labelStats)) {
                    Collection<Instance> nns = collectNeighbours(labelInstances, labelStats);
                    // Several anchors may collect the same neighbour, and removeAll drops it once
                    // however often it appears.
                    targetInstances.removeAll(nns);
                }
            }
        }
        long stop = System.currentTimeMillis();
        logger.info("Time to handle all knn neighbours={} ms", stop-start );

        executorService.shutdownNow();
        return targetInstances;
    }

    /**
     * Collect all neighbours for each instance in a list of instances for provided label.
     *
     * @param selectedInstances All instances with same label.
     * @param labelStats        Multiset with label stats in provided Training set.
     */
    private Collection<Instance> collectNeighbours(InstanceList selectedInstances, Multiset<String> labelStats) {
        List<Instance> nnInstances = new ArrayList<>();
        for (Instance instance : selectedInstances) {
            // With more than three instances, knn returns the three closest other instances; with
            // three or fewer it returns the whole list, anchor included.
            Instance[] knnInstances = KNN.knn(knnDistanceMetric, DEFAULT_NEIGHBOURS_COUNT, instance, instances);
            // Example: an anchor labelled b whose neighbours are labelled a, a and c, with a the
            // most frequent label, contributes its two a neighbours.
            List<Instance> knnLabelInstances = filterByClass(knnInstances, labelStats);
            nnInstances.addAll(knnLabelInstances);
        }

        return nnInstances;
    }

    private List<Instance> filterByClass(Instance[] instances, Multiset<String> labelStats) {
        List<Instance> result = new ArrayList<>();
        for (Instance instance : instances) {
            // Targets must be Label objects whose entry is a String, or the casts throw
            // ClassCastException.
            if (isSelected((String) ((Label) instance.getTarget()).getEntry(), labelStats)) {
                result.add(instance);
            }
        }
        return result;
    }

    /**
     * Recomputes the min or max over all label stats on every call; a tie still yields a single
     * label, so of two labels sharing the top count only one is chosen.
     */
    private boolean isSelected(String label, Multiset<String> labelStats) {
        if (ResampleClassType.MIN.equals(resampleClassType)) {
            return labelStats.entrySet().stream()
                    .min(COUNT_COMPARATOR)
                    .map(Multiset.Entry::getElement)
                    .filter(label::equals)
                    .isPresent();
        } else if (ResampleClassType.MAX.equals(resampleClassType)) {
            return labelStats.entrySet().stream()
                    .max(COUNT_COMPARATOR)
                    .map(Multiset.Entry::getElement)
                    .filter(label::equals)
                    .isPresent();
        }
        return false;
    }

}
