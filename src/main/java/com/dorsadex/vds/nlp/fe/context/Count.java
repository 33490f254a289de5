package com.dorsadex.vds.nlp.fe.context;

import com.google.common.collect.LinkedHashMultiset;
import com.google.common.collect.Multiset;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Counts occurrences of the feature values extracted by the provided Context processors.
 * <p>
 * Builds a {@link Feature} for each distinct combination of context name, extractor name and feature value.
 * Feature's {@link Feature#getValue() value} is the number of occurrences.
 */
public class Count extends BaseContext {
    private Context[] contexts;

    public Count() {
        super("CNT");
        this.contexts = new Context[0];
    }

    public Count(Context... processors) {
        // Nested names are joined with "_" under "CNT", so contexts F and FL give
        // createName("CNT", "F_FL").
        super(Feature.createName("CNT", Arrays.stream(processors).map(Context::getName).collect(Collectors.joining("_"))));
        this.contexts = processors;
    }

    public static Count of(Context... processors) {
        return new Count(processors);
    }

    @Override
    public <SEARCH_T extends Annotation> List<Feature> extract(Document document, Annotation annotation,
                                                               Class<SEARCH_T> annotationClass,
                                                               BaseFeatureExtractor<SEARCH_T> extractor,
                                                               Annotation focus) throws FeatureExtractorException {
        // LinkedHashMultiset counts repeats per key and keeps first-seen order, so output order
        // follows extraction order.
        Multiset<String> multiset = LinkedHashMultiset.create();
        Map<String, Feature> names = new HashMap<>();

        // extract all features
        for (Context context : contexts) {
            for (Feature item : context.extract(document, annotation, annotationClass, extractor, focus)) {
                String countedValue = null;

                if (item instanceof NestedCountFeature) {
                    // countedValue stays null for plain features and is set only when a nested
                    // Count produced the item.
                    countedValue = ((NestedCountFeature)item).countedValue + "";
                }

                String extractorName = extractor.getName();
                // Equal values from different nested contexts or positions map to the same key and
                // are counted together.
                String name = Feature.createName(getName(), extractorName, countedValue, String.valueOf(item.getValue()));
                multiset.add(name);
                // The last item for a key is kept; since the value and counted value are part of
                // the key, any item with that key yields the same output.
                names.put(name, item);
            }
        }

        // enumerate all features
        List<Feature> result = new ArrayList<>();

        for (String name : multiset.elementSet()) {
            Feature feature = names.get(name);

            String countedValue = String.valueOf(feature.getValue());

            if (feature instanceof NestedCountFeature) {
                countedValue = ((NestedCountFeature) feature).countedValue + "_" + countedValue;
            }

            // The value is the occurrence count, so a value seen three times gives Feature 3;
            // countedValue records "nestedValue_value" for nested counts.
            result.add(new NestedCountFeature(name, new Feature(multiset.count(name)), countedValue));
        }

        return result;
    }
}
