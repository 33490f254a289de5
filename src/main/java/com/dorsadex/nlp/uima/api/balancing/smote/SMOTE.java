package com.dorsadex.nlp.uima.api.balancing.smote;

import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;
import cc.mallet.types.NormalizedDotProductMetric;
import cc.mallet.types.SparseVector;

import com.google.common.collect.Multiset;
import com.dorsadex.nlp.uima.api.balancing.DataBalancer;
import com.dorsadex.nlp.uima.api.balancing.resample.IResampleCountFunction;
import com.dorsadex.nlp.uima.api.balancing.resample.ResampleConfiguration;
import com.dorsadex.nlp.uima.util.random.RandomSeed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * SMOTE balancing technique.
 *
 */
public class SMOTE extends DataBalancer {

    /**
     * Synthetic neighbour picks and feature subsets draw from this shared static random.
     * Undersampling uses the per-instance generator.
     */
    private static final Random random = new Random(RandomSeed.get());

    private final int k;
    private final Random generator;

    public SMOTE(int k, int seed) {
        super(seed);
        this.k = k;
        this.generator = new Random(RandomSeed.get());
    }

    @Override
    protected Collection<Instance> balanceHook(
            InstanceList inputList, String labelName, ResampleConfiguration config, Multiset<String> labelCountMap) {

        // Get the resampling function for the given label
        IResampleCountFunction resampleFn = config.getFunction(labelName, labelCountMap);

        int newCount = resampleFn.getExpectedInstancesCount(labelName, labelCountMap);

        // If new instances count is bigger than current instance list size
        if(newCount > inputList.size()) {
            // Over-sample with SMOTE
            return smote(inputList, newCount, k);
        } else {
            // Under-sample with simple Random under-sampling
            return undersample(inputList, newCount);
        }

    }

    /**
     *
     * Simple undersampling technique.
     *
     * @param inputList Input instances list
     * @param count New number of instances
     * @return New instances list
     */
    public Collection<Instance> undersample(InstanceList inputList, int count) {

    	int n = inputList.size();

    	// Create result collection
        Collection<Instance> resultCollection = new ArrayList<>(count);

        for (int i = 0; i < count; i++) {
        	// Select random index
            int k = generator.nextInt(n);
            // Add instance to result collection
            Instance instance = inputList.get(k);
            // If we already have an copy of this instance, then decrement count and select another random element
            if (resultCollection.contains(instance)) {
            	// Retries on an instance already taken. count must not exceed the number of
            	// distinct instances, or this loop never ends.
            	i--;
			} else {
	            resultCollection.add(instance);
			}
        }
        return resultCollection;
    }

    /**
     * SMOTE algorithm implementation.
     *
     * @param instanceList Instance list
     * @param n            Expected size of the instance list
     * @param k            Number of nearest neighbors for SMOTE procedure
     * @return A collection of new generated instances including the original instance list
     */
    public static final Collection<Instance> smote(InstanceList instanceList, int n, int k) {

        List<Instance> instances = new LinkedList<>();

        Alphabet dataDict = instanceList.getDataAlphabet();
        Alphabet classDict = instanceList.getTargetAlphabet();

        int inputSize = instanceList.size();
        // If number of nearest neighbors is bigger then the number of instances
        // then just set it to the number of instances
        if (k > instanceList.size()) {
            // Once k reaches the list size, knn returns the whole list, so an instance can be
            // paired with itself.
            k = inputSize;
        }
        instances.addAll(instanceList);

        int newInstances = n - inputSize;
        // The remainder is spread one each over the first instances. With 10 inputs and n = 25, 15
        // are needed: the first 5 make 2 and the others 1, so the result has 25.
        int perInstance = (int) (newInstances / Math.floor(inputSize));
        int remainder = newInstances % inputSize;

        for (Instance instance : instanceList) {
            // Neighbours are ranked by normalized dot product distance.
            Instance[] nn = KNN.knn(new NormalizedDotProductMetric(), k, instance, instanceList);
            Collection<Instance> newInst = createSyntheticInstances(perInstance + (remainder-- > 0 ? 1 : 0), instance, nn);
            instances.addAll(newInst);
        }

        return instances;
    }

    private static final Collection<Instance> createSyntheticInstances(int count, Instance instance,
                                                                       Instance[] nn) {
        LinkedList<Instance> instances = new LinkedList<>();
        while (count > 0) {
            // Create pairs for each instance and its neighbour
            Instance neighbour = nn[random.nextInt(nn.length)];
            SparseVector curFV = (SparseVector) instance.getData();
            SparseVector neighborFV = (SparseVector) neighbour.getData();

            // Create a copy of current instance
            FeatureVector featureVector = (FeatureVector) curFV.cloneMatrix();
            // Add a random fraction of the neighbour values
            double gap = random.nextDouble();
            featureVector.plusEqualsSparse(neighborFV, gap);

            // Subtract the same fraction of the original instance values
            featureVector.plusEqualsSparse(curFV, -gap);
            // Extract a random subset the resulting vector
            featureVector = randomSubset(featureVector);

            // Clone instance and leave all properties of the original, just set new instance data
            Instance newInst = new Instance(featureVector,
                    instance.getTarget(),
                    UUID.randomUUID(),
                    instance.getSource());

            instances.add(newInst);
            count--;
        }
        return instances;
    }

	/**
	 * Extract a random subset of the given feature vector.
	 * During the iteration we decide randomly if we want to include a feature or not in the result vector
	 *
	 * @param featureVector Feature vector
	 * @return Feature vector random subset
	 */
	private static final FeatureVector randomSubset(FeatureVector featureVector) {
		int[] indices = featureVector.getIndices();
		double[] values = featureVector.getValues();

		int j = 0;
		int newIdx[] = new int[indices.length];
		double newval[] = new double[values.length];
		for (int i : featureVector.getIndices()) {
			// Each feature is kept with probability one half, so the result can be empty.
			int label = random.nextInt(2);
			if (label == 1) {
				newIdx[j] = i;
				newval[j++] = featureVector.value(i);
			}
		}

		// Trims the arrays to the features actually kept so the vector has no trailing zero
		// entries.
		if (j < indices.length) {
			newIdx = Arrays.copyOf(newIdx, j);
			newval = Arrays.copyOf(newval, j);
		}

		return new FeatureVector(featureVector.getAlphabet(), newIdx, newval);
	}

}
