/*
 * MLP variant of the extended HPO configuration that adds a chooser class and a training memory
 * limit to the inherited settings. Its constructor fixes the HPO type to MLP. The public way to
 * obtain one is builder(), whose defaults are SimulatedAnnealingAChooser and a limit of 4096 on
 * top of the base builder's defaults.
 */
package com.dorsadex.vds.nlp.model.configuration.hpo;

import com.dorsadex.nlp.uima.hyper.parameter.optimization.HpoType;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.mlp.chooser.IChooser;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.mlp.chooser.SimulatedAnnealingAChooser;

public class MlpExtendedHpoConfiguration extends ExtendedHpoConfiguration {

    private Class<? extends IChooser> chooser;

    private int trainModelMemoryLimit;

    protected MlpExtendedHpoConfiguration() {
        super(HpoType.MLP);
    }

    public Class<? extends IChooser> getChooser() {
        return chooser;
    }

    public int getTrainModelMemoryLimit() {
        return trainModelMemoryLimit;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends
            ExtendedHpoConfiguration.Builder<Builder, MlpExtendedHpoConfiguration> {

        static final int DEFAULT_TRAIN_MODEL_MEMORY_LIMIT = 4096;

        private Class<? extends IChooser> chooser = SimulatedAnnealingAChooser.class;

        private int trainModelMemoryLimit = DEFAULT_TRAIN_MODEL_MEMORY_LIMIT;

        /**
         * Private, so builders are obtained only through builder().
         */
        private Builder() {
            super();
        }

        public Builder chooser(Class<? extends IChooser> chooser) {
            this.chooser = chooser;
            return self();
        }

        /**
         * Sets trainModelMemoryLimit; the method name differs from the field and its getter.
         */
        public Builder trainMemoryLimit(int memoryLimit) {
            this.trainModelMemoryLimit = memoryLimit;
            return self();
        }

        @Override
        protected void initializeInstance(MlpExtendedHpoConfiguration instance) {
            // super copies the basic configuration and the common extended settings first, then
            // the MLP-only fields are added.
            super.initializeInstance(instance);
            instance.chooser = chooser;
            instance.trainModelMemoryLimit = trainModelMemoryLimit;
        }

        @Override
        protected MlpExtendedHpoConfiguration createInstance() {
            return new MlpExtendedHpoConfiguration();
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
