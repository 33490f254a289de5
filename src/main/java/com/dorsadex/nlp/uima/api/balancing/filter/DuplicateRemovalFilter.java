/*
 * Removes repeated instances of a single outcome from an InstanceList in place. Only instances
 * whose target string equals outcomeToRemove are checked; each is wrapped so that equality
 * compares label, feature indices and feature values within 0.01. The first occurrence is kept and
 * any later equal one is removed through the iterator. Instances of other outcomes pass through
 * untouched, and the caller's own list object is returned.
 */
package com.dorsadex.nlp.uima.api.balancing.filter;

import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;
import cc.mallet.types.Label;

import com.google.common.math.DoubleMath;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.stream.IntStream;

public class DuplicateRemovalFilter implements InstanceFilter {

    /**
     * Compared against the target's toString value.
     */
    private final String outcomeToRemove;

    public DuplicateRemovalFilter(String outcomeToRemove) {
        this.outcomeToRemove = outcomeToRemove;
    }

    @Override
    public InstanceList filter(InstanceList instances) {
        final Set<InstanceEqualWrapper> existing = new HashSet<>();
        final Iterator<Instance> instanceIterator = instances.iterator();

        while (instanceIterator.hasNext()) {
            final Instance currentInstance = instanceIterator.next();
            final String outcome = currentInstance.getTarget().toString();

            if(outcome.equals(outcomeToRemove)) {
                final InstanceEqualWrapper wrappedInstance = new InstanceEqualWrapper(currentInstance);

                // The first instance seen is kept; any later instance that compares equal is
                // removed.
                if(!existing.contains(wrappedInstance)) {
                    existing.add(wrappedInstance);
                } else {
                    instanceIterator.remove();
                }
            }
        }

        return instances;
    }

    private static class InstanceEqualWrapper {

        private static final int SCALE = 2;
        /**
         * With SCALE 2 this works out to 1 / 10^2 = 0.01.
         */
        private static final double FEATURE_VALUE_TOLERANCE = 1 / Math.pow(10, SCALE);

        final private Instance instance;

        public InstanceEqualWrapper(Instance instance) {
            this.instance = instance;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof InstanceEqualWrapper)) {
                return false;
            }

            final InstanceEqualWrapper other = (InstanceEqualWrapper) obj;

            //check if labels match
            if (instance.getTarget().equals(other.instance.getTarget())) {
                // Both casts assume the data is a FeatureVector; any other type throws
                // ClassCastException.
                final FeatureVector ownData = (FeatureVector) instance.getData();
                final FeatureVector otherData = (FeatureVector) other.instance.getData();

                //need the same features to reside in the same indices
                if(Arrays.equals(ownData.getIndices(), otherData.getIndices())) {

                    //check if entries match fuzzily
                    return ownData.getValues().length == otherData.getValues().length &&
                            IntStream.range(0, ownData.getValues().length).allMatch(i -> {
                                // Two values count as equal when they differ by at most 0.01. For
                                // example, 0.504 and 0.512 differ by 0.008, so they match.
                                return DoubleMath.fuzzyEquals(ownData.getValues()[i], otherData.getValues()[i], FEATURE_VALUE_TOLERANCE);
                            });
                }
            }

            return false;
        }

        private static boolean valuesMatch(FeatureVector v1, FeatureVector v2) {
            return v1.getValues().length == v2.getValues().length &&
                    IntStream.range(0, v1.getValues().length).allMatch(i -> {
                        return DoubleMath.fuzzyEquals(v1.getValues()[i], v2.getValues()[i], FEATURE_VALUE_TOLERANCE);
                    });
        }

        @Override
        public int hashCode() {
            final FeatureVector data = (FeatureVector) instance.getData();
            // Assumes the target is a Label. Its entry's string form is part of the hash.
            final Label target = (Label) instance.getTarget();

            // Each value is truncated toward zero to two decimals, so 0.509 becomes "0.50" and
            // -0.509 becomes "-0.50".
            final String[] trimmedNumbers = Arrays.stream(data.getValues())
                    .mapToObj(floatVal ->
                            BigDecimal.valueOf(floatVal).setScale(SCALE, RoundingMode.DOWN).toString())
                    .toArray(String[]::new);

            // The hash combines the label, the index array and the truncated values, using the
            // usual multiply-by-31 chaining.
            final int featureIndexHash =
                    31 * Objects.hash(target.getEntry().toString()) + Arrays.hashCode(data.getIndices());
            return 31 * featureIndexHash + Arrays.hashCode(trimmedNumbers);
        }
    }
}
