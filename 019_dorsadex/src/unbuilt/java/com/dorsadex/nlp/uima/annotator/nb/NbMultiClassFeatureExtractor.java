/*
 * Replaces the features of a wrapped sub-extractor with per-class ratio features read from a CSV
 * table. init loads the table for the configured file once into a static cache, points this
 * instance at it and then initializes the sub-extractor, so extract must come after init. onStart,
 * onComplete and destroy pass straight through to the sub-extractor.
 */
package com.dorsadex.nlp.uima.annotator.nb;

import com.google.common.base.Charsets;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.FeatureExtractorInitializationException;

import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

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

public class NbMultiClassFeatureExtractor<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "MNB";
    public static final String TERM_HEADER = "__term__";

    protected BaseFeatureExtractor<FOCUS_T> subExtractor;
    protected String nbRatioFileName;

    /**
     * Maps each term to a map from class name to ratio. It is empty until init and again after
     * destroy, and while it is empty extract returns an empty list.
     */
    private transient Map<String, Map<String, Double>> ratioPerClassMap = new HashMap<>();

    /**
     * Parsed tables shared by all instances and keyed by file name, so a file is read once however
     * many wrappers use it.
     */
    private static final transient Map<String, Map<String, Map<String, Double>>> ratioMapsCache = new ConcurrentHashMap<>();

    public NbMultiClassFeatureExtractor() {
        super(FEATURE_NAME);
    }

    public NbMultiClassFeatureExtractor(String nbRatioFile, String featureName, BaseFeatureExtractor<FOCUS_T> fe) {
        // The name joins the prefix, the file, the feature name and the sub-extractor's name.
        super(Feature.createName(FEATURE_NAME, nbRatioFile, featureName, fe.getName()));
        this.nbRatioFileName = nbRatioFile;
        this.subExtractor = fe;
    }

    @Override
    public void init(Map<String, String> additionalParams) throws FeatureExtractorInitializationException {
        try {
            // The check without a lock avoids locking once a file is loaded. A read or parse
            // failure, such as a cell that is not a number, becomes
            // FeatureExtractorInitializationException, and the sub-extractor is then not
            // initialized.
            if (!ratioMapsCache.containsKey(nbRatioFileName)) {
                loadRatioMaps();
            }
            this.ratioPerClassMap = ratioMapsCache.get(nbRatioFileName);
        } catch (Exception e) {
            throw new FeatureExtractorInitializationException(e);
        }
        subExtractor.init(additionalParams);
    }

    @Override
    public void onStart(Document document, Class<FOCUS_T> focusType) {
        subExtractor.onStart(document, focusType);
    }

    @Override
    public List<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        Collection<Feature> features = subExtractor.extract(document, focusAnnotation);
        final List<Feature> outFeatures = new ArrayList<>();
        for (Feature f : features) {
            // Only the sub-feature's name is used, as the term, and its value is ignored; names
            // not in the table give no output. Example: a feature good with the row good,0.4,1.2
            // under columns pos and neg yields good__pos=0.4 and good__neg=1.2.
            if (ratioPerClassMap.containsKey(f.getName())) {
                Map<String, Double> classRatios = ratioPerClassMap.get(f.getName());
                Double classRatio;
                for (Map.Entry<String, Double> pair : classRatios.entrySet()) {
                    if ((classRatio = pair.getValue()) != null) {
                        String predictedClass = pair.getKey();
                        Feature outFeature = new Feature(f.getName() + "__" + predictedClass, classRatio);
                        outFeatures.add(outFeature);
                    }
                }
            }
        }
        return outFeatures;
    }

    @Override
    public void onComplete() {
        subExtractor.onComplete();
    }

    @Override
    public void destroy() {
        subExtractor.destroy();
        // The cached table stays, so a later init reuses it without reading the file again.
        ratioPerClassMap = new HashMap<>();
    }

    private void loadRatioMaps() throws ResourceInitializationException {
        synchronized (ratioMapsCache) {
            // Checked again under the lock so that threads racing past the check in init load the
            // file only once.
            if (!ratioMapsCache.containsKey(nbRatioFileName)) {
                final Object2ObjectMap<String, Map<String, Double>> ratioMaps = new Object2ObjectOpenHashMap<>();
                // The first record supplies the column names and is skipped as data. Column
                // __term__ holds the term, and each other column is a class name.
                final CSVFormat format = CSVFormat.RFC4180.withHeader().withSkipHeaderRecord();
                try (CSVParser parser = CSVParser.parse(new File(nbRatioFileName), Charsets.UTF_8, format)) {
                    for (CSVRecord r : parser) {
                        final Object2DoubleOpenHashMap<String> classRatios = new Object2DoubleOpenHashMap<>();
                        final String term = r.get(TERM_HEADER);

                        r.toMap().entrySet().stream()
                                .filter(s -> {
                                    if (s.getKey().equals(TERM_HEADER)) {
                                        return false;
                                    } else {
                                        return true;
                                    }
                                })
                                .forEach(pair -> classRatios.put(pair.getKey(), Double.parseDouble(pair.getValue())));
                        // A term repeated on several rows keeps only its last row.
                        ratioMaps.put(term, classRatios);
                    }
                } catch (IOException e) {
                    throw new ResourceInitializationException(e);
                }
                // The table is cached only after the whole file parses, so a failed load leaves no
                // entry.
                ratioMapsCache.put(nbRatioFileName, ratioMaps);
            }
        }
    }

}
