/*
 * Turns each document into one training instance: the base class extracts the features, an
 * optional set of allowed name hashes narrows them, the document's first gold label labels them,
 * and a DataWriter receives the result. initialize reads the allowed-hash file when one is given
 * and creates the writer by reflection, passing the results folder to a constructor that takes a
 * File. When a mapper is configured, documentProcessing also reports each feature's name hash and
 * the id of the extractor that produced it. Writers that are document-aware get startDocument
 * before extraction and endDocument after writing.
 */
package com.dorsadex.automl.fe.annotator;

import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.automl.register.ComponentRegisterUtils;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.mlbridge.instance.Instance;
import com.dorsadex.mlbridge.ml.DataWriter;
import com.dorsadex.nlp.uima.api.writer.AutoMLDocumentAwareWriter;
import com.dorsadex.nlp.uima.api.writer.CompressionSupportWriter;
import com.dorsadex.nlp.uima.mapper.AutoMlFeatureMapper;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.GoldLabel;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts features for classification according to configuration of Feature Extractors and writes them, labelled
 * with the document's gold label, in the format used for training.
 */
public class TrainingClassificationFeatureExtractionProcessor extends BaseClassificationFeatureExtractionProcessor {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    protected DataWriter<String> writer;
    private Class<? extends DataWriter<String>> writerClass;
    private String resultsFolder;
    private boolean compressFeatures;
    private AutoMlFeatureMapper autoMlFeatureMapper;
    /**
     * Path to the allowed-hash file; null turns the filtering off.
     */
    private String filteredFeaturesFile;
    /**
     * Hashes read from filteredFeaturesFile; they remain null when no file is set, and
     * documentProcessing then skips filtering.
     */
    private Set<Long> filteredFeatures;
    /**
     * Caches the generated id for each extractor, so ComponentRegisterUtils.generateId runs once
     * per extractor across all documents.
     */
    private final Map<FeatureExtractor<?>, String> extractorIds = new HashMap<>();

    public TrainingClassificationFeatureExtractionProcessor(final Builder builder) {
        super(builder);
        this.autoMlFeatureMapper = builder.autoMlFeatureMapper;
        this.filteredFeaturesFile = builder.filteredFeaturesFile;

        this.compressFeatures = builder.compressFeatures;
        this.writerClass = builder.writerClass;
        this.resultsFolder = builder.resultsFolder;
    }

    @Override
    @OnInit
    public void initialize() {
        super.initialize();
        // Without a filtered-features file every extracted feature is written.
        if (filteredFeaturesFile != null) {
            // A HashSet gives constant-time lookups for the per-feature check in
            // documentProcessing.
            filteredFeatures = new HashSet<>(FeatureExtractorHashUtils.readComponentHashes(Paths.get(filteredFeaturesFile)));
        }

        try {
            // The writer class must declare a constructor taking a File, which receives the
            // results folder.
            this.writer = writerClass.getDeclaredConstructor(File.class)
                    .newInstance(Paths.get(this.resultsFolder).toFile());
        } catch (Exception e) {
            logger.error("Can not initialize data writer", e);
        }

        // Compression is set only on writers that support it; for any other writer
        // compressFeatures has no effect.
        if (this.writer instanceof CompressionSupportWriter) {
            ((CompressionSupportWriter) this.writer).setCompression(this.compressFeatures);
        }
    }

