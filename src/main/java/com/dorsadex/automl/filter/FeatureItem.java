/*
 * Value class whose compareTo, equals and hashCode all use both the name hash and the value, so
 * ordering stays consistent with equality and items can serve as keys in sorted and hashed
 * collections.
 */
package com.dorsadex.automl.filter;

import java.util.Objects;

/**
 * One feature of a focus element: the hash of its name and its value. Items order by name hash,
 * then by value.
 */
public class FeatureItem implements Comparable<FeatureItem> {

    private final long featureNameHash;
    private final double value;

    public FeatureItem(long featureNameHash, double value) {
        this.featureNameHash = featureNameHash;
        this.value = value;
    }

    public long getFeatureNameHash() {
        return featureNameHash;
    }

    public double getValue() {
        return value;
    }

    @Override
    public int compareTo(FeatureItem other) {
        int byHash = Long.compare(featureNameHash, other.featureNameHash);
        // Double.compare puts -0.0 before 0.0 and treats NaN as equal to itself and above every
        // other value, unlike the == operator.
        return byHash != 0 ? byHash : Double.compare(value, other.value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FeatureItem)) {
            return false;
        }
        FeatureItem that = (FeatureItem) o;
        // Using Double.compare keeps equals in step with compareTo: two NaN values are equal,
        // while 0.0 and -0.0 are not.
        return featureNameHash == that.featureNameHash && Double.compare(value, that.value) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(featureNameHash, value);
    }
}
