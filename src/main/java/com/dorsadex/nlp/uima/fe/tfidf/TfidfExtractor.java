package com.dorsadex.nlp.uima.fe.tfidf;

import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedHashMultiset;
import com.google.common.collect.Multiset;
import com.dorsadex.nlp.uima.util.FeatureConverter;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.CompositeFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.DocumentAwareFeatureExtractor;
import com.dorsadex.vds.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.FeatureExtractorInitializationException;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.ml.Instance;
import org.cleartk.ml.feature.transform.OneToOneTrainableExtractor_ImplBase;
import org.cleartk.ml.feature.transform.TransformableFeature;

/**
 * The TF-IDF Extractor class.  Use this class to collect TF and IDF statistics
 * across Instances, and also to transform a set of Features into Features that
 * measure the TF-IDF of a particular Feature.
 *
 * @param <OUTCOME_T>
 *            The type of classification outcome expected.
 * @param <FOCUS_T>
 *            The type of the focus: a UIMA annotation when built on a {@link BaseFeatureExtractor},
 *            an SDK element when built on an SDK feature extractor.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class TfidfExtractor<OUTCOME_T, FOCUS_T> extends OneToOneTrainableExtractor_ImplBase<OUTCOME_T>
        implements DocumentAwareFeatureExtractor, FeatureExtractor, CompositeFeatureExtractor<Element, Element> {

    /**
     * DOCUMENT adds one to a feature's count for each occurrence in a training instance. TOKEN
     * adds the feature's integer value instead, so a value of 3 counts three times.
     */
    public enum FrequencyType {
        TOKEN, DOCUMENT
    }
    
    /**
     * field name of the subExtractor
     */
    protected BaseFeatureExtractor subExtractor;

    /**
     * the SDK extractor that provides the raw features in the SDK form
     */
    protected com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element> sdkSubExtractor;

    /**
     * field name for whether this extractor has been trained yet
     */
    protected boolean isTrained;

    /**
     * field name of the idf information map
     */
    protected IDFMap idfMap;

    /**
     * Null disables pruning. Otherwise, terms counted fewer times than this are dropped after
     * training.
     */
    protected Integer minDocumentFrequency;

    private FrequencyType frequencyType;

    public TfidfExtractor(String name) {
        this(name, null);
    }

    /**
     * Construct a new TfidfExtractor object, providing the name of the feature and
     * a base extractor which provides raw features to transform using TF-IDF.
     * 
     * @param name
     *            the name of this extractor
     * @param subExtractor
     *            an extractor that provides the raw set of Features to
     *            transform with TF-IDF
     */
    public TfidfExtractor(String name, BaseFeatureExtractor subExtractor) {
        // Defaults to per-document counting with no pruning.
        this(name, subExtractor, FrequencyType.DOCUMENT, null);
    }

    public TfidfExtractor(String name, BaseFeatureExtractor subExtractor, FrequencyType type) {
        this(name, subExtractor, type, null);
    }

    /**
     * SDK form: the raw features come from an SDK feature extractor. The frequency type is
     * optional and defaults to DOCUMENT (the varargs form leaves null sub-extractor calls to the
     * UIMA constructors).
     */
    public TfidfExtractor(String name, com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<? extends Element> subExtractor, FrequencyType... frequencyType) {
        this(name, (BaseFeatureExtractor) null, frequencyType.length > 0 ? frequencyType[0] : FrequencyType.DOCUMENT, null);
        this.sdkSubExtractor = (com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element>) subExtractor;
    }

    /**
     * Construct a new TfidfExtractor object, providing the name of the feature and
     * a base extractor which provides raw features to transform using TF-IDF.
     * 
     * @param name
     *            the name of this extractor
     * @param subExtractor
     *            an extractor that provides the raw set of Features to
     *            transform with TF-IDF
     * @param frequencyType
     *            whether each feature is counted once per document or once per occurrence
     * @param minDocumentFrequency
     *            if feature occurs less then minDocumentFrequency feature will be discarded
     */
    public TfidfExtractor(String name, BaseFeatureExtractor subExtractor, FrequencyType frequencyType, Integer minDocumentFrequency) {
        super(name);
        this.subExtractor = subExtractor;
        this.isTrained = false;
        this.idfMap = new IDFMap();
        this.frequencyType = frequencyType;
        this.minDocumentFrequency = minDocumentFrequency;
    }

    /**
     * Obtain the total number of {@link Instance}s seen.
     * 
     * @return the total number of traning instances
     */
    public int getTotalDocumentCount() {
        return this.idfMap.getTotalDocumentCount();
    }

    /**
     * Obtain the document frequency for a given feature.
     * 
     * @param term
     *            the feature
     * @return the document frequency for the parameter "term"
     */
    public int getDF(String term) {
        return this.idfMap.getDF(term);
    }

    /**
     * Obtain the base extractor for this TfidfExtractor. (already set in the constructor)
     * 
     * @return the base extractor for this TfidfExtractor
     */
    public BaseFeatureExtractor getSubExtractor() {
        return subExtractor;
    }

    public double getIDF(String term) {
        return this.idfMap.getIDF(term);
    }

    /**
     * <b>Call this method if you want cheap access to TF.IDF.</b>
     * 
     * Retrieves the TF-IDF score for a single term, using the feature value as TF.
     * If the feature was never seen in training, its document frequency is taken as zero.
     * 
     * @param term
     *            the term to retrieve information about
     */
    public double getTfIdf(Feature term) {
        // The feature value must be an Integer. With 10 documents, df 3 and tf 2: idf = ln(12/4) ≈
        // 1.10 and the score ≈ 2.20.
        int tf = (Integer) term.getValue();
        double idf = this.idfMap.getIDF(term.getName());
        return tf * idf;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void init(Map config) throws FeatureExtractorInitializationException {
        subExtractor.init(config);
    }

    @Override
    public void onStart(Document document, Class focusedClass) {
        subExtractor.onStart(document, focusedClass);
    }

    @Override
    public void onComplete() {
        subExtractor.onComplete();
    }


    @Override
    public void train(Iterable<Instance<OUTCOME_T>> instances) {
        // Training replaces any earlier or loaded map instead of adding to it.
        this.idfMap = this.createIdfMap(instances);
        this.isTrained = true;
        if (minDocumentFrequency != null) {
            // Pruning runs after counting. Pruned terms fail the contains check in extract and are
            // then dropped entirely.
            idfMap.reduceFeatureSpace(minDocumentFrequency);
        }
    }

    /**
     * SDK form of {@link #train(Iterable)}: trains on the instances the SDK processors write, whose
     * transformable features carry the raw features.
     */
    public void trainSdkInstances(Iterable<com.dorsadex.mlbridge.instance.Instance<OUTCOME_T>> instances) {
        train(Iterables.transform(instances, instance -> new Instance<>(instance.getOutcome(),
                instance.getFeatures().stream().map(FeatureConverter::convertSdkFeatureToCleartk).collect(Collectors.toList()))));
    }

    @Override
    public void save(URI uri) throws IOException {
        idfMap.save(uri);
    }

    @Override
    public void load(URI resourceUri) throws IOException {
        idfMap.load(resourceUri);
        // A loaded map counts as trained, so extract transforms features without a train call.
        isTrained = true;
    }

    @Override
    public void destroy() {
        subExtractor.destroy();
    }

    /**
     * converts a raw feature into its TF-IDF value
     */
    protected Feature transform(Feature rawFeature) {
        // Same Integer-value rule as getTfIdf. The "TF-IDF_" prefix keeps the output name apart
        // from the raw one.
        int tf = (Integer) rawFeature.getValue();
        double idf = this.idfMap.getIDF(rawFeature.getName());
        double tfIdf = tf * idf;
        return new Feature("TF-IDF_" + rawFeature.getName(), tfIdf);
    }

    @Override
    public List<Feature> extract(Document document, Annotation focusedElement) throws FeatureExtractorException {
        Collection<Feature> rawFeatures = subExtractor.extract(document, focusedElement);
        List<Feature> binaryFeatures = new ArrayList<>();

        // Before training, all raw features are wrapped in one TransformableFeature under this
        // extractor's name, so that train can recover them from the instances. After training, raw
        // features whose name is not in the map are dropped.
        if (this.isTrained) {
            for (Feature rawFeature : rawFeatures) {
                if (idfMap.contains(rawFeature.getName())) {
                    binaryFeatures.add(this.transform(rawFeature));
                }
            }
        } else {
            binaryFeatures.add(new TransformableFeature(this.name, new ArrayList<>(rawFeatures)));
        }

        return binaryFeatures;
    }

    /**
     * SDK form of {@link #extract(Document, Annotation)}: the same features over the SDK model.
     */
    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element focusedElement) {
        Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> rawFeatures = sdkSubExtractor.extract(document, focusedElement);
        List<com.dorsadex.vds.sdk.api.nlp.fe.Feature> features = new ArrayList<>();
        if (this.isTrained) {
            for (com.dorsadex.vds.sdk.api.nlp.fe.Feature rawFeature : rawFeatures) {
                if (idfMap.contains(rawFeature.getName())) {
                    double tfIdf = (int) rawFeature.getValue() * this.idfMap.getIDF(rawFeature.getName());
                    features.add(new com.dorsadex.vds.sdk.api.nlp.fe.Feature("TF-IDF_" + rawFeature.getName(), tfIdf));
                }
            }
        } else {
            features.add(new com.dorsadex.nlp.uima.feature.executor.TransformableFeature(this.name, new ArrayList<>(rawFeatures)));
        }
        return features;
    }

    /**
     * The SDK sub-extractor, so that the lifecycle calls reach it.
     */
    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element>> getChildrenFeatureExtractors() {
        return sdkSubExtractor == null ? Collections.emptyList() : Collections.singletonList(sdkSubExtractor);
    }

    protected IDFMap createIdfMap(Iterable<Instance<OUTCOME_T>> trainInstances) {
        IDFMap idfMap = new IDFMap();

        for (Instance<OUTCOME_T> instance : trainInstances) {
            instance.getFeatures().stream()
                    .filter(this::isTransformable)
                    .forEach(transformables -> ((TransformableFeature) transformables)
                            .getFeatures().forEach(feature -> {
                        // Escaping line breaks and tabs keeps each term on one line with exactly
                        // one tab in the saved file, whose format is tab- and newline-separated.
                        String featureName = feature.getName()
                                .replace("\r", "<c_r>")
                                .replace("\n", "<n_l>")
                                .replace("\t", "<h_tab>");

                        switch (frequencyType) {
                            case DOCUMENT:
                                idfMap.add(featureName);
                                break;
                            case TOKEN:
                                // SDK counts arrive as doubles, UIMA counts as Integers.
                                IntStream.range(0, ((Number) feature.getValue()).intValue()).forEach(i -> idfMap.add(featureName));
                                break;
                        }
                    }));

            // Every instance counts as one document, even one with no transformable features.
            idfMap.incTotalDocumentCount();
        }

        return idfMap;
    }

    /**
     * counts how many documents each term occurs in, and when loaded reports
     * the IDF
     */
    protected static class IDFMap {
        private Multiset<String> documentFreqMap;
        private int totalDocumentCount;

        public IDFMap() {
            super();
            // LinkedHashMultiset iterates in first-insertion order, so saved files list terms in
            // the order they were first seen.
            this.documentFreqMap = LinkedHashMultiset.<String> create();
            this.totalDocumentCount = 0;
        }

        /* Construction methods */

        public void add(String term) {
            this.documentFreqMap.add(term);
        }

        public void incTotalDocumentCount() {
            this.totalDocumentCount++;
        }

        /* Access methods */

        public int getTotalDocumentCount() {
            return this.totalDocumentCount;
        }

        public int getDF(String term) {
            return this.documentFreqMap.count(term);
        }

        public double getIDF(String term) {
            int df = this.getDF(term);
            // The +1 on df avoids division by zero for unseen terms: with 10 documents an unseen
            // term gets ln 12 ≈ 2.48, and df 3 gets ln 3 ≈ 1.10. The result stays positive only
            // while df ≤ N, which TOKEN counting can exceed.
            return Math.log((this.totalDocumentCount + 2) / (double)(df + 1));
        }

        public void reduceFeatureSpace(int i) {
            documentFreqMap
                    .entrySet()
                    .removeIf(entry -> {
                        // Entries whose count equals the threshold are kept; only strictly smaller
                        // counts are removed.
                        if (entry.getCount() < i)
                            return true;
                        return false;
                    });
        }

        public boolean contains(String name) {
            return documentFreqMap.contains(name);
        }

        /* Save and load methods */

        public void save(URI uri) throws IOException {
            try (BufferedWriter w = Files.newBufferedWriter(Paths.get(uri))) {
                // The layout is a header "NUM DOCUMENTS<tab>N" followed by one "term<tab>count"
                // line per term. Locale.ROOT keeps the digits ASCII so that load can parse them.
                w.append(String.format(Locale.ROOT, "NUM DOCUMENTS\t%d\n", this.totalDocumentCount));
                for (Multiset.Entry<String> entry : documentFreqMap.entrySet()) {
                    String featureName = entry.getElement();
                    int count = entry.getCount();

                    w.append(String.format(Locale.ROOT, "%s\t%d\n", featureName, count));
                }
            }
        }

        public void load(URI uri) throws IOException {
            try (BufferedReader r = Files.newBufferedReader(Paths.get(uri))) {
                String line;
                String[] elements;

                line = r.readLine();
                // The first line is the header, and only its second field, the document count, is
                // used.
                elements = line.split("\\t");
                this.totalDocumentCount = Integer.parseInt(elements[1]);
                while ((line = r.readLine()) != null) {
                    elements = line.split("\\t");
                    // Counts are added to whatever the multiset already holds, while the document
                    // count above is overwritten.
                    this.documentFreqMap.add(elements[0], Integer.parseInt(elements[1]));
                }
            }
        }
    }
}
