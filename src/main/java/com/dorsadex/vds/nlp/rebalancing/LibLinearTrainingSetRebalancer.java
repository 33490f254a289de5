/*
 * Rebalances training-data.liblinear with a LibLinearBalancer. A non-static inner Builder writes
 * its settings straight into the rebalancer instance created by builder().
 */
package com.dorsadex.vds.nlp.rebalancing;

import com.dorsadex.nlp.uima.api.balancing.BaseBalancer;
import com.dorsadex.nlp.uima.api.balancing.resample.ResampleConfiguration;
import com.dorsadex.nlp.uima.liblinear.LibLinearBalancer;

public class LibLinearTrainingSetRebalancer extends BaseTrainingSetRebalancer {

    private LibLinearTrainingSetRebalancer() {

    }

    public static Builder builder() {
        // The rebalancer exists before any setter runs; each setter mutates it directly.
        return new LibLinearTrainingSetRebalancer().new Builder();
    }


    public class Builder {
        private Builder() {
        }

        public Builder withModelDir(String modelDir) {
            LibLinearTrainingSetRebalancer.this.modelDir = modelDir;
            return this;
        }

        public Builder withRebalanceConfig(String rebalanceConfig) {
            LibLinearTrainingSetRebalancer.this.rebalanceConfigJson = rebalanceConfig;
            return this;
        }

        public Builder withSeed(Long seed) {
            LibLinearTrainingSetRebalancer.this.seed = seed;
            return this;
        }

        /**
         * Returns the very instance the setters changed, so calling build twice yields the same
         * object. Any setting never given stays null.
         */
        public LibLinearTrainingSetRebalancer build() {
            return LibLinearTrainingSetRebalancer.this;
        }
    }

    @Override
    protected BaseBalancer createBalancer(ResampleConfiguration resampleConfig) {
        // The seed is passed through as set, null when withSeed was never called.
        return new LibLinearBalancer(resampleConfig, seed);
    }

    @Override
    protected String getTrainingFileName() {
        return "training-data.liblinear";
    }
}
