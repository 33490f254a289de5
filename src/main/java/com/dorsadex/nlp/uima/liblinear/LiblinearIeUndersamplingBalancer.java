/*
 * Balances a LibLinear training file by removing negative instances. The file is read into a
 * MALLET InstanceList, IeUndersamplingFilter prunes that list and the outcome counts in place, and
 * the reduced list is written out.
 */
package com.dorsadex.nlp.uima.liblinear;

import cc.mallet.pipe.Noop;
import cc.mallet.types.InstanceList;

import com.google.common.collect.Multiset;
import com.dorsadex.nlp.uima.sampling.IeUndersamplingFilter;
import com.dorsadex.nlp.uima.util.UndersamplingPathsConfiguration;

import java.io.IOException;

/**
 * LibLinear counterpart of VowpalWabbitIeUndersamplingBalancer: the training file is undersampled
 * by IeUndersamplingFilter instead of resampled.
 */
public class LiblinearIeUndersamplingBalancer extends LibLinearBalancer {

    private final UndersamplingPathsConfiguration pathsConfiguration;
    private final double searchModelCost;

    public LiblinearIeUndersamplingBalancer(UndersamplingPathsConfiguration pathsConfiguration, double searchModelCost, Long randomSeed) {
        super(null, randomSeed);
        this.pathsConfiguration = pathsConfiguration;
        this.searchModelCost = searchModelCost;
    }

    @Override
    public void balance(String inputFile, String outputFile) throws IOException {
        final InstanceList instanceList = new InstanceList(new Noop());
        final Multiset<String> outcomesCount = loadInstances(inputFile, instanceList);
        final IeUndersamplingFilter filter = new IeUndersamplingFilter(pathsConfiguration, inputFile, searchModelCost);
        // Must run before writeBalancedFile, which writes whatever the filter left in
        // instanceList; the filter uses inputFile only in its log messages.
        filter.filter(instanceList, outcomesCount);

        writeBalancedFile(instanceList, outputFile);
    }
}
