/*
 * Builds sliding-window n-grams over the elements that a list of contexts gathers. Each context
 * adds its elements to one map sorted by start offset, and the operation prefixes of all contexts
 * are chained into one name prefix. The sub-extractor turns each element into a piece of
 * name-value strings, and every run of windowSize consecutive pieces becomes one feature.
 * Instances come from the Builder, which also sets the fields declared in the parent class.
 */
package com.dorsadex.nlp.uima.fe.context;

import com.google.common.base.Joiner;
import com.dorsadex.nlp.uima.fe.context.operation.Operation;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * N-grams of a fixed window size over the context elements: the elements every context reaches
 * are laid out in text order, and each run of windowSize consecutive elements gives one feature
 * "NGW&lt;windowSize&gt;_&lt;operation prefixes&gt;_&lt;name=value of each element&gt;", value 1.0.
 * Fewer elements than windowSize give no feature.
 */
public class NgramWindowContextFeatureExtractor<F extends Element, S extends Element> extends NgramContextFeatureExtractor<F, S> {

    /**
     * Zero or less makes the window loop produce no features.
     */
    private int windowSize;

    private NgramWindowContextFeatureExtractor() {
    }

    /**
     * The builder's contexts list is taken by reference, so adding contexts to the builder after
     * build also changes this extractor.
     */
    protected NgramWindowContextFeatureExtractor(NgramWindowContextFeatureExtractor.Builder<F, S> builder) {
        super();
        this.contextClass = builder.contextClass;
        this.extractor = builder.extractor;
        this.contexts = builder.contexts;
        this.windowSize = builder.windowSize;
    }

    public int getWindowSize() {
        return windowSize;
    }

    @Override
    public Collection<Feature> extract(Document document, F inputElement) {
        // skipNulls lets the first join start from a null prefix or piece without writing "null",
        // e.g. join(null, "L") gives "L".
        Joiner joiner = Joiner.on("_").skipNulls();
        // Stays null when no context has operations, and is then left out of the feature name.
        String prefix = null;
        // As in NgramContextFeatureExtractor, elements starting at the same offset count once.
        TreeMap<S, Collection<String>> sortedContextElements = new TreeMap<>(Comparator.comparingInt(Element::getBegin));
        for (Context<F, S> context : contexts) {
            for (Operation operation : context.getOperations()) {
                // Prefixes pile up across contexts, e.g. two contexts whose operations give L and
                // R yield "L_R".
                prefix = joiner.join(prefix, operation.getOperationPrefix());
            }
            // The raw cast lets the multimap view be copied in; for two elements with the same
            // begin, the first key added stays and only its value is replaced, and the values are
            // never read below.
            sortedContextElements.putAll((Map) context.execute(document, inputElement).asMap());
        }

        // One piece per element: its features as "name=value", joined by "_". Elements without
        // features are left out of the windows.
        List<String> pieces = new ArrayList<>();
        // Keys come in ascending begin offset, which gives the windows their text order.
        for (S contextElement : sortedContextElements.keySet()) {
            String piece = null;
            for (Feature f : extractor.extract(document, contextElement)) {
                // Each feature becomes its name, the delimiter and its value; the features of one
                // element are joined by "_".
                piece = joiner.join(piece, String.join(FEATURE_VALUE_DELIMITER, f.getName(), String.valueOf(f.getValue())));
            }
            // Dropping empty pieces lets a window join elements that are not next to each other in
            // the text.
            if (StringUtils.isNotEmpty(piece)) {
                pieces.add(piece);
            }
        }

        List<Feature> result = new ArrayList<>();
        // With n pieces and window w this gives n - w + 1 windows, e.g. 5 pieces and w = 3 give 3;
        // fewer pieces than w give none.
        for (int i = 0; windowSize > 0 && i + windowSize <= pieces.size(); i++) {
            String ngram = String.join("_", pieces.subList(i, i + windowSize));
            // The name is NGW with the size, then the prefix if any, then the joined pieces, all
            // separated by "_".
            result.add(new Feature(joiner.join("NGW" + windowSize, prefix, ngram), 1.0));
        }
        return result;
    }

    /**
     * Collects the settings; windowSize defaults to 0, which yields no features, so it has to be
     * set.
     */
    public static final class Builder<F1 extends Element, S1 extends Element> {
        private Class<S1> contextClass;
        private FeatureExtractor<S1> extractor;
        private List<Context<F1, S1>> contexts;
        private int windowSize;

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

        public final Builder<F1, S1> windowSize(int val) {
            windowSize = val;
            return this;
        }

        /**
         * No setting is checked when building.
         */
        public final NgramWindowContextFeatureExtractor<F1, S1> build() {
            return new NgramWindowContextFeatureExtractor<>(this);
        }
    }
}
