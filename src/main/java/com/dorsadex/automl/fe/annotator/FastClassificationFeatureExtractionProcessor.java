/*
 * Extracts features from each classification document and writes them to one CSV file per
 * document, while also collecting them across documents for frequency and duplicate filtering.
 * initialize must run first: it resolves the configured extractor ids in a component register,
 * runs their init lifecycle and wraps them in a time-limited executor. process then prepares each
 * document's cache and runs the document-start hooks, runs every extractor on the first Content
 * element, and writes the non-zero features with the gold label. The document is then completed.
 * getFilteredFeatures stops the filter and returns the surviving feature hashes, so it belongs
 * after the last document.
 */
package com.dorsadex.automl.fe.annotator;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.automl.filter.AutoMLDuplicatesFeatureFilter;
import com.dorsadex.automl.filter.AutoMLFeaturesFilterExecutor;
import com.dorsadex.automl.filter.AutoMLMinFrequencyFilter;
import com.dorsadex.automl.register.ComponentRegister;
import com.dorsadex.automl.register.ComponentRegisterUtils;
import com.dorsadex.automl.search.heuristic.util.HeuristicUtils;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.feature.executor.AutoMLFocusFeatures;
import com.dorsadex.nlp.uima.util.timeout.TimeLimitComponentExecutor;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.nlp.uima.model.cache.DefaultCacheBuilder;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Content;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.GoldLabel;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Feature extraction processor receives document as the input and extracts features.
 * <p>
 * Extracted features of each document are stored in a csv file named after the document.
 * <p>
 * File with features is located in feResultFolder
 */
public class FastClassificationFeatureExtractionProcessor implements AutoMLProcessor {
    private final static Logger logger =
            LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private String languageModelFolder;
    private String feConfigFolder;
    private String feRegistryFolder;
    private String feResultFolder;
    private String executionName;
    private int minFeaturesFrequency;
    private boolean compressFeatures;
    private int feTimeLimit;
    private int numOfTimeoutsToBan;
    private boolean interruptOnTimeout;

    /**
     * Component register with all available fe
     */
    private ComponentRegister componentRegister;

    /**
     * Map of extractors to ids
     */
    private Map<FeatureExtractor, String> extractorsMap = new HashMap<>();

    /**
     * Mapping from features to extractors
     */
    private Map<String, FeatureExtractor> featuresToExtractorsMap = new HashMap<>();

    private AutoMLFeaturesFilterExecutor featuresFilterExecutor;

    protected DefaultCacheBuilder indexBuilder = new DefaultCacheBuilder();

    protected TimeLimitComponentExecutor<FeatureExtractor> componentExecutor;

    private final List<FeatureExtractor> extractors = new ArrayList<>();

    private final LifecycleEventExecutor lifecycleExecutor = LifecycleEventExecutor.getInstance();

    /**
     * Only the Builder can call this; each setting is copied once and is not changed afterwards.
     */
    private FastClassificationFeatureExtractionProcessor(Builder builder) {
        languageModelFolder = builder.languageModelFolder;
        feConfigFolder = builder.feConfigFolder;
        feRegistryFolder = builder.feRegistryFolder;
        feResultFolder = builder.feResultFolder;
        executionName = builder.executionName;
        minFeaturesFrequency = builder.minFeaturesFrequency;
        compressFeatures = builder.compressFeatures;
        feTimeLimit = builder.feTimeLimit;
        numOfTimeoutsToBan = builder.numOfTimeoutsToBan;
        interruptOnTimeout = builder.interruptOnTimeout;
    }

    public static class Builder {
        private String languageModelFolder;
        private String feConfigFolder;
        private String feRegistryFolder;
        private String feResultFolder;
        private String executionName = "default";
        /**
         * Default threshold passed to AutoMLMinFrequencyFilter when the caller gives null or never
         * sets it.
         */
        private int minFeaturesFrequency = 10;
        private boolean compressFeatures;
        /**
         * Seconds, used as the executor's check period; 60 unless a non-null value is given.
         */
        private int feTimeLimit = 60;
        private int numOfTimeoutsToBan = 3;
        private boolean interruptOnTimeout;

