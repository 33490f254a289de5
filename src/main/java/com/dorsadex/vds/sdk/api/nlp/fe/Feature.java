/*
 * Holds one name and numeric value pair with value equality; the name is fixed after construction,
 * while setValue changes the value in place.
 */
package com.dorsadex.vds.sdk.api.nlp.fe;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

import java.io.Serializable;
import java.util.Objects;

/**
 * A named numeric feature produced by a {@link FeatureExtractor}.
 */
@Api
@Experimental
public class Feature implements Serializable {

    protected String name;
    protected double value;

    public Feature(String name, double value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Feature feature = (Feature) o;
        // Double.compare makes NaN equal NaN and keeps 0.0 and -0.0 apart; getClass stops a
        // subclass instance equalling a plain Feature.
        return Double.compare(feature.value, value) == 0 && Objects.equals(name, feature.name);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so after setValue the hash changes; change no feature
        // held in a hash set or map.
        return Objects.hash(name, value);
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
