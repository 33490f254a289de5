/*
 * Groups several Context processors under one name, built from "Bag" and the nested processors'
 * names. extract runs each nested processor in turn with the same arguments. It renames every
 * feature so that only the bag name and the inner feature name remain. Each nested processor must
 * return ContextFeature instances, because every feature is cast to one.
 */
package com.dorsadex.vds.nlp.fe.context;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.ArrayList;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Bag includes any number of other Context processors.
 * <p>
 * Aggregates the {@link Feature features} extracted from the nested Context processors.
 */
public class Bag implements Context {
    private Context[] contexts;
    private String name;

    /**
     * This constructor leaves contexts and name null, so getName returns null and extract would
     * fail until the varargs constructor is used.
     */
    public Bag() {
    }

    public Bag(Context... contexts) {
        this.contexts = contexts;

        // Slot 0 holds "Bag" and the remaining slots hold the nested names in order; for example,
        // contexts named "F" and "C" give three parts passed to Feature.createName.
        String[] tcsNames = new String[contexts.length + 1];
        tcsNames[0] = "Bag";

        for (int i = 1; i < tcsNames.length; i++) {
            tcsNames[i] = contexts[i - 1].getName();
        }

        name = Feature.createName(tcsNames);
    }

    public static Bag of(Context... contexts) {
        return new Bag(contexts);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public <SEARCH_T extends Annotation> List<Feature> extract(Document document, Annotation annotation, Class<SEARCH_T> annotationClass, BaseFeatureExtractor<SEARCH_T> extractor, Annotation focus) throws FeatureExtractorException {
        final List<Feature> features = new ArrayList<>();
        for (Context context : contexts) {
            for (Feature feature : context.extract(document, annotation, annotationClass, extractor, focus)) {
                // cf.feature is the feature as it was before the nested context prefixed it.
                // Rebuilding from its name drops the nested context name and slot index, and the
                // bag name is put in their place.
                ContextFeature cf = (ContextFeature) feature;
                Feature f = new Feature(cf.feature.getName(), feature.getValue());
                features.add(new ContextFeature(getName(), f));
            }
        }
        return features;
    }

    @Override
    public Class<? extends Annotation> getBoundClass() {
        // A bag reports no bound class.
        return null;
    }
}