        public Builder() {
        }

        public Builder languageModelFolder(String languageModelFolder) {
            this.languageModelFolder = languageModelFolder;
            return this;
        }

        public Builder feConfigFolder(String feConfigFolder) {
            this.feConfigFolder = feConfigFolder;
            return this;
        }

        public Builder feRegistryFolder(String feRegistryFolder) {
            this.feRegistryFolder = feRegistryFolder;
            return this;
        }

        public Builder feResultFolder(String feResultFolder) {
            this.feResultFolder = feResultFolder;
            return this;
        }

        public Builder executionName(String executionName) {
            this.executionName = executionName;
            return this;
        }

        /**
         * A null argument keeps the current default (10), so callers can pass optional config
         * values straight through; feTimeLimit and numOfTimeoutsToBan follow the same rule.
         */
        public Builder minFeaturesFrequency(Integer minFeaturesFrequency) {
            if (minFeaturesFrequency != null) {
                this.minFeaturesFrequency = minFeaturesFrequency;
            }
            return this;
        }

        public Builder compressFeatures(boolean compressFeatures) {
            this.compressFeatures = compressFeatures;
            return this;
        }

        public Builder feTimeLimit(Integer feTimeLimit) {
            if (feTimeLimit != null) {
                this.feTimeLimit = feTimeLimit;
            }
            return this;
        }

        public Builder numOfTimeoutsToBan(Integer numOfTimeoutsToBan) {
            if (numOfTimeoutsToBan != null) {
                this.numOfTimeoutsToBan = numOfTimeoutsToBan;
            }
            return this;
        }

        public Builder interruptOnTimeout(boolean interruptOnTimeout) {
            this.interruptOnTimeout = interruptOnTimeout;
            return this;
        }

        public FastClassificationFeatureExtractionProcessor build() {
            return new FastClassificationFeatureExtractionProcessor(this);
        }
    }

    @OnInit
    public void initialize() {
        // The filter executor receives every document's features in extractFocusFeatures and
        // applies both filters to them together; the minimum frequency is fixed here from the
        // builder.
        featuresFilterExecutor = new AutoMLFeaturesFilterExecutor(ImmutableList.of(
                new AutoMLMinFrequencyFilter(minFeaturesFrequency),
                new AutoMLDuplicatesFeatureFilter()));

        // The only init parameter handed to the extractors is the language model folder, copied
        // into a mutable map before the lifecycle init call.
        Map<String, Object> params = Collections.singletonMap("languageModelFolder", languageModelFolder);

        componentRegister = new ComponentRegister(Paths.get(feRegistryFolder));

        // Replaces the initial HashMap with the identity-keyed map, and throws SdkException if any
        // configured id is unknown, so initialization stops before any folder is created.
        extractorsMap = loadExtractorsMap();

        LifecycleEventExecutor.getInstance().executeInit(new ArrayList<>(extractorsMap.keySet()), new HashMap<>(params),
                indexBuilder, Content.class);

        // With no extractors the list stays empty and the executor is built over nothing, so each
        // document still gets a CSV holding only the header.
        if (extractorsMap.values().isEmpty()) {
            logger.warn("Feature extraction without configured extractorsMap");
        } else {
            extractors.addAll(extractorsMap.keySet());
        }

        //Create extractors results folder if it doesn't exist
        File file;
        file = new File(feResultFolder);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Every later extractor run goes through this executor, which checks every feTimeLimit
        // seconds and bans an extractor after numOfTimeoutsToBan timeouts, optionally interrupting
        // it.
        componentExecutor = new TimeLimitComponentExecutor.Builder<>(extractors)
                .checkPeriod(feTimeLimit, TimeUnit.SECONDS)
                .numOfTimeoutsToBan(numOfTimeoutsToBan)
                .interruptOnTimeout(interruptOnTimeout)
                .build();
    }

