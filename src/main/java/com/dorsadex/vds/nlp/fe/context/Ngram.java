/*
 * Combines several contexts into one n-gram feature. Each context is run on the same annotation,
 * the string values of all the features they return are joined with underscores, and the joined
 * string becomes one Feature named after the extractor, wrapped in a single ContextFeature named
 * after this Ngram.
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

public class Ngram extends BaseContext {

    private Context[] contexts;

    public Ngram() {
        super("NG");
    }

    public Ngram(Context... contexts) {
        // The name puts the context names, joined by underscores, under the NG prefix: contexts
        // named A and B give createName("NG", "A_B").
        super(Feature.createName("NG", Arrays.stream(contexts).map(Context::getName).collect(Collectors.joining("_"))));
        this.contexts = contexts;
    }

    public static Ngram of(Context... contexts) {
        return new Ngram(contexts);
    }


    @SuppressWarnings("unchecked")
    @Override
    public <SEARCH_T extends Annotation> List<Feature> extract(Document doc, Annotation annotation, Class<SEARCH_T> searchType, BaseFeatureExtractor<SEARCH_T> extractor, Annotation scope)
            throws FeatureExtractorException {
        String extractorName = extractor.getName();
        List<String> values = new ArrayList<>();
        // Contexts run in array order, and that order fixes the joined value. A context that
        // returns no features adds nothing, and a null feature value is added as "null".
        for (Context context : contexts) {
            List<Feature> features = context.extract(doc, annotation, searchType, extractor, scope);
            for (Feature feature : features) {
                values.add(String.valueOf(feature.getValue()));
            }
        }
        Feature feature = new Feature(extractorName, Joiner.on('_').join(values));
        List<Feature> features = new ArrayList<>();
        // The result always holds exactly one feature, however many the contexts produced.
        features.add(new ContextFeature(getName(), feature));
        return features;
    }
}
