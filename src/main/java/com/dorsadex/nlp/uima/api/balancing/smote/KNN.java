package com.dorsadex.nlp.uima.api.balancing.smote;

import cc.mallet.classify.Classification;
import cc.mallet.classify.Classifier;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;
import cc.mallet.types.Label;
import cc.mallet.types.LabelAlphabet;
import cc.mallet.types.LabelVector;
import cc.mallet.types.Metric;

import java.util.HashMap;
import java.util.Map;

/**
 * K nearest neighbors classifier.
 *
 */
public class KNN extends Classifier {

	private static final long serialVersionUID = 1L;

	private int k;
	private Metric metric;
	private InstanceList instances;

	public KNN(int k, Metric metric, InstanceList instances) {
		this.k = k;
		this.metric = metric;
		this.instances = instances;
	}

	@Override
	public Classification classify(Instance instance) {
		// Each label's score is the number of neighbours carrying it.
		Instance[] neighbourhood = knn(metric, k, instance, instances);
		Map<Label, Integer> targetCounts = new HashMap<>();
		for (Instance neighbour : neighbourhood) {
			// Neighbour targets must be Label objects or this cast fails.
			Label target = (Label) neighbour.getTarget();
			int count = 1;
			if (targetCounts.containsKey(target)) {
				count = targetCounts.get(target) + 1;
			}
			targetCounts.put(target, count);
		}
		// Indices come from the query's target alphabet, so neighbour labels must belong to the
		// same alphabet.
		LabelAlphabet targetAlphabet = (LabelAlphabet) instance.getTargetAlphabet();
		double[] targetVector = new double[targetAlphabet.size()];
		for (Map.Entry<Label, Integer> entry : targetCounts.entrySet()) {
			int index = entry.getKey().getIndex();
			targetVector[index] = entry.getValue().intValue();
		}

		return new Classification(instance, this, new LabelVector(targetAlphabet, targetVector));
	}

	/**
	 * K Nearest Neighbors algorithm implementation.
	 * This is the simplest implementation as straight search through all items
	 * without using any indexing strategy
	 *
	 * @param metric        Metric used to calculate distance between points
	 * @param k             Number of nearest neighbors to find
	 * @param selectedPoint Point we want to compute k nearest neighbors for
	 * @param points        All points
	 * @return The k nearest neighbors for given point
	 */
	public static Instance[] knn(Metric metric, int k,
								 Instance selectedPoint, InstanceList points) {
		// When k covers the whole list, every point is returned unsorted, including selectedPoint
		// itself.
		if (k >= points.size()) {
			return points.toArray(new Instance[0]);
		}

		KInstanceCollection queue = new KInstanceCollection(k);
		FeatureVector instanceFV = (FeatureVector) selectedPoint.getData();

		points.stream()
				.filter(i -> !selectedPoint.equals(i))
				.forEach(i -> queue.put(metric.distance(instanceFV, (FeatureVector) i.getData()), i));

		return queue.getValues();
	}
}
