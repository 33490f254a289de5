/*
 * Balances a dataset by loading its instances and per-class counts into a MALLET InstanceList,
 * resampling them with SMOTE under the stored configuration, and writing the result to the output
 * path. Without an explicit configuration, every class keeps its original count. A non-null seed
 * makes SMOTE's random draws repeatable, while null leaves them unseeded.
 */
package com.dorsadex.nlp.uima.api.balancing;

import cc.mallet.pipe.Noop;
import cc.mallet.types.InstanceList;

import com.google.common.collect.Multiset;
import com.dorsadex.nlp.uima.api.balancing.resample.ResampleClassType;
import com.dorsadex.nlp.uima.api.balancing.resample.ResampleConfiguration;
import com.dorsadex.nlp.uima.api.balancing.resample.ResampleFunctions;
import com.dorsadex.nlp.uima.api.balancing.sampling.SMOTE;

import java.io.IOException;

/**
 * Provides an abstract base for balancers which resample instances according to a
 * {@link ResampleConfiguration}.
 * Please check {@link ResampleFunctions} to have an up to date list of
 * currently implemented functions.
 */
public abstract class ConfiguredBaseBalancer extends BaseBalancer {
    /**
     * Shared default for the seed-only constructor; ALL applies KeepOriginalCount to every class.
     */
    private static final ResampleConfiguration DEFAULT_RESAMPLE_CONFIG = new ResampleConfiguration()
        .setResampleFunction(ResampleClassType.ALL, new ResampleFunctions.KeepOriginalCount());

    private final ResampleConfiguration resampleConfiguration;

    private final Long seed;

    public ConfiguredBaseBalancer(final ResampleConfiguration resampleConfiguration, final Long seed) {
        this.resampleConfiguration = resampleConfiguration;
        this.seed = seed;
    }

    public ConfiguredBaseBalancer(final Long seed) {
        this(DEFAULT_RESAMPLE_CONFIG, seed);
    }

    @Override
    public void balance(final String inputPath, final String outputPath) throws IOException {
        // The Noop pipe applies no transformation, so instances stay exactly as loaded.
        final InstanceList list = new InstanceList(new Noop());
        final Multiset<String> classCounts = loadInstances(inputPath, list);
        // Oversampling uses up to 5 nearest neighbours per instance, and 1 is passed on to
        // DataBalancer as maxClassSize.
        final SMOTE balancer = new SMOTE(5, 1, seed);
        // The instances must be set before balance runs.
        balancer.setInstances(list);

        writeBalancedFile(balancer.balance(resampleConfiguration, classCounts), outputPath);
    }
}
