/*
 * Detects when HPO has only one choice and builds a result directly from the dimensions.
 * isSingleCombination is true when the tag has no entry under the split-by-tag directory, or when
 * the dimensions allow exactly one combination. createHpoResult takes the first combination as the
 * result.
 */
package com.dorsadex.vds.workflow.task.hpo.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.dorsadex.nlp.uima.api.parameter.sweeping.Dimension;
import com.dorsadex.nlp.uima.api.parameter.sweeping.ExperimentIdGenerator;
import com.dorsadex.nlp.uima.api.parameter.sweeping.ParameterCombinationUtil;
import com.dorsadex.vds.hpo.dto.HpoExperimentData;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HpoSingleCombinationUtils {
    private static final Logger logger = LoggerFactory.getLogger(HpoSingleCombinationUtils.class);

    private HpoSingleCombinationUtils() {}

    public static boolean isSingleCombination(String hpoId, ListMultimap<String, Dimension> dimensions, String splitByTagDir) {
        // A missing tag returns before the combinations are counted, so even an empty parameter
        // space returns true here.
        if (!checkIfTagPresentInTS(hpoId, splitByTagDir)) {
            logger.warn("!!! No tag '{}' present in training-set, select first configuration from HPO !!!", hpoId);
            return true;
        }
        BigDecimal totalCombinations = ParameterCombinationUtil.calculateTotalCombinations(dimensions);
        Preconditions.checkState(totalCombinations.compareTo(BigDecimal.ZERO) > 0, "There is no combinations in parameter space");
        // Any total above one returns false.
        return BigDecimal.ONE.equals(totalCombinations);
    }

    public static HpoExperimentData createHpoResult(final ListMultimap<String, Dimension> dimensions) {
        // With no combinations, the empty map is used and the id is generated from it.
        Map<String, Object> bestParameters = Iterables.getFirst(ParameterCombinationUtil.getAllParameterCombinations(dimensions), Collections.emptyMap());
        String experimentId = ExperimentIdGenerator.getExperimentId(bestParameters);
        // Only the id and the experiment parameters are set; there are no Parameters and no score.
        return new HpoExperimentData(experimentId).setExperimentParameters(bestParameters);
    }

    private static boolean checkIfTagPresentInTS(String tagName, String splitByTagDir) {
        boolean result = true;
        // A null or absent split directory counts the tag as present. Otherwise the tag is present
        // only if a file or directory named after it exists inside.
        if (splitByTagDir != null && Paths.get(splitByTagDir).toFile().exists()) {
            result = Paths.get(splitByTagDir, tagName).toFile().exists();
        }
        logger.debug("Tag present in train set: {}", result);
        return result;
    }
}
