/*
 * Turns one JSON text line into a training Instance. The line is parsed with the shared Gson
 * instance into a UnifiedInstance. Blank lines and instances flagged skip-on-train both yield an
 * empty Optional. Otherwise the outcome is kept and the features are passed through the optional
 * predicate given at construction.
 */
package com.dorsadex.nlp.uima.api.writer;

import com.dorsadex.mlbridge.instance.Instance;
import com.dorsadex.nlp.uima.api.UnifiedConstants;

import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnifiedInstanceToInstanceConverter {
    
    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Stays null when the no-argument constructor is used, and then every feature is kept.
     */
    private Predicate<UnifiedFeature> featureFilter;

    public UnifiedInstanceToInstanceConverter() {
    }

    public UnifiedInstanceToInstanceConverter(Predicate<UnifiedFeature> featureFilter) {
        this.featureFilter = featureFilter;
    }

    public Optional<Instance<String>> convert(String line) {
        if (StringUtils.isNotBlank(line)) {
            final UnifiedInstance unifiedInstance = UnifiedFeatureGsonFieldNamePolicy.GSON.fromJson(line, UnifiedConstants.TYPE_UNIFIED_INSTANCE);
            // Boolean.TRUE.equals treats a missing (null) flag as "do not skip".
            if (Boolean.TRUE.equals(unifiedInstance.getSkipOnTrain())) {
                return Optional.empty();
            }
            String outcome = unifiedInstance.getOutcome();
            Stream<UnifiedFeature> features = unifiedInstance.getFeatures().stream();
            if (this.featureFilter != null) {
                features = features.filter(this.featureFilter);
            }
            // Collecting here consumes the stream, so the filter runs once per line, before the
            // Instance is built.
            final List<UnifiedFeature> filteredFeatures = features.collect(Collectors.toList());
            return Optional.of(new Instance<>(outcome, filteredFeatures));
        }
        // Reached only for null, empty or whitespace-only lines.
        logger.warn("Not found features : {}", line);
        return Optional.empty();
    }

}
