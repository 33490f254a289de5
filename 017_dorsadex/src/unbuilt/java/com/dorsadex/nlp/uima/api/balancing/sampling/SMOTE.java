/*
 * Balances one label's instances toward a target count chosen by a ResampleConfiguration, either
 * keeping them as they are, drawing a random subset without repeats, or keeping all and adding
 * synthetic ones. Each synthetic instance lies on the line from an original toward one of its
 * nearest same-label neighbours, found by normalized dot-product distance. It then keeps a random
 * half of its features on average. Label and source come from the original, with a fresh UUID as
 * name.
 */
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
import com.dorsadex.nlp.uima.util.random.RandomSeed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * Synthetic Minority Over-sampling Technique. Oversampling algorithm based on
 * KNN smart sampling.
 */
public class SMOTE extends DataBalancer {
    /**
     * Shared by all SMOTE objects for neighbour choice, interpolation and feature dropping, while
     * r serves only the random subsets.
     */
    private static final Random random = new Random(RandomSeed.get());

    private final int nNeighbors;
    private final Random r;

    public SMOTE(int nNeighbors, int limit) {
        super(limit);
        this.nNeighbors = nNeighbors;
        r = new Random(RandomSeed.get());
    }

    public SMOTE(InstanceList instances, int nNeighbors, int limit) {
        super(instances, limit);
        this.nNeighbors = nNeighbors;
        r = new Random(RandomSeed.get());
    }

    @Override
    protected Collection<Instance> balanceHook(InstanceList selectedInstances, String label,
                                               ResampleConfiguration config, Multiset<String> labelStats) {

        // Example: stats {a:10, b:4} with a ToMaxCount function give both labels a target of 10,
        // so b is over-sampled by 6 and a is copied.
        ResampleCountFunction countFunction = config.getFunction(label, labelStats);
        int countAllTarget = countFunction.getExpectedInstancesCount(label, labelStats);
        // The existing count is the size of the list passed in, not the count in labelStats.
        int countAllExisting = selectedInstances.size();

        if (countAllTarget > countAllExisting) {
            return overSample(selectedInstances, countAllTarget, nNeighbors);
        } else if (countAllTarget == countAllExisting) {
            return new ArrayList<>(selectedInstances);
        } else {
            return randomSample(selectedInstances, countAllTarget);
        }
    }

    /**
     * Draws with replacement and retries on a repeat, found by a linear contains scan, until
     * required distinct items are in. It is called only with required below size, so it ends, and
     * a negative target yields an empty collection.
     */
    private Collection<Instance> randomSample(InstanceList list, int required) {
        int size = list.size();
        Collection<Instance> out = new ArrayList<>(required);
        int index = 1;
        while (index <= required) {
            Instance item = list.get(r.nextInt(size));

            if (!out.contains(item)) {
                out.add(item);
                ++index;
            }
        }
        return out;
    }

    private Collection<Instance> overSample(InstanceList list, int target, int nNeighbors) {
        List<Instance> samplesList = new LinkedList<>(list);

        int sampleSize = list.size();
        // When nNeighbors is at least the list size, knn returns the whole list, the instance
        // itself included, so a sample may interpolate toward its own base. Example: 3 instances
        // with nNeighbors 5 give trueN 3.
        int trueN = Math.min(sampleSize, nNeighbors);

        int additionalSamples = target - sampleSize;
        // Integer division, with the remainder spread one each over the first instances: 4 instances
        // with target 10 add 2, 2, 1, 1, giving 10. An empty list with a positive target throws
        // ArithmeticException.
        int perInstanceSamples = additionalSamples / sampleSize;
        int remainder = additionalSamples % sampleSize;

        for (Instance current : list) {
            Instance[] neighbours = KNN.knn(new NormalizedDotProductMetric(), trueN, current, list);
            int count = perInstanceSamples + (remainder-- > 0 ? 1 : 0);
            Collection<Instance> synthetic = synthesize(count, current, neighbours);
            samplesList.addAll(synthetic);
        }

        return samplesList;
    }

    private Collection<Instance> synthesize(int nSamples, Instance base, Instance[] neighbors) {
        LinkedList<Instance> instances = new LinkedList<>();
        for (; nSamples > 0; --nSamples) {
            Instance nearby = neighbors[random.nextInt(neighbors.length)];

            SparseVector baseData = (SparseVector) base.getData();
            SparseVector nearbyData = (SparseVector) nearby.getData();

            // Holds base minus neighbour. The next step adds it times minus u, with u drawn in [0,
            // 1), giving base + u(neighbour − base). Example: base 2.0, neighbour 4.0 and u 0.25
            // give 2.5.
            FeatureVector subtractedVector = (FeatureVector) baseData.cloneMatrix();
            subtractedVector.plusEqualsSparse(nearbyData, -1);

            FeatureVector addedVector = (FeatureVector) baseData.cloneMatrix();
            addedVector.plusEqualsSparse(subtractedVector, -random.nextDouble());

            FeatureVector synthesizedData = subsample(addedVector);
            Instance syn = new Instance(synthesizedData, base.getTarget(), UUID.randomUUID(), base.getSource());

            instances.add(syn);
        }

        return instances;
    }

    private static FeatureVector subsample(FeatureVector addedVector) {
        int[] indices = addedVector.getIndices();
        double[] values = addedVector.getValues();
        int[] subsampledIndices = new int[indices.length];
        double[] subsampledValues = new double[values.length];

        int subsampledIndex = 0;
        // Each stored index is kept with probability one half, so the result may have no features
        // at all.
        for (int i : addedVector.getIndices()) {
            if (random.nextInt(2) == 1) {

                subsampledIndices[subsampledIndex] = i;

                subsampledValues[subsampledIndex] = addedVector.value(i);

                subsampledIndex += 1;
            }
        }

        // Trims both arrays to the number kept, so keeping 3 of 6 indices gives arrays of length
        // 3.
        if (subsampledIndex < indices.length) {
            subsampledIndices = Arrays.copyOf(subsampledIndices, subsampledIndex);
            subsampledValues = Arrays.copyOf(subsampledValues, subsampledIndex);
        }

        return new FeatureVector(addedVector.getAlphabet(), subsampledIndices, subsampledValues);
    }

}
