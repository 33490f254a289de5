/*
 * Parses one JSON line with the shared Gson into a unified instance and turns it into an
 * `Instance` that holds the outcome and the features. Blank lines and lines whose skip-on-train
 * flag is true give an empty Optional, and only blank lines are logged as a warning. When a filter
 * was supplied, only the features it accepts are kept.
 */
package com.dorsadex.nlp.uima.api.writer;

import com.dorsadex.mlbridge.instance.Instance;
import com.dorsadex.nlp.uima.api.UnifiedConstants;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;

import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnifiedInstanceToInstanceConverter implements UnifiedInstanceConverter<Instance<String>> {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Stays null when the no-argument constructor is used, and then every parsed feature is kept.
     */
    private Predicate<UnifiedFeature> featureFilter;

    public UnifiedInstanceToInstanceConverter() {
    }

    public UnifiedInstanceToInstanceConverter(Predicate<UnifiedFeature> featureFilter) {
        this.featureFilter = featureFilter;
    }

    @Override
    public Optional<Instance<String>> convert(String instance, String documentId) {
        if (StringUtils.isNotBlank(instance)) {

            UnifiedInstance unifiedInstance = UnifiedFeatureGsonFieldNamePolicy.GSON
                    .fromJson(instance, UnifiedConstants.TYPE_UNIFIED_INSTANCE);

            // `Boolean.TRUE.equals` treats a missing (null) flag as false, so such lines are still
            // converted.
            if (Boolean.TRUE.equals(unifiedInstance.getSkipOnTrain())) {
                return Optional.empty();
            }

            String outcome = unifiedInstance.getOutcome();
            List<UnifiedFeature> unifiedFeatures = unifiedInstance.getFeatures();
            Stream<UnifiedFeature> stream = unifiedFeatures.stream();
            if (featureFilter != null) {
                stream = stream.filter(featureFilter);
            }
            // Collecting into `List<Feature>` compiles only because `UnifiedFeature` is a
            // `Feature`, so the features are passed on unchanged.
            List<Feature> features = stream.collect(Collectors.toList());

            return Optional.of(new Instance<>(outcome, features));
        } else {
            logger.warn("Not found features : {}", instance);
        }
        return Optional.empty();
    }

}
