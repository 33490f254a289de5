/*
 * Concatenates the features produced by several contexts, in the order the contexts were given.
 * Each run of n consecutive feature values becomes one feature whose value joins them with
 * underscores. The context's name combines the NGRAMS tag with the names of the wrapped contexts,
 * so the same n with a different context list produces differently named features.
 */
package com.dorsadex.vds.nlp.fe.context;

import com.google.common.base.Joiner;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class Ngrams extends BaseContext {

    private int n;
    private Context[] contexts;

    public Ngrams() {
        this(0);
    }

    public Ngrams(int n, Context... contexts) {
        super(Feature.createName(ShortContextName.NGRAMS,
                Arrays.stream(contexts).map(Context::getName).collect(Collectors.joining("_"))));
        this.n = n;
        this.contexts = contexts;
    }

    public static Ngrams of(int n, Context... contexts) {
        return new Ngrams(n, contexts);
    }

    @Override
    public <SEARCH_T extends Annotation> List<Feature> extract(Document document, Annotation focusAnnotation, Class<SEARCH_T> scope, BaseFeatureExtractor<SEARCH_T> extractor,
                                                               Annotation scopingAnnotation) throws FeatureExtractorException {

        String base = extractor.getName();
        List<Feature> featList = new ArrayList<>();
        for (Context c : contexts) {
            List<Feature> extracted = c.extract(document, focusAnnotation, scope, extractor, scopingAnnotation);
            featList.addAll(extracted);
        }

        List<Feature> ngramFeatures = new ArrayList<>();
        // This is a sliding window: with n = 2 and values a, b, c, d it yields a_b, b_c and c_d.
        // With fewer than n values, the loop does not run and nothing is produced.
        for (int i = 0; i < featList.size() - n + 1; i++) {
            List<String> featSet = featList.subList(i, i + n).stream().map(feature -> feature.getValue().toString())
                    .collect(Collectors.toList());
            String joinedFeatures = Joiner.on('_').join(featSet);
            // Each n-gram is named after the extractor and wrapped in a ContextFeature that
            // carries this context's name.
            Feature f = new Feature(base, joinedFeatures);
            ngramFeatures.add(new ContextFeature(getName(), f));
        }
        return ngramFeatures;
    }
}
