/*
 * Scores a focus element per category from a wrapped sub-extractor's features and a ratio file
 * that MnbCsvExtractor reads. onInit loads each file once per path into a static cache shared by
 * all instances and must run before extract, which needs ratioData. Every call returns one feature
 * per category, named from the prefix, "_c_" and the category.
 */
package com.dorsadex.nlp.uima.annotator;

import com.dorsadex.automl.register.ComponentRegisterUtils;
import com.dorsadex.vds.nlp.fe.CompositeFeatureExtractor;
import com.dorsadex.vds.nlp.fe.FeatureExtractorInitializationException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns the sub-extractor's features into one naive-Bayes style score per category, normalized with
 * a softmax over all category scores.
 */
public class MnbFeatureExtractor<T extends Element> implements CompositeFeatureExtractor<T, T> {
    public static final String NAME = "MnbScoreFE";

    protected String nbRatioFileName;
    protected FeatureExtractor<T> subExtractor;

    private String featureNamePrefix;
    private transient MnbCsvExtractor ratioData;
    /**
     * Keyed by file path; instances that point to the same file share one loaded object.
     */
    private final static Map<String, MnbCsvExtractor> ratioDataCache = new ConcurrentHashMap<>();

    public MnbFeatureExtractor() {
    }

    public MnbFeatureExtractor(String nbRatioFileName, FeatureExtractor<T> subExtractor) {
        this.nbRatioFileName = nbRatioFileName;
        this.subExtractor = subExtractor;
        // The prefix carries a hash of the sub-extractor, so wrappers around different
        // sub-extractors emit distinct feature names.
        this.featureNamePrefix = new StringBuilder(NAME).append("_").append(ComponentRegisterUtils.generateHash(subExtractor)).toString();

    }

    @OnInit
    public void onInit(Map<String, String> parameters) throws FeatureExtractorInitializationException {
        // The check outside the lock skips locking once the file is cached; the repeat check
        // inside keeps racing threads from loading it twice. A failed load caches nothing, so the
        // next onInit tries again.
        if (!ratioDataCache.containsKey(nbRatioFileName)) {
            synchronized (ratioDataCache) {
                if (!ratioDataCache.containsKey(nbRatioFileName)) {
                    try {
                        ratioDataCache.put(nbRatioFileName, MnbCsvExtractor.load(new File(nbRatioFileName)));
                    } catch (IOException e) {
                        throw new FeatureExtractorInitializationException(e);
                    }
                }
            }
        }

        ratioData = ratioDataCache.get(nbRatioFileName);
    }

    @Override
    public List<Feature> extract(Document document, T focusElement) {
        final Collection<Feature> origFeatures = subExtractor.extract(document, focusElement);

        final List<Feature> newFeatures = new ArrayList<>();

        // Entry i of each array is category i, the same index used for the document counts and
        // each term's ratios.
        final double[] scores = new double[ratioData.getCategories().size()];
        final List<Double> documents = ratioData.getDocuments();
        for (int i = 0; i < scores.length; i++) {
            final Double documentCount = documents.get(i);

            // The log of the category's document count is the starting score; a zero count starts
            // at 0.0 instead of negative infinity, and a count of 10 starts at about 2.303.
            if (documentCount == 0.0) {
                scores[i] = 0.0;
            } else {
                scores[i] = Math.log(documentCount);
            }
        }

        for (Feature f : origFeatures) {
            // Features missing from the ratio data add nothing, and a feature's value is ignored:
            // each named feature adds the log of its ratio once per category.
            final List<Double> ratio = ratioData.getRatio(f.getName());
            if (ratio != null) {
                for (int i = 0; i < scores.length; i++) {
                    scores[i] = scores[i] + Math.log(ratio.get(i));
                }
            }
        }

        // The log scores are turned into probabilities with a softmax shifted by the maximum score.
        // For example, [-2, -6] gives about 0.982 and 0.018.
        final double max = Arrays.stream(scores).max().orElse(0.0);
        // Subtracting the maximum keeps exp from overflowing and does not change the ratios
        // between categories.
        final double sum = Arrays.stream(scores).map(s -> Math.exp(s - max)).sum();
        for (int i = 0; i < scores.length; i++) {
            newFeatures.add(new Feature(featureNamePrefix + "_c_"+ratioData.getCategories().get(i), Math.exp(scores[i] - max) / sum));
        }

        return newFeatures;
    }

    public Collection<FeatureExtractor<T>> getChildrenFeatureExtractors() {
        return Collections.singletonList(subExtractor);
    }

    private void loadRatioData() throws FeatureExtractorInitializationException {
            synchronized (ratioDataCache) {
                if(!ratioDataCache.containsKey(nbRatioFileName)) {
                    try {
                        ratioDataCache.put(nbRatioFileName, MnbCsvExtractor.load(new File(nbRatioFileName)));
                    } catch (IOException e) {
                        throw new FeatureExtractorInitializationException(e);
                    }
                }
            }


    }
}
