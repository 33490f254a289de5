/*
 * Replaces each feature from a wrapped sub-extractor with a feature that carries that name's ratio
 * from a term/ratio CSV file, and drops any name the file does not list. init loads the file at
 * most once per file name into a static cache shared by all instances, then initializes the
 * sub-extractor. onStart, onComplete and destroy go straight to the sub-extractor. Output names
 * combine this extractor's name with the sub-feature name, so instances given different
 * featureName values produce distinct features even when they read the same file.
 */
package com.dorsadex.nlp.uima.annotator;

import com.google.common.base.Charsets;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.FeatureExtractorInitializationException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.ml.Feature;

public class NbFeatureExtractor<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    public static final String FEATURE_NAME = "NB";

    protected String nbRatioFileName;

    protected BaseFeatureExtractor<FOCUS_T> subExtractor;

    /**
     * After init this points at a map owned by ratioMapsCache; extract only reads it. The field is
     * transient, so an instance that has been serialized and read back has no map until init runs.
     */
    private transient Map<String, Double> ratioInfoMap = new HashMap<>();

    private static final transient Map<String, Map<String, Double>> ratioMapsCache = new ConcurrentHashMap<>();

    public NbFeatureExtractor(String nbRatioFileName,
                              BaseFeatureExtractor<FOCUS_T> subExtractor,
                              String featureName) {
        super(featureName);
        this.nbRatioFileName = nbRatioFileName;
        this.subExtractor = subExtractor;
    }

    @Override
    public void init(Map<String, String> settings) throws FeatureExtractorInitializationException {
        try {
            // Once the file is cached, the check outside the lock skips locking. loadRatioMap
            // checks again under the lock, so only one thread parses a given file.
            if (!ratioMapsCache.containsKey(nbRatioFileName)) {
                loadRatioMap();
            }
            ratioInfoMap = ratioMapsCache.get(nbRatioFileName);

            subExtractor.init(settings);
        } catch (Exception e) {
            throw new FeatureExtractorInitializationException(e);
        }
    }

    @Override
    public void onStart(Document doc, Class<FOCUS_T> focusAnnotationClass) {
        subExtractor.onStart(doc, focusAnnotationClass);
    }

    @Override
    public List<Feature> extract(Document doc, FOCUS_T annotation) throws FeatureExtractorException {
        Collection<Feature> features = subExtractor.extract(doc, annotation);
        List<Feature> subFeatureNBs = new ArrayList<>();

        for (Feature feature : features) {
            // Only the sub-feature's name is used, to look up the ratio; its value is discarded.
            // If a term is listed twice in the CSV, the ratio read last wins.
            Double ratio = ratioInfoMap.get(feature.getName());
            if (ratio != null) {
                String nbWordFeature = Feature.createName(getName(), feature.getName());
                Feature nbFeature = new Feature(
                        nbWordFeature,
                        ratio
                );
                subFeatureNBs.add(nbFeature);
            }
        }

        return subFeatureNBs;
    }

    @Override
    public void onComplete() {
        subExtractor.onComplete();
    }

    @Override
    public void destroy() {
        subExtractor.destroy();
        // the current map is shared through ratioMapsCache, so it is detached rather than cleared
        ratioInfoMap = new HashMap<>();
    }

    private void loadRatioMap() throws ResourceInitializationException {
        synchronized (ratioMapsCache) {
            if (!ratioMapsCache.containsKey(nbRatioFileName)) {
                // The map is filled locally and put into the cache only after the whole file has
                // parsed. Other threads therefore never see a half-filled map, and a parse error
                // leaves nothing cached.
                Map<String, Double> ratioInfoMap = new HashMap<>();

                try (CSVParser parser = CSVParser.parse(
                        new File(nbRatioFileName),
                        Charsets.UTF_8,
                        CSVFormat.RFC4180.withHeader("term", "ratio").withSkipHeaderRecord())) {

                    for (CSVRecord record : parser) {
                        ratioInfoMap.put(record.get("term"), Double.valueOf(record.get("ratio")));
                    }
                } catch (IOException e) {
                    throw new ResourceInitializationException(e);
                }

                ratioMapsCache.put(nbRatioFileName, ratioInfoMap);
            }
        }
    }
}