    @Override
    public void process(final Document document) {
        try {
            AutoMLDocument automlDocument = (AutoMLDocument) document;
            // Read-only with gold elements shown, because the gold label supplies the outcome of
            // the instance.
            automlDocument.setMode(new DocumentMode().readOnly(true).showGoldElements(true));

            startDocumentProcessing(automlDocument);
            documentProcessing(automlDocument);
            endDocumentProcessing(automlDocument);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    protected void documentProcessing(AutoMLDocument document) {

        try {
            if (writer instanceof AutoMLDocumentAwareWriter) {
                ((AutoMLDocumentAwareWriter) writer).startDocument(document);
            }
            // Handed to the two-argument extractFeatures and read below only when a mapper is set.
            Map<FeatureExtractor<?>, Collection<Feature>> featuresByExtractor = new HashMap<>();
            // Without a mapper the one-argument form runs, which subclasses may override.
            List<Feature> features = autoMlFeatureMapper != null
                    ? extractFeatures(document, featuresByExtractor)
                    : extractFeatures(document);
            if (filteredFeatures != null) {
                // A feature is kept only when the hash of its name is in the allowed set.
                features = features.stream()
                        .filter(feature -> filteredFeatures.contains(FeatureExtractorHashUtils.generateHash(feature.getName())))
                        .collect(Collectors.toList());
            }
            // The mapper records which extractor produced each feature name, for the feature
            // importance report of the trained model.
            if (autoMlFeatureMapper != null) {
                // The mapper is fed from featuresByExtractor rather than from the filtered list,
                // so it also records features that the hash filter dropped.
                featuresByExtractor.forEach((extractor, extractorFeatures) -> {
                    // The id is generated the first time an extractor appears and reused after
                    // that.
                    String extractorId = extractorIds.computeIfAbsent(extractor, ComponentRegisterUtils::generateId);
                    extractorFeatures.forEach(feature ->
                            autoMlFeatureMapper.put(FeatureExtractorHashUtils.generateHash(feature.getName()), extractorId));
                });
            }

            // Only the first GoldLabel found is used; a document without one writes nothing, and a
            // document-aware writer then gets no endDocument call for it.
            Optional<GoldLabel> gold = document.findAll(GoldLabel.class).stream().findFirst();

            if (gold.isPresent()) {
                // The name of the gold label becomes the outcome, paired with the features,
                // filtered or not.
                Instance<String> instance = new Instance<>(gold.get().getName(), features);
                writer.write(instance);

                if (writer instanceof AutoMLDocumentAwareWriter) {
                    ((AutoMLDocumentAwareWriter) writer).endDocument(document);
                }
            }
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    private void createWriter() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        this.writer = writerClass.getDeclaredConstructor(File.class)
                .newInstance(Paths.get(this.resultsFolder).toFile());
    }

    public static class Builder extends BaseClassificationFeatureExtractionProcessor.Builder<TrainingClassificationFeatureExtractionProcessor, Builder> {

        private String resultsFolder;

        /**
         * False unless set, so writers that support compression write uncompressed by default.
         */
        private boolean compressFeatures = false;
        private AutoMlFeatureMapper autoMlFeatureMapper;
        private String filteredFeaturesFile;

        private Class<? extends DataWriter<String>> writerClass;

        public Builder writerClass(Class<? extends DataWriter<String>> writerClass) {
            this.writerClass = writerClass;
            return this;
        }

        public Builder compressFeatures(Boolean compressFeatures) {
            this.compressFeatures = compressFeatures;
            return this;
        }

        public Builder resultsFolder(String resultsFolder) {
            // A null folder keeps the earlier value and does not clear it.
            if (resultsFolder != null) {
                this.resultsFolder = resultsFolder;
            }
            return this;
        }

        /**
         * Receives the feature name hash and extractor id of every written feature.
         */
        public Builder autoMlFeatureMapper(AutoMlFeatureMapper autoMlFeatureMapper) {
            this.autoMlFeatureMapper = autoMlFeatureMapper;
            return this;
        }

        /**
         * File of feature name hashes, one a line; only those features are written.
         */
        public Builder filteredFeaturesFile(String filteredFeaturesFile) {
            this.filteredFeaturesFile = filteredFeaturesFile;
            return this;
        }

        @Override
        public TrainingClassificationFeatureExtractionProcessor build() {
            return new TrainingClassificationFeatureExtractionProcessor(this);
        }
    }

}
