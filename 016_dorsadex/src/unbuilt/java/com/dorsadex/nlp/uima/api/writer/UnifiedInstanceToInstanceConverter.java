/*
 * Turns one JSON line written by the unified writers back into a ClearTK Instance, using the
 * shared GSON. Lines whose skipOnTrain is true yield an empty Optional. An optional feature
 * filter, fixed at construction, drops the features it rejects, and without a filter every feature
 * is kept. A null or blank line is logged as a warning and also yields empty rather than an
 * exception.
 */
package com.dorsadex.nlp.uima.api.writer;

import com.dorsadex.nlp.uima.api.UnifiedConstants;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.cleartk.ml.Feature;
import org.cleartk.ml.Instance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnifiedInstanceToInstanceConverter {

    private static Logger logger = LoggerFactory.getLogger(UnifiedInstanceToInstanceConverter.class);

    private Predicate<UnifiedFeature> featureFilter;

    public UnifiedInstanceToInstanceConverter() {
    }

    public UnifiedInstanceToInstanceConverter(Predicate<UnifiedFeature> featureFilter) {
        this.featureFilter = featureFilter;
    }

    public Optional<Instance<String>> convert(String featureStr) {
        if (StringUtils.isNotBlank(featureStr)) {
            UnifiedInstance unifiedInstance = UnifiedFeatureGsonFieldNamePolicy.GSON.fromJson(featureStr, UnifiedConstants.TYPE_UNIFIED_INSTANCE);
            // Boolean.TRUE.equals treats a missing (null) flag the same as false, so such lines
            // are kept.
            if (Boolean.TRUE.equals(unifiedInstance.getSkipOnTrain())) {
                return Optional.empty();
            }

            String outcome = unifiedInstance.getOutcome();
            List<UnifiedFeature> unifiedFeatures = unifiedInstance.getFeatures();

            Stream<UnifiedFeature> stream = unifiedFeatures.stream();
            if (featureFilter != null) {
                stream = stream.filter(featureFilter);
            }
            List<Feature> features = stream.collect(Collectors.toList());

            return Optional.of(new Instance<>(outcome, features));
        }
        logger.warn("Not found features : {}", featureStr);
        return Optional.empty();
    }
}
