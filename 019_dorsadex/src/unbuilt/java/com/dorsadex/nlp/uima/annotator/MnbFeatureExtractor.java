/*
 * Turns the features of a wrapped sub-extractor into one score feature per category, using
 * per-category values loaded from the file named by nbRatioFileName. init loads that file at most
 * once per file name into a static cache shared by all instances, then initializes the
 * sub-extractor. extract depends on init having run, because ratioData stays null until then.
 * onStart, onComplete and destroy are passed straight to the sub-extractor. Each category's score
 * starts at the log of its default value and then adds the log of the ratio of each sub-feature
 * name found in the file.
 */
package com.dorsadex.nlp.uima.annotator;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.FeatureExtractorInitializationException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class MnbFeatureExtractor<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    public static final String NAME = "MnbScoreFE";

    protected String nbRatioFileName;

    protected BaseFeatureExtractor<FOCUS_T> subExtractor;

    /**
     * Taken from the shared cache by init. The field is transient, so an instance that has been
     * serialized and read back has no data until init runs again.
     */
    private transient MnbCsvExtractor ratioData;

    /**
     * Keyed by file name, so all extractors that point at the same file share one loaded
     * MnbCsvExtractor.
     */
    private static transient Map<String, MnbCsvExtractor> ratioDataCache = new ConcurrentHashMap<>();

    public MnbFeatureExtractor() {
        super(NAME);
    }

    public MnbFeatureExtractor(String nbRatioFileName, BaseFeatureExtractor<FOCUS_T> subExtractor) {
        super(NAME);
        this.nbRatioFileName = nbRatioFileName;
        this.subExtractor = subExtractor;
    }

    @Override
    public void init(Map<String, String> settings) throws FeatureExtractorInitializationException {
        // Double-checked: once the file is cached, the check outside the lock skips locking, and
        // the second check under the lock stops two threads from loading the same file twice.
        if (!ratioDataCache.containsKey(nbRatioFileName)) {
            synchronized (ratioDataCache) {
                if (!ratioDataCache.containsKey(nbRatioFileName)) {
                    try {
                        MnbCsvExtractor mnbCsv = MnbCsvExtractor.load(new File(nbRatioFileName));
                        ratioDataCache.put(nbRatioFileName, mnbCsv);
                    } catch (IOException e) {
                        throw new FeatureExtractorInitializationException(e);
                    }
                }
            }
        }

        this.ratioData = ratioDataCache.get(nbRatioFileName);

        subExtractor.init(settings);
    }

    @Override
    public void onStart(Document doc, Class<FOCUS_T> focusAnnotationClass) {
        subExtractor.onStart(doc, focusAnnotationClass);
    }

    @Override
    public List<Feature> extract(Document doc, FOCUS_T annotation) throws FeatureExtractorException {
        Collection<Feature> features = subExtractor.extract(doc, annotation);
        List<Feature> scoreFeatures = new ArrayList<>();

        // One slot per category. Index i must mean the same category in the default values, in
        // every ratio list and in the output feature names.
        double[] scores = new double[ratioData.getCategories().size()];
        List<Double> defaultScores = ratioData.getDocuments();
        for (int i = 0; i < scores.length; i++) {
            Double beta = defaultScores.get(i);
            // A zero default gives a starting score of 0 instead of log(0), which would be
            // negative infinity. For example, defaults [0.5, 0] start the scores at about [-0.693,
            // 0].
            if (beta == 0) {
                scores[i] = 0d;
            } else {
                scores[i] = Math.log(beta);
            }
        }

        for (Feature feature : features) {
            String wordFeature = feature.getName();
            // A name with no ratio entry adds nothing. A name that the sub-extractor returns twice
            // is counted twice.
            List<Double> ratios = ratioData.getRatio(wordFeature);
            if (ratios != null) {
                for (int i = 0; i < scores.length; i++) {
                    // Adding logs amounts to multiplying the ratios without the product
                    // underflowing. For example, ratios 2 and 0.5 for one category add ln 2 + ln
                    // 0.5 = 0. A ratio of 0 drives that score to negative infinity.
                    scores[i] += Math.log(ratios.get(i));
                }
            }
        }

        for (int i = 0; i < scores.length; i++) {
            // The name is NAME, then "_c_", then the category. A category A gives the name
            // MnbScoreFE_c_A, and the value is the summed log score.
            Feature scoreFeature = new Feature(
                    NAME + "_c_" + ratioData.getCategories().get(i),
                    scores[i]
            );
            scoreFeatures.add(scoreFeature);
        }

        return scoreFeatures;
    }

    @Override
    public void onComplete() {
        subExtractor.onComplete();
    }

    @Override
    public void destroy() {
        subExtractor.destroy();
    }

    private void loadRatioData() throws FeatureExtractorInitializationException {
        synchronized (ratioDataCache) {
            if (!ratioDataCache.containsKey(nbRatioFileName)) {
                try {
                    MnbCsvExtractor mnbCsv = MnbCsvExtractor.load(new File(nbRatioFileName));
                    ratioDataCache.put(nbRatioFileName, mnbCsv);
                } catch (IOException e) {
                    throw new FeatureExtractorInitializationException(e);
                }
            }
        }
    }
}
