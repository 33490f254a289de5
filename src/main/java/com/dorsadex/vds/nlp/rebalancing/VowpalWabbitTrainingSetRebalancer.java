/*
 * Rebalances training-data.vw with a VowpalWabbitBalancer. builder() first makes the rebalancer
 * and then a Builder bound to it, whose setters fill its fields in place.
 */
package com.dorsadex.vds.nlp.rebalancing;

import com.dorsadex.nlp.uima.api.balancing.BaseBalancer;
import com.dorsadex.nlp.uima.api.balancing.resample.ResampleConfiguration;
import com.dorsadex.nlp.uima.python.vowpal.VowpalWabbitBalancer;

public class VowpalWabbitTrainingSetRebalancer extends BaseTrainingSetRebalancer {

    private VowpalWabbitTrainingSetRebalancer() {

    }

    public static Builder builder() {
        // The inner Builder is created through this new instance, and it cannot be reached any
        // other way since both constructors are private.
        return new VowpalWabbitTrainingSetRebalancer().new Builder();
    }


    public class Builder {
        private Builder() {
        }

        public Builder withModelDir(String modelDir) {
            VowpalWabbitTrainingSetRebalancer.this.modelDir = modelDir;
            return this;
        }

        public Builder withRebalanceConfig(String rebalanceConfig) {
            VowpalWabbitTrainingSetRebalancer.this.rebalanceConfigJson = rebalanceConfig;
            return this;
        }

        public Builder withSeed(Long seed) {
            VowpalWabbitTrainingSetRebalancer.this.seed = seed;
            return this;
        }

        /**
         * No copy is made, and settings applied after build still change the returned rebalancer.
         */
        public VowpalWabbitTrainingSetRebalancer build() {
            return VowpalWabbitTrainingSetRebalancer.this;
        }
    }

    @Override
    protected BaseBalancer createBalancer(ResampleConfiguration resampleConfig) {
        // The seed is handed over unchanged and may be null if withSeed was skipped.
        return new VowpalWabbitBalancer(resampleConfig, seed);
    }

    @Override
    protected String getTrainingFileName() {
        return "training-data.vw";
    }
}
