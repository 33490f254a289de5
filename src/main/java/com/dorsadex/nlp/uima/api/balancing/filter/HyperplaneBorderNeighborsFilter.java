/*
 * Keeps only instances that lie close to a linear model's boundary. For each instance, every
 * observed feature index is looked up in featureNodeToWeights, which holds one weight per label.
 * These weights are arranged into a label-by-feature matrix, and the score is the smallest
 * absolute dot product of the instance's values with any label's row. Instances scoring at most
 * 1.5 × searchModelCost are copied into a new list, and the input list is left unchanged.
 */
package com.dorsadex.nlp.uima.api.balancing.filter;

import cc.mallet.pipe.Noop;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class HyperplaneBorderNeighborsFilter implements InstanceFilter {

    private static final double ALLOWED_DISTANCE_FROM_HYPERPLANE = 1.5;
    /**
     * Every list is read as having one entry per label. The first entry's size sets the label
     * count.
     */
    private final Map<Integer, List<Double>> featureNodeToWeights;
    private final double searchModelCost;

    public HyperplaneBorderNeighborsFilter(Map<Integer, List<Double>> featureNodeToWeights, double searchModelCost) {
        this.featureNodeToWeights = featureNodeToWeights;
        this.searchModelCost = searchModelCost;
    }

    @Override
    public InstanceList filter(InstanceList instances) {
        final Iterator<Instance> instanceIterator = instances.iterator();
        final InstanceList filteredList = new InstanceList(new Noop());
        // For example, a cost of 2.0 allows a distance of up to 3.0.
        final double allowedDistance = ALLOWED_DISTANCE_FROM_HYPERPLANE * searchModelCost;

        while (instanceIterator.hasNext()) {
            final Instance currInstance = instanceIterator.next();
            final FeatureVector vector = (FeatureVector) currInstance.getData();

            // An observed index with no entry in the map gives a null value, which
            // Collectors.toMap rejects with a NullPointerException.
            final Map<Integer, List<Double>> relevantFeatureWeights = Arrays.stream(vector.getIndices()).boxed()
                    .collect(Collectors.toMap(Function.identity(), featureNodeToWeights::get));

            final double[][] weightMatrix = toWeightMatrix(vector, relevantFeatureWeights);

            // Worked example: values [1, 2] with rows [0.5, -0.5] and [1, 1] give |−0.5| = 0.5 and
            // 3, so the distance is 0.5.
            final double distance = minDistance(vector, weightMatrix);
            if(distance <= allowedDistance) {
                filteredList.add(currInstance);
            }
        }

        return filteredList;
    }

    private double minDistance(FeatureVector observation, double[][] weightMatrix) {
        final double[] observedValues = observation.getValues();
        double minDistance = Double.MAX_VALUE;
        //compute the dot product with each row
        for(double[] weightVector : weightMatrix) {
            final double distance = Math.abs(dot(observedValues, weightVector));
            if(distance < minDistance) {
                minDistance = distance;
            }
        }
        // This stays at MAX_VALUE only when the matrix has no rows. The assert checks that only
        // when assertions are enabled.
        assert minDistance != Double.MAX_VALUE;
        return minDistance;
    }

    private static double dot(double[] vec1, double[] vec2) {
        assert vec1.length == vec2.length;
        double sum = 0.0;
        for (int i = 0; i < vec1.length; i++) {
            sum += (vec1[i] * vec2[i]);
        }
        return sum;
    }

    private double[][] toWeightMatrix(FeatureVector vector, Map<Integer, List<Double>> relevantFeatureWeights) {
        final int[] observedFeatures = vector.getIndices();
        // Taken from the first map entry's list size. An empty map gives 0 labels and therefore an
        // empty matrix.
        final int numLabels = relevantFeatureWeights.entrySet().stream().limit(1)
                .findFirst().map(entry -> entry.getValue().size()).orElse(0);

        //first array is number of labels, second array is number of observed features
        final double[][] weightMatrix = new double[numLabels][observedFeatures.length];

        for (int currLabel = 0; currLabel < numLabels; currLabel++) {
            int currentFeature = 0;

            // Columns follow the vector's index order, so each column lines up with the same
            // position in getValues.
            for(int indice : observedFeatures) {
                weightMatrix[currLabel][currentFeature] = relevantFeatureWeights.get(indice).get(currLabel);
                currentFeature++;
            }
        }

        return weightMatrix;
    }

    private static int featureCount(Map<Integer, List<Double>> featureToWeightVector) {
        return featureToWeightVector.entrySet().stream().limit(1).findFirst()
                .map(entry -> entry.getValue().size()).orElse(0);
    }
}
