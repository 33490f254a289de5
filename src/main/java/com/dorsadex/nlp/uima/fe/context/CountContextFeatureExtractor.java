/*
 * Instead of returning prefixed features, counts how many times each inner feature name occurs
 * among each context's elements. Every element is weighted by how many prefixes it carries. The
 * result is one feature per context prefix and feature name, named "CNT_" + prefix + "_" + name.
 * The context prefix is built by joining the prefixes of the context's operations. Lifecycle
 * handling comes from the parent class unchanged.
 */
package com.dorsadex.nlp.uima.fe.context;

import com.google.common.base.Joiner;
import com.google.common.collect.ListMultimap;
import com.dorsadex.nlp.uima.fe.context.operation.Operation;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CountContextFeatureExtractor<F extends Element, S extends Element> extends ContextFeatureExtractor<F, S> {

    protected CountContextFeatureExtractor() {
        super();
    }

    /**
     * Copies the builder fields directly, because the parent's builder-taking constructor is
     * private.
     */
    protected CountContextFeatureExtractor(Builder<F, S> builder) {
        super();
        this.contextClass = builder.contextClass;
        this.extractor = builder.extractor;
        this.contexts = builder.contexts;
    }

    @Override
    public Collection<Feature> extract(Document document, F inputElement) {
        Map<String, FeatureNameCount> features = populateFeatures(document, inputElement);
        return toFeatures(features);
    }

    protected Map<String, FeatureNameCount> populateFeatures(Document document, F inputElement) {
        Map<String, FeatureNameCount> features = new HashMap<>();

        // skipNulls drops the initial null prefix and any null operation prefix, so joining never
        // produces the text "null".
        Joiner operationJoiner = Joiner.on("_").skipNulls();
        for (Context<F, S> context : contexts) {
            String prefix = null;
            for (Operation operation : context.getOperations()) {
                prefix = operationJoiner.join(prefix, operation.getOperationPrefix());
            }
            // Contexts whose operations give no non-empty prefix are skipped entirely and add no
            // counts.
            if (!StringUtils.isNotEmpty(prefix)) {
                continue;
            }

            final FeatureNameCount featureNameCount = new FeatureNameCount();
            // Two contexts with the same joined prefix share a key, so the later context's counter
            // replaces the earlier one.
            features.put(prefix, featureNameCount);

            ListMultimap<S, String> contextElements = context.execute(document, inputElement);
            for (Map.Entry<S, Collection<String>> contextEntry : contextElements.asMap().entrySet()) {
                Collection<Feature> entryFeatures = extractor.extract(document, contextEntry.getKey());
                // Each element counts once per prefix it carries. An element with two prefixes
                // that yields features POS and CAP adds 2 to each name.
                int objectCount = contextEntry.getValue().size();
                // Only feature names are counted; inner feature values are ignored.
                entryFeatures.forEach(f -> featureNameCount.increment(f.getName(), objectCount));
            }
        }
        return features;
    }

    private List<Feature> toFeatures(Map<String, FeatureNameCount> featureNameMap) {
        final List<Feature> resultFeatures = new ArrayList<>();
        for (Map.Entry<String, FeatureNameCount> entry : featureNameMap.entrySet()) {
            String contextPrefix = entry.getKey();
            FeatureNameCount featureNameCount = entry.getValue();
            featureNameCount.getFeatureCount().forEach((featureName, count) -> {
                // For example, prefix "L1_R2", feature "POS" and count 3 give "CNT_L1_R2_POS" with
                // value 3. Output order follows HashMap iteration and is unspecified.
                Feature countFeature = new Feature(countFeatureName(contextPrefix, featureName), count);
                resultFeatures.add(countFeature);
            });
        }
        return resultFeatures;
    }

    private static String countFeatureName(String contextPrefix, String featureName) {
        return String.join("_", "CNT", contextPrefix, featureName);
    }

    private static class FeatureNameCount {
        private Map<String, Integer> featureCount;

        private FeatureNameCount() {
            this.featureCount = new HashMap<>();
        }

        /**
         * Adds count to the running total, starting from 0 for a name not yet seen.
         */
        private void increment(String feature, int count) {
            int current = 0;
            if (featureCount.containsKey(feature)) {
                current = featureCount.get(feature);
            }
            featureCount.put(feature, current + count);
        }

        private Map<String, Integer> getFeatureCount() {
            return featureCount;
        }
    }

    /**
     * The setters are inherited, and some of them return the raw parent Builder type. Because
     * build is resolved at runtime, calling build through them still creates a
     * CountContextFeatureExtractor.
     */
    public static class Builder<F1 extends Element, S1 extends Element> extends ContextFeatureExtractor.Builder<F1, S1> {

        @Override
        public CountContextFeatureExtractor<F1, S1> build() {
            return new CountContextFeatureExtractor<>(this);
        }

    }

}
