package com.dorsadex.nlp.uima.api.balancing.sampling;

import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;
import cc.mallet.types.NormalizedDotProductMetric;
import cc.mallet.types.SparseVector;

import com.google.common.collect.Multiset;
import com.dorsadex.nlp.uima.api.balancing.DataBalancer;
import com.dorsadex.nlp.uima.api.balancing.resample.ResampleConfiguration;
import com.dorsadex.nlp.uima.api.balancing.resample.ResampleCountFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * This class implements SMOTE oversampling as well as random undersampling. In
 * case of SMOTE oversampling KNN is used to find the k nearest
 * neighbors for a given instance in a set.
 */
public class SMOTE extends DataBalancer {

    /**
     * Upper bound on neighbours used for interpolation; it is capped at the class size.
     */
    private final int nNeighbors;
    /**
     * The two generators are seeded identically, so with a seed both produce the same sequence.
     */
    private final Random selectionRandom;
    private final Random crossoverRandom;

    public SMOTE(final int nNeighbors, final int maxClassSize, final Long seed) {
        super(maxClassSize);

        this.nNeighbors = nNeighbors;
        this.selectionRandom = newRandom(seed);
        this.crossoverRandom = newRandom(seed);
    }

    public SMOTE(final InstanceList instances, final int nNeighbors, final int maxClassSize, final Long seed) {
        super(instances, maxClassSize);

        this.nNeighbors = nNeighbors;
        this.selectionRandom = newRandom(seed);
        this.crossoverRandom = newRandom(seed);
    }

    /**
     * Called for one label's instances. It returns them oversampled, unchanged, or randomly
     * undersampled, depending on how the configured count compares with their current size.
     */
    @Override
    protected Collection<Instance> balanceHook(final InstanceList instances, final String label,
                                               final ResampleConfiguration resampleConfiguration, final Multiset<String> labelsDistribution) {
        final ResampleCountFunction resampleFunction = resampleConfiguration.getFunction(label, labelsDistribution);
        final int finalInstancesCount = resampleFunction.getExpectedInstancesCount(label, labelsDistribution);
        Collection<Instance> balancedInstances;


        // Effectively uses KNN for sampling (using only the nearest neighbors
        // of an instance)
        if (finalInstancesCount > instances.size()) {
            balancedInstances = balanceByInterpolation(instances, finalInstancesCount, nNeighbors);
        } else if (finalInstancesCount == instances.size()) {
            // A copy is returned so callers never get the input list itself.
            balancedInstances = new ArrayList<>(instances);
        } else {
            balancedInstances = sampleRandom(instances, finalInstancesCount);
        }

        return balancedInstances;
    }

    /**
     * Draws targetSize distinct instances without replacement by retrying on repeats. It is only
     * reached when targetSize is below the list size.
     */
    private Collection<Instance> sampleRandom(final InstanceList instances, final int targetSize) {
        final int size = instances.size();
        final Collection<Instance> result = new ArrayList<>(targetSize);

        for (int i = 1; i <= targetSize; ) {
            final Instance tail = instances.get(selectionRandom.nextInt(size));
            // The distinctness check uses contains, which makes each draw linear in the result
            // size.
            if (!result.contains(tail)) {
                result.add(tail);
                i++;
            }
        }

        return result;
    }

    private Collection<Instance> balanceByInterpolation(final InstanceList instances, final int targetSize,
                                                        final int nNeighbors) {
        // Keeps all originals and appends the synthetic instances after them.
        final List<Instance> result = new LinkedList<>(instances);
        final int labelSize = instances.size();
        final int localKnn = Math.min(labelSize, nNeighbors);
        // Integer division sets a per-instance count, and the remainder adds one each to the first
        // instances. For example, with 10 instances and a target of 25, the first 5 add 2 and the
        // others 1, so the result holds 25.
        final int oversampleSize = (targetSize - labelSize) / labelSize;
        int remainder = (targetSize - labelSize) % labelSize;

        for (final Instance head : instances) {
            // Neighbours are searched within the same label's instances only.
            final Instance[] knn = KNN.knn(new NormalizedDotProductMetric(), localKnn, head, instances);
            final Collection<Instance> inject = synthesize(oversampleSize + (remainder-- > 0 ? 1 : 0), head, knn);
            result.addAll(inject);
        }

        return result;
    }

    /**
     * Creates n new instances from instance. Each keeps instance's target and source and gets a fresh
     * random UUID as its name.
     */
    private Collection<Instance> synthesize(final int n, final Instance instance, final Instance[] knn) {
        final LinkedList<Instance> synthesized = new LinkedList<>();

        for (int i = 0; i < n; ++i) {
            // Picks one of the neighbours uniformly for each synthetic instance.
            final Instance neighbour = knn[crossoverRandom.nextInt(knn.length)];

            final SparseVector a = (SparseVector) instance.getData();
            final SparseVector b = (SparseVector) neighbour.getData();

            final FeatureVector diff = (FeatureVector) a.cloneMatrix();
            diff.plusEqualsSparse(b, -1);
            diff.timesEquals(-crossoverRandom.nextDouble());
            diff.plusEqualsSparse(a);

            final FeatureVector cross = crossover(diff);
            final Instance minEx = new Instance(cross, instance.getTarget(), UUID.randomUUID(), instance.getSource());

            synthesized.add(minEx);
        }

        return synthesized;
    }

    // SMOTE2 (cross over operator): randomly pick some features (genes), thus taking a subset of the feature vector
    // (reduce its length randomly)
    private FeatureVector crossover(final FeatureVector vector) {
        // The data must be a FeatureVector, since its alphabet is reused for the result.
        final int[] indices = vector.getIndices();
        final double[] values = vector.getValues();
        
        int[] newIndices = new int[indices.length];

        double[] newValues = new double[values.length];

        int featN = 0;

        for (final int index : vector.getIndices()) {
            // Each feature is kept with probability one half.
            if (crossoverRandom.nextInt(2) == 1) {
                newIndices[featN] = index;
                newValues[featN++] = vector.value(index);
            }
        }

        // Trims the arrays to the kept count. For example, if 3 of 6 features are kept, both
        // arrays become length 3.
        if (featN < indices.length) {
            newIndices = Arrays.copyOf(newIndices, featN);
            newValues = Arrays.copyOf(newValues, featN);
        }

        return new FeatureVector(vector.getAlphabet(), newIndices, newValues);
    }

    private static Random newRandom(final Long seed) {
        // A null seed falls back to an unseeded Random.
        return seed == null ? new Random() : new Random(seed);
    }
}
