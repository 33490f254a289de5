/*
 * Balances a Vowpal Wabbit file by undersampling. It loads every line into an instance list with a
 * no-op pipe, collecting outcome counts. It then runs an IeUndersamplingFilter configured with the
 * paths, the input file and the search model cost, and writes the list out.
 */
package com.dorsadex.nlp.uima.python.vowpal;

import cc.mallet.pipe.Noop;
import cc.mallet.types.InstanceList;

import com.google.common.collect.Multiset;
import com.dorsadex.nlp.uima.sampling.IeUndersamplingFilter;
import com.dorsadex.nlp.uima.util.UndersamplingPathsConfiguration;

import java.io.IOException;

public class VowpalWabbitIeUndersamplingBalancer extends VowpalWabbitBalancer {

    private final UndersamplingPathsConfiguration pathsConfiguration;
    private final double searchModelCost;

    public VowpalWabbitIeUndersamplingBalancer(
        UndersamplingPathsConfiguration pathsConfiguration,
        double searchModelCost,
        Long randomSeed) {
        super(randomSeed);
        this.pathsConfiguration = pathsConfiguration;
        this.searchModelCost = searchModelCost;
    }

    @Override
    public void balance(String inputFile, String outputFile) throws IOException {
        final InstanceList instanceList = new InstanceList(new Noop());
        final Multiset<String> outcomesCount = loadInstances(inputFile, instanceList);
        final IeUndersamplingFilter filter = new IeUndersamplingFilter(pathsConfiguration, inputFile, searchModelCost);
        // The list given to the filter is the one written afterwards; the filter's return value is
        // not used.
        filter.filter(instanceList, outcomesCount);

        writeBalancedFile(instanceList, outputFile);
    }
}
