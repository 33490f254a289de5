/*
 * Turns each feature of a wrapped sub-extractor into per-class Naive Bayes ratio features looked
 * up by feature name. onInit loads the table for the configured file through a shared singleton
 * cache, extract consults it for every element, and onDestroy clears it. The constructor arguments
 * must be set before onInit, because onInit reads the file name and extract calls the
 * sub-extractor.
 */
package com.dorsadex.nlp.uima.annotator.nb;

import com.dorsadex.vds.nlp.fe.CompositeFeatureExtractor;
import com.dorsadex.vds.nlp.fe.FeatureExtractorInitializationException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDestroy;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Feature extractor that generates NB feature per each token for each class specified in
 * the NB resources file.
 */
public class NbMultiClassFeatureExtractor<T extends Element> implements CompositeFeatureExtractor<T, T> {
    public static final String FEATURE_NAME = "MNB";

    protected FeatureExtractor<T> subExtractor;
    protected String nbRatioFileName;
    /**
     * Maps a sub-feature name to a map from class name to ratio, and is filled by onInit.
     */
    private transient Map<String, Map<String, Double>> ratioPerClassMap = new HashMap<>();
    /**
     * Singleton cache from which every instance loads its ratio table.
     */
    private LMRatioPerClassCache lmRatioPerClassCache = LMRatioPerClassCache.getInstance();

    public NbMultiClassFeatureExtractor() {
    }

    public NbMultiClassFeatureExtractor(String nbRatioFileName, FeatureExtractor<T> subExtractor) {
        this();
        this.nbRatioFileName = nbRatioFileName;
        this.subExtractor = subExtractor;
    }

    @OnInit
    public void onInit(Map<String, String> paraPerName) throws FeatureExtractorInitializationException {

        // A fresh empty map is assigned first, so if the load throws, any table from an earlier
        // init is dropped and the extractor is left empty.
        ratioPerClassMap = new HashMap<>();

        try {
            ratioPerClassMap = lmRatioPerClassCache.load(nbRatioFileName);
        } catch (Exception e) {
            throw new FeatureExtractorInitializationException(e);
        }
    }

    @Override
    public List<Feature> extract(Document document, T element) {
        Collection<Feature> elementFeatures = subExtractor.extract(document, element);

        List<Feature> nbFeatures = new ArrayList<>();
        for (Feature feature : elementFeatures) {

            // get Naive Bayes class ratio for the corresponding feature
            if (ratioPerClassMap.containsKey(feature.getName())) {
                Map<String, Double> classRatioMap = ratioPerClassMap.get(feature.getName());

                for (Map.Entry<String, Double> entry : classRatioMap.entrySet()) {
                    Double currRatio = entry.getValue();
                    if (currRatio != null) {
                        String nbClassName = entry.getKey();
                        Feature nbFeature = new Feature(feature.getName() + "_" + "_" + nbClassName, currRatio);
                        nbFeatures.add(nbFeature);
                    }
                }
            }
        }

        return nbFeatures;
    }

    @OnDestroy
    public void onDestroy() {
        ratioPerClassMap.clear();
    }

    @Override
    public Collection<FeatureExtractor<T>> getChildrenFeatureExtractors() {
        return Collections.singletonList(subExtractor);
    }
}
