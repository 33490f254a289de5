/*
 * Runs a SMOTE balancing pass driven by the resample configuration given to its constructor, or by
 * a default that applies KeepOriginalCount to every class type when none is given. It loads
 * instances from the input file with the inherited loader, balances them, and writes the result
 * with the inherited writer.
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
 * Default base class for {@link BaseBalancer} implementations. Property {@link ResampleConfiguration}
 * can be specified in its constructor.
 */
public abstract class ConfiguredBaseBalancer extends BaseBalancer {

    /**
     * Shared by every instance built with the no-argument constructor.
     */
    private static final ResampleConfiguration DEFAULT_RESAMPLE_CONFIG = new ResampleConfiguration()
            .setResampleFunction(ResampleClassType.ALL, new ResampleFunctions.KeepOriginalCount());

    private final ResampleConfiguration resampleConfiguration;

    public ConfiguredBaseBalancer(ResampleConfiguration resampleConfiguration) {
        this.resampleConfiguration = resampleConfiguration;
    }

    public ConfiguredBaseBalancer() {
        this(DEFAULT_RESAMPLE_CONFIG);
    }

    @Override
    public void balance(String inputFile, String outputFile) throws IOException {
        final InstanceList instanceList = new InstanceList(new Noop());
        // The returned multiset is the bag of words that the subclass's convertStringToInstance
        // filled while parsing each line, and it is passed on to the balancer.
        final Multiset<String> bagOfWords = loadInstances(inputFile, instanceList);

        final SMOTE balancer = new SMOTE(5, 1);
        balancer.setInstances(instanceList);

        final InstanceList balanced = balancer.balance(resampleConfiguration, bagOfWords);
        writeBalancedFile(balanced, outputFile);
    }
}
