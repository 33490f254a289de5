/*
 * Turns one JSON text line into a ClearTK training instance. Gson parses the line into a
 * UnifiedInstance, lines flagged skip-on-train are dropped, and the optional filter prunes the
 * feature list before the outcome and the remaining features are wrapped. Callers get an empty
 * Optional for both skipped and blank lines.
 */
package com.dorsadex.nlp.uima.api.writer;

import com.dorsadex.nlp.uima.api.UnifiedConstants;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.cleartk.ml.Instance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnifiedInstanceToInstanceConverter {

    private static Logger LOGGER = LoggerFactory.getLogger(UnifiedInstanceToInstanceConverter.class);

    /**
     * Null when the no-argument constructor is used, which keeps every feature.
     */
    private Predicate<UnifiedFeature> featureFilter;

    public UnifiedInstanceToInstanceConverter() {
    }

    public UnifiedInstanceToInstanceConverter(final Predicate<UnifiedFeature> featureFilter) {
        this.featureFilter = featureFilter;
    }

    public Optional<Instance<String>> convert(final String inputLine) {
        if (StringUtils.isNotBlank(inputLine)) {
            final UnifiedInstance unifiedInstance = UnifiedFeatureGsonFieldNamePolicy.GSON.fromJson(inputLine, UnifiedConstants.TYPE_UNIFIED_INSTANCE);
            // Boolean.TRUE.equals treats a missing (null) flag as false, so such lines are kept.
            if (Boolean.TRUE.equals(unifiedInstance.getSkipOnTrain())) {
                return Optional.empty();
            }
            final String outcome = unifiedInstance.getOutcome();
            final List<UnifiedFeature> originalFeatures = unifiedInstance.getFeatures();
            Stream<UnifiedFeature> streamForFiltering = originalFeatures.stream();
            if (featureFilter != null) {
                streamForFiltering = streamForFiltering.filter(featureFilter);
            }
            final List<UnifiedFeature> filteredFeatures = streamForFiltering.collect(Collectors.toList());
            return Optional.of(new Instance<>(outcome, filteredFeatures));
        } else {
            // Blank, empty or null lines reach here; they are logged and yield no instance.
            LOGGER.warn("Not found features : {}", inputLine);
            return Optional.empty();
        }
    }

}
