/*
 * Builds at most one feature per input element, encoding the inner features of the context
 * elements in order of their begin offsets. Each entry has the form name=value and is repeated
 * once per prefix. prefix and ngram keep growing across all contexts. The result is "NG_" + prefix
 * + "_" + ngram with value 1.0, or nothing when no feature text was built.
 */
package com.dorsadex.nlp.uima.fe.context;

import com.google.common.base.Joiner;
import com.google.common.collect.ListMultimap;
import com.dorsadex.nlp.uima.fe.context.operation.Operation;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class NgramContextFeatureExtractor<F extends Element, S extends Element> extends ContextFeatureExtractor<F, S> {

    public static final String FEATURE_VALUE_DELIMITER = "=";

    protected NgramContextFeatureExtractor() {
        super();
    }

    protected NgramContextFeatureExtractor(NgramContextFeatureExtractor.Builder<F, S> builder) {
        super();
        this.contextClass = builder.contextClass;
        this.extractor = builder.extractor;
        this.contexts = builder.contexts;
    }

    @Override
    public Collection<Feature> extract(Document document, F inputElement) {
        // Declared outside the loop, so the second context's operation prefixes are appended to
        // the first's. The final prefix therefore joins the prefixes of all contexts.
        String prefix = null;
        String ngram = null;

        Joiner operationJoiner = Joiner.on("_").skipNulls();
        for (Context<F, S> context : contexts) {
            for (Operation operation : context.getOperations()) {
                prefix = operationJoiner.join(prefix, operation.getOperationPrefix());
            }
            // This skips contexts only while the accumulated prefix is still empty. Once any
            // context has given a prefix, later contexts are never skipped here.
            if (!StringUtils.isNotEmpty(prefix)) {
                continue;
            }

            ListMultimap<S, String> contextElements = context.execute(document, inputElement);
            // Elements are ordered by begin offset. Two elements with the same begin compare as
            // equal, so only the last one put remains, holding that element's prefixes.
            TreeMap<S, Collection<String>> sortedContextElements = new TreeMap<>(
                    Comparator.comparingInt(Element::getBegin)
            );
            sortedContextElements.putAll(contextElements.asMap());
            for (Map.Entry<S, Collection<String>> e : sortedContextElements.entrySet()) {
                Collection<Feature> contextFeatures = extractor.extract(document, e.getKey());
                for (Feature f : contextFeatures) {
                    String feature = String.join(FEATURE_VALUE_DELIMITER, f.getName(), String.valueOf(f.getValue()));
                    // The feature text is repeated once per prefix with an underscore between
                    // copies. For example, "POS=1.0" with two prefixes becomes "POS=1.0_POS=1.0".
                    String featureCnt = StringUtils.repeat(feature, "_", e.getValue().size());
                    ngram = operationJoiner.join(ngram, featureCnt);
                }
            }
        }

        Collection<Feature> result = Collections.emptyList();
        // An empty or null ngram gives an empty result rather than a feature with a bare prefix.
        if (StringUtils.isNotEmpty(ngram)) {
            // For example, prefix "L1" and ngram "POS=1.0" give "NG_L1_POS=1.0".
            result = Collections.singletonList(new Feature(String.join("_", "NG", prefix, ngram), 1.0));
        }
        return result;
    }

    /**
     * This builder stands alone and does not extend the parent Builder. The outer constructor
     * reads its private fields directly, which Java allows between nested and enclosing classes.
     * The contexts list is handed over without being copied.
     */
    public static final class Builder<F1 extends Element, S1 extends Element> {
        private Class<S1> contextClass;
        private FeatureExtractor<S1> extractor;
        private List<Context<F1, S1>> contexts;

        public Builder() {
            contexts = new ArrayList<>();
        }

        public final Builder<F1, S1> contextClass(Class<S1> val) {
            contextClass = val;
            return this;
        }

        public final Builder<F1, S1> featureExtractor(FeatureExtractor<S1> val) {
            extractor = val;
            return this;
        }

        public final Builder<F1, S1> addContext(Context<F1, S1> context) {
            this.contexts.add(context);
            return this;
        }

        public final NgramContextFeatureExtractor<F1, S1> build() {
            return new NgramContextFeatureExtractor<>(this);
        }

    }

}
