package com.dorsadex.nlp.uima.liblinear;

import com.dorsadex.nlp.uima.api.writer.UnifiedFeature;
import com.dorsadex.nlp.uima.api.writer.UnifiedInstance;
import com.dorsadex.nlp.uima.util.checker.BiesoScores;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Appends five BIESO tag scores as features to a unified instance and sets its outcome for
 * training.
 */
public class CheckerModelDataToLiblinearConverter {

    private static final Logger logger = LoggerFactory.getLogger(CheckerModelDataToLiblinearConverter.class);

    public CheckerModelDataToLiblinearConverter() {
    }

    /**
     * Read data in Unified Instance format
     *
     * @param unifiedInstance - instance to classification in Unified Instance format with document Score in feature list
     * @param scores          - bieso features with tag score
     * @param outcome         - instance outcome
     * @return unified instance
     */
    public Optional<UnifiedInstance> convert(UnifiedInstance unifiedInstance, BiesoScores scores, String outcome) {
        // A null instance gives an empty result without a warning, unlike missing scores or
        // outcome.
        if (unifiedInstance == null) {
            return Optional.empty();
        }

        if (scores == null) {
            logger.warn("Not found bieso scores");
            return Optional.empty();
        }
        if (outcome == null || outcome.isEmpty()) {
            logger.warn("Not found outcome value");
            return Optional.empty();
        }
        // New features are appended to the list returned by getFeatures. That list is then set
        // back on the instance.
        List<UnifiedFeature> features = unifiedInstance.getFeatures();
        List<Feature> sequenceFeatures = new ArrayList<>();
        // Tag features are named with a prefix and the field name, e.g. field "total" gives
        // "B-total". The outside score is named just "O".
        sequenceFeatures.add(new Feature("B-" + scores.getFieldName(), scores.getBegin()));
        sequenceFeatures.add(new Feature("I-" + scores.getFieldName(), scores.getInside()));
        sequenceFeatures.add(new Feature("E-" + scores.getFieldName(), scores.getEnd()));
        sequenceFeatures.add(new Feature("S-" + scores.getFieldName(), scores.getSingle()));
        sequenceFeatures.add(new Feature("O", scores.getOutside()));
        // convert to bieso scores list to unified features list
        sequenceFeatures.forEach(x -> features.add(new UnifiedFeature(x)));

        unifiedInstance.setOutcome(outcome);
        unifiedInstance.setFeatures(features);
        // A converted instance is always marked for use in training.
        unifiedInstance.setSkipOnTrain(Boolean.FALSE);
        return Optional.of(unifiedInstance);
    }


}
