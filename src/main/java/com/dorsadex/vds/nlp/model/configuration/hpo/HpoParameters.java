/*
 * Holds fixed named parameters, each value wrapped as a REQUIRED DataDimension with a single
 * object.
 */
package com.dorsadex.vds.nlp.model.configuration.hpo;

import java.util.HashMap;
import java.util.Map;

public class HpoParameters {

    private Map<String, DataDimension> dimensions = new HashMap<>();

    public HpoParameters(Builder builder) {
        // Takes the builder's map itself, replacing the empty map from the field initializer.
        dimensions = builder.dimensions;
    }

    public Map<String, DataDimension> getDimensions() {
        return dimensions;
    }

    public static class Builder {

        private Map<String, DataDimension> dimensions = new HashMap<>();

        public Builder parameter(String name, Object value) {
            // Reusing a name replaces the earlier value.
            dimensions.put(name, DataDimension.Builder.required().objects(value).build());
            return this;
        }

        public HpoParameters build() {
            return new HpoParameters(this);
        }
    }
}
