/*
 * Replaces each feature of a wrapped sub-extractor with its ratio from a two-column term and ratio
 * CSV file. Only features whose name appears in the file come out, each renamed to featureName,
 * "_" and the original name. Ratio maps are cached statically per file path, and onInit must fill
 * ratioInfoMap before extract uses it.
 */
package com.dorsadex.nlp.uima.annotator;

import com.google.common.base.Charsets;
import com.dorsadex.vds.nlp.fe.CompositeFeatureExtractor;
import com.dorsadex.vds.nlp.fe.FeatureExtractorInitializationException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDestroy;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.uima.resource.ResourceInitializationException;

public class NbFeatureExtractor<FOCUS_T extends Element> implements CompositeFeatureExtractor<FOCUS_T, FOCUS_T> {

    public static final String FEATURE_NAME = "NB";
    public static final String TERM_HEADER = "term";
    public static final String RATIO_HEADER = "ratio";

    protected String nbRatioFileName;
    protected FeatureExtractor<FOCUS_T> subExtractor;
    /**
     * Points at the shared cached map after onInit and at an empty map after onDestroy.
     */
    private transient Map<String, Double> ratioInfoMap = new HashMap<>();
    private final static Map<String, Map<String, Double>> ratioMapsCache = new ConcurrentHashMap<>();
    private String featureName;

    protected NbFeatureExtractor() {
        ratioInfoMap = new HashMap<>();
    }

    public NbFeatureExtractor(String nbRatioFileName, FeatureExtractor<FOCUS_T> subExtractor, String featureName) {
        this();

        this.nbRatioFileName = nbRatioFileName;
        this.subExtractor = subExtractor;
        this.featureName = featureName;
    }

    @OnInit
    public void onInit(Map<String, String> parameters)
            throws FeatureExtractorInitializationException {

        try {
            if (!ratioMapsCache.containsKey(nbRatioFileName)) {
                loadRatioMap();
            }
            // A missing file is cached as nothing, so getOrDefault yields an empty map and extract
            // returns no features; this is not an initialization error.
            ratioInfoMap = ratioMapsCache.getOrDefault(nbRatioFileName, new HashMap<>());
        } catch (Exception e) {
            // Every failure here is wrapped, including a ratio value that is not a number.
            throw new FeatureExtractorInitializationException(e);
        }
    }

    @Override
    public List<Feature> extract(Document document, FOCUS_T focusElement) {
        Collection<Feature> origFeatures = subExtractor.extract(document, focusElement);

        List<Feature> newFeatures = new ArrayList<>();

        for (Feature f : origFeatures) {
            final Double val = ratioInfoMap.get(f.getName());

            if (val != null) {
                // The ratio replaces the original value: with featureName "NB", a feature named
                // "w=cat" whose ratio is 1.5 becomes "NB_w=cat" with value 1.5.
                newFeatures.add(new Feature(String.join("_", featureName, f.getName()), val));
            }

        }

        return newFeatures;
    }

    public Collection<FeatureExtractor<FOCUS_T>> getChildrenFeatureExtractors() {
        return Collections.singletonList(subExtractor);
    }

    @OnDestroy
    public void onDestroy() {
        // Only this instance's reference is cleared; the cached map stays for other instances and
        // later onInit calls.
        ratioInfoMap = new HashMap<>();
    }

    private void loadRatioMap() throws ResourceInitializationException {

        synchronized (ratioMapsCache) {
            // The file check and the cache check both run under the lock, so one thread loads a
            // given path and the others then find it cached.
            if (Paths.get(nbRatioFileName).toFile().exists() && !ratioMapsCache.containsKey(nbRatioFileName)) {
                Map<String, Double> ratioMap = new HashMap<>();

                // Column names are set here and the first record is skipped, so the file's header
                // row is dropped whatever it contains; term is the first column and ratio the
                // second.
                try (final CSVParser parse = CSVParser.parse(new File(nbRatioFileName),
                        Charsets.UTF_8,
                        CSVFormat.RFC4180.withHeader(TERM_HEADER, RATIO_HEADER).withSkipHeaderRecord())) {

                    for (CSVRecord record : parse) {
                        // A term that appears twice keeps the ratio from its last row.
                        ratioMap.put(record.get(TERM_HEADER), Double.valueOf(record.get(RATIO_HEADER)));
                    }
                } catch (IOException e) {
                    throw new ResourceInitializationException(e);
                }
                // The map is cached only after the whole file has been parsed, so other instances
                // never see a half-filled map.
                ratioMapsCache.put(nbRatioFileName, ratioMap);
            }
        }
    }
}
