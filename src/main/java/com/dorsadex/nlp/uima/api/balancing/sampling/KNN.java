package com.dorsadex.nlp.uima.api.balancing.sampling;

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
 * Basic K-Nearest-Neighbours class. Uses {@link Metric} to calculate distances and N as number of neighbours to use
 * while classification.
 *
 * <p>
 * The majority class among all neighbours will be chosen.
 * </p>
 */
public class KNN extends Classifier {
    private static final long serialVersionUID = 1L;

    private int k;
    /**
     * Not serialized, so it is null after deserialization.
     */
    private transient Metric metric;
    private InstanceList instances;

    public KNN(int k, Metric metric, InstanceList instances) {
        this.k = k;
        this.metric = metric;
        this.instances = instances;
    }

    public Classification classify(Instance instance) {
        Instance[] neighbors = knn(metric, k, instance, this.instances);

        Map<Label, Integer> voteCounts = new HashMap<>();

        // Each neighbour casts one vote for its target label.
        for (Instance neighbor : neighbors) {
            Label label = (Label) neighbor.getTarget();
            Integer count = voteCounts.getOrDefault(label, 0);
            voteCounts.put(label, ++count);
        }

        LabelAlphabet labels = (LabelAlphabet) instance.getTargetAlphabet();
        // One slot per label index. Unvoted labels stay 0, so the vector holds raw vote counts.
        double[] counts = new double[labels.size()];

        for (Map.Entry<Label, Integer> entry : voteCounts.entrySet()) {
            int idx = entry.getKey().getIndex();
            int cnt = entry.getValue();
            counts[idx] = cnt;
        }

        return new Classification(instance, this, new LabelVector(labels, counts));
    }

    /**
     * K-Nearest Neighbours search
     *
     * @param metric Metric to use
     * @param k number of neigbours to take
     * @param inst instance to search for neighbours
     * @param list List with all instances to search in
     */
    public static Instance[] knn(Metric metric, int k, Instance inst, InstanceList list) {
        // When k is at least the list size, every instance is returned in list order, including
        // the query itself if it is in the list.
        if (k >= list.size()) {
            return list.toArray(new Instance[0]);
        }

        return knnWithCosts(metric, k, inst, list).getValues();
    }

    public static KInstanceCollection knnWithCosts(Metric metric, int k,
                                                   Instance inst, InstanceList list) {
        // Results come back in ascending distance, at most k of them, and fewer if the list holds
        // fewer other instances.
        KInstanceCollection collection = new KInstanceCollection(k);

        FeatureVector vec = (FeatureVector) inst.getData();

        list.stream()
                // Skip the instance itself
                .filter(it -> !inst.equals(it))
                // Find all instances with lowest 'distance'
                .forEach(it -> {
                    FeatureVector vecItem = (FeatureVector) it.getData();
                    double dist = metric.distance(vec, vecItem);
                    collection.put(dist, it);
                });

        return collection;
    }

}