    /**
     * Reads the configured extractor ids and resolves them in the component register
     *
     * @return map of resolved extractors to their ids
     */
    private Map<FeatureExtractor, String> loadExtractorsMap() {
        // Ids come from extractor-ids.txt inside the config folder, not from the registry folder.
        Collection<String> ids = ComponentRegisterUtils.readComponentIds(Paths.get(feConfigFolder)
                .resolve("extractor-ids.txt"));

        // Keys compare by instance identity, so each extractor object is looked up by reference
        // rather than through its own equals and hashCode.
        Map<FeatureExtractor, String> extractors = new IdentityHashMap<>();

        for (String id : ids) {
            Optional<FeatureExtractor> extractorOptional = componentRegister.find(id);

            if (extractorOptional.isPresent()) {
                extractors.put(extractorOptional.get(), id);
            } else {
                // One unresolved id fails the whole load rather than being skipped.
                throw new SdkException(String.format("Feature extractor with id %s is not present in " +
                        "Component register", id));
            }
        }

        return extractors;
    }

    /**
     * Process document:
     * - initialize cache builder
     * - executes fe on document start events
     * - extracted fe with non-zero values are passed to the features filter
     * - all extracted fe are written into new file
     *
     * @param document - Document instance that holds extracted fe for separate file
     */
    @Override
    public void process(Document document) {
        // document is expected to be an AutoMLDocument

        AutoMLDocument autoMLDocument = (AutoMLDocument) document;

        // The document is set to read-only with gold elements visible; the gold label read in
        // writeDocumentFeatures needs them to be visible.
        autoMLDocument.setMode(
                new DocumentMode()
                        .readOnly(true)
                        .showGoldElements(true));

        // The order is required: the cache and document-start hooks must be in place before
        // extraction, and completeDocument clears the cache only after the CSV is written.
        prepareDocument(autoMLDocument);

        writeDocumentFeatures(autoMLDocument);

        completeDocument(autoMLDocument);
    }

    private void prepareDocument(AutoMLDocument document) {
        for (FeatureExtractor extractor : extractors) {
            // Index requirements are collected per extractor class before the document cache is
            // built from them.
            indexBuilder.addIndexData(lifecycleExecutor.findIndexes(extractor.getClass()), Content.class);
        }

        document.initializeCache(indexBuilder.getIndexes());

        // The controller hands out extractors one at a time; reporting onCompleted or onError
        // after each one lets the executor track timeouts and failures.
        componentExecutor.execute(controller -> {
            Optional<FeatureExtractor> extractorOptional = controller.poll();

            while (extractorOptional.isPresent()) {
                FeatureExtractor extractor = extractorOptional.get();
                try {
                    lifecycleExecutor.executeOnDocumentStart(extractor,
                            new Object[]{document, Content.class, Content.class});

                    controller.onCompleted(extractor);
                } catch (Exception ex) {
                    // A failing start hook is logged and reported, and the loop goes on to the
                    // next extractor.
                    logger.error("Error during on document start {} extractor {}", document.getId(), extractor, ex);
                    controller.onError(extractor);
                }

                extractorOptional = controller.poll();
            }
        });
    }

    private void completeDocument(AutoMLDocument document) {
        // Tells the executor the document is finished, then runs the extractors' completion hooks
        // and frees this document's cache.
        componentExecutor.onDocumentCompleted();
        lifecycleExecutor.executeOnDocumentComplete(extractors);
        document.cleanCache();
    }

    public Set<Long> getFilteredFeatures() {
        // Stops the filter before reading its result, so no further documents should be processed
        // after this call.
        featuresFilterExecutor.stop();
        return featuresFilterExecutor.getFilteredFeatures();
    }

