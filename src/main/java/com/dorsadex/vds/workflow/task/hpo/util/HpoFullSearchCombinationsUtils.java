/*
 * Decides whether the parameter space is small enough to train every combination, and if so builds
 * one round that covers all of them. isFullSearchCombinations compares the total number of
 * combinations with a threshold of 32. createExperiments copies the HPO configuration, sets both
 * the initial experiment count and the batch size to that total, and runs it through a new
 * MlpHpoExperimentInitializer.
 */
package com.dorsadex.vds.workflow.task.hpo.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.ListMultimap;
import com.dorsadex.nlp.uima.api.parameter.sweeping.Dimension;
import com.dorsadex.nlp.uima.api.parameter.sweeping.ParameterCombinationUtil;
import com.dorsadex.vds.hpo.dto.HpoExperimentData;
import com.dorsadex.vds.hpo.state.HpoExperimentsStateService;
import com.dorsadex.vds.nlp.model.configuration.hpo.HpoConfigurationAdapter;
import com.dorsadex.vds.workflow.task.hpo.chooser.MlpHpoExperimentInitializer;

import java.math.BigDecimal;
import java.util.Set;

/**
 * HPO trains every possible combinations using full search parameter sweeping strategy.
 */
public final class HpoFullSearchCombinationsUtils {
    private static final int FULL_SEARCH_COMBINATIONS_THRESHOLD = 32;

    private HpoFullSearchCombinationsUtils() {}

    public static boolean isFullSearchCombinations(final ListMultimap<String, Dimension> dimensions) {
        BigDecimal totalCombinations = ParameterCombinationUtil.calculateTotalCombinations(dimensions);
        // An empty parameter space fails with IllegalStateException instead of returning true.
        Preconditions.checkState(totalCombinations.compareTo(BigDecimal.ZERO) > 0, "There is no combinations in parameter space");
        // The bound is inclusive: 32 combinations counts as full search, and 33 does not.
        return totalCombinations.compareTo(BigDecimal.valueOf((long) FULL_SEARCH_COMBINATIONS_THRESHOLD)) <= 0;
    }

    public static Set<HpoExperimentData> createExperiments(HpoExperimentsStateService experimentsStateService,
                                                           HpoConfigurationAdapter hpoConfiguration,
                                                           final ListMultimap<String, Dimension> dimensions) throws Exception {
        // intValue gives the exact count only while the total fits in an int, which holds once
        // isFullSearchCombinations has returned true.
        final int batchSize = ParameterCombinationUtil.calculateTotalCombinations(dimensions).intValue();

        final HpoConfigurationAdapter hpoConfigurationCopy = copyAndOverrideHpoConfiguration(hpoConfiguration, batchSize);
        // Always takes the MLP path, whatever the configured type. At iteration 0 it asks for at
        // least the total: 12 combinations give 12 initial experiments, and a total of 2 is raised
        // to MIN_INITIAL_EXPERIMENTS.
        final MlpHpoExperimentInitializer experimentInitializer = new MlpHpoExperimentInitializer(experimentsStateService, hpoConfigurationCopy);
        return experimentInitializer.prepareExperimentsData();
    }

    private static HpoConfigurationAdapter copyAndOverrideHpoConfiguration(final HpoConfigurationAdapter hpoConfiguration,
                                                                           final int batchSize) {
        // Only the fields set below are carried over; every other field keeps the new adapter's
        // default.
        HpoConfigurationAdapter hpoConfigurationCopy = new HpoConfigurationAdapter();
        hpoConfigurationCopy.setDimensions(hpoConfiguration.getDimensions());
        hpoConfigurationCopy.setHpoType(hpoConfiguration.getHpoType());
        hpoConfigurationCopy.setMaxNumberOfIterations(hpoConfiguration.getMaxNumberOfIterations());
        hpoConfigurationCopy.setChooser(hpoConfiguration.getChooser());
        hpoConfigurationCopy.setTrainModelMemoryLimit(hpoConfiguration.getTrainModelMemoryLimit());

        hpoConfigurationCopy.setNumberOfInitialExperiments(batchSize);
        hpoConfigurationCopy.setBatchSize(batchSize);
        return hpoConfigurationCopy;
    }
}
