/*
 * SDK dimension that carries literal values instead of components. It is only made through its
 * Builder, which picks one of four dimension types and refuses to build without at least one
 * value.
 */
package com.dorsadex.vds.nlp.model.configuration.hpo;

import com.dorsadex.vds.sdk.api.hpo.Dimension;

import java.util.ArrayList;
import java.util.List;

public class DataDimension extends Dimension {

    private List<Object> data;

    private DataDimension(Builder builder) {
        super(builder);
        // Keeps the builder's own list, not a copy.
        this.data = builder.data;
    }

    public List<Object> getData() {
        return data;
    }

    public static class Builder extends Dimension.Builder {

        private List<Object> data = new ArrayList<>();

        private Builder(Type type) {
            super(type);
        }

        public static Builder required() {
            return new Builder(Type.REQUIRED);
        }

        public static Builder selectOne() {
            return new Builder(Type.SELECT_ONE);
        }

        public static Builder optional() {
            return new Builder(Type.OPTIONAL);
        }

        public static Builder optionalOne() {
            return new Builder(Type.OPTIONAL_ONE);
        }

        public Builder objects(Object... objects) {
            for (Object object : objects) {
                // Values are appended in call order and duplicates are kept. Calling objects with
                // no arguments adds nothing.
                data.add(object);
            }
            return this;
        }

        @Override
        public DataDimension build() {
            if (data.isEmpty()) {
                throw new IllegalArgumentException("Data is required to build dimension.");
            }
            return new DataDimension(this);
        }
    }
}