    /**
     * Extracts fe for provided document and writes them into its csv file.
     *
     * @param document - input document
     */
    private void writeDocumentFeatures(AutoMLDocument document) {
        // The CSV name is the id's whole file name, extension included, so "doc.pdf" and "doc.txt"
        // map to doc.pdf.csv and doc.txt.csv and neither overwrites the other.
        String docName = FilenameUtils.getName(document.getId());
        Path featuresResultPath = Paths.get(feResultFolder).resolve(docName + ".csv");

        //Class label of the document is taken from its gold label
        final String documentClass = document.findAll(GoldLabel.class).iterator().next().getName();

        // Extraction runs fully before the output file is opened, so an extractor failure leaves
        // no partial CSV behind.
        AutoMLFocusFeatures features = extractFocusFeatures(document);

        // compressFeatures is passed to the writer factory; the header row is always the fixed
        // binary-class header set.
        try (CSVPrinter csvPrinter = new CSVPrinter(FeatureFileUtils.createWriter(featuresResultPath, compressFeatures),
                CSVFormat.RFC4180.withHeader(Iterables.toArray(HeuristicUtils.BINARY_CLASS_HEADERS, String.class)))) {

            features.getAllFeatures().forEach(f -> printFeatureRecord(f, documentClass, csvPrinter));

        } catch (IOException e) {
            // The cause is not attached, so the message is the only detail the caller receives.
            throw new SdkException("Error while writing feature extractor results to files");
        }
    }

    private void printFeatureRecord(Feature feature, String documentClass, CSVPrinter csvPrinter) {
        try {
            // Writes four columns: the extractor id, the hash of the feature name, the value and
            // the class. The id is found by going from feature name to extractor and then to id.
            // featuresToExtractorsMap is shared by all documents, so a name emitted by several
            // extractors maps to whichever one stored it last.
            csvPrinter.printRecord(extractorsMap.get(featuresToExtractorsMap.get(feature.getName())),
                    FeatureExtractorHashUtils.generateHash(feature.getName()), feature.getValue(), documentClass);
        } catch (IOException e) {
            // Wrapped as an unchecked SdkException because this runs inside a forEach lambda,
            // which cannot throw IOException.
            throw new SdkException("Error while writing feature extractor results.");
        }
    }

    private AutoMLFocusFeatures extractFocusFeatures(AutoMLDocument document) {
        // Only the first Content element is used as the focus; a document without one throws
        // NoSuchElementException.
        final Element coreFocus = document.findAll(Content.class).iterator().next();
        final AutoMLFocusFeatures features = new AutoMLFocusFeatures(coreFocus);

        componentExecutor.execute(controller -> {
            // Restarts the controller's polling before this second pass over the same executor,
            // which prepareDocument has already polled through.
            controller.startOver();

            Optional<FeatureExtractor> extractorOptional = controller.poll();

            while (extractorOptional.isPresent()) {
                FeatureExtractor extractor = extractorOptional.get();
                try {
                    Collection<Feature> extractedFeatures = extractor.extract(document, coreFocus);

                    // Only non-zero values are kept. For example, values 0.0, 2.0 and 0.5 leave
                    // the last two, so zero features never reach the CSV or the filter.
                    extractedFeatures = extractedFeatures.stream()
                            .filter(f -> f.getValue() != 0) // remove features with zero value
                            .collect(Collectors.toList());

                    controller.onCompleted(extractor);

                    // The name-to-extractor mapping is updated only after a successful extract; an
                    // extractor that throws is reported through onError, and none of its features
                    // are added.
                    extractedFeatures.forEach(feature -> featuresToExtractorsMap.put(feature.getName(), extractor));
                    features.add(extractor, extractedFeatures);
                } catch (Exception e) {
                    controller.onError(extractor);
                }

                extractorOptional = controller.poll();
            }
        });

        // Each document's kept features are added to the filter, which later applies the minimum
        // frequency and duplicate filters across all documents.
        featuresFilterExecutor.add(features);

        return features;
    }
}
