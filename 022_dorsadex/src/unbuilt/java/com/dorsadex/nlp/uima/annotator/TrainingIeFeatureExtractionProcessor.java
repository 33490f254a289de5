/*
 * Feature extraction for training: initialization builds an output writer by reflection, loads an
 * optional set of filtered feature hashes, parses a JSON list of NER candidates, and passes these
 * and the inherited search, focus and scored classes, chunking and executor into an
 * AutoMLDefaultFeatureInstanceCreator. For each document, process switches it to a read-only view
 * with gold elements hidden, fills its cache from the index builder, and runs instance creation
 * between the executor's startDocument and endDocument calls. initialize must run before process.
 * destroy shuts down the executor and then finishes the writer. Checked failures are rethrown as
 * SdkException.
 */
package com.dorsadex.nlp.uima.annotator;

import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.nlp.uima.annotator.instance.AutoMLDefaultFeatureInstanceCreator;
import com.dorsadex.nlp.uima.api.writer.CompressionSupportWriter;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDestroy;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.cleartk.ml.DataWriter;

/**
 * This annotator extracts and stores features that will be used for classification
 */
public class TrainingIeFeatureExtractionProcessor<S extends Element, F extends Element, C extends Chunk>
        extends BaseIeFeatureExtractionProcessor<S, F, C> {

    /**
     * Must declare a constructor taking a single File that reflection can call, or createWriter
     * fails.
     */
    private final Class<? extends DataWriter<String>> writerClass;
    private final String feOutputFolder;
    /**
     * The builder defaults this to -1 and it is handed unchanged to the instance creator.
     */
    private final int windowSizeAroundGoldAndNer;
    /**
     * A JSON array of strings; the builder default "[]" parses to an empty list.
     */
    private final String nerCandidatesJson;
    private final boolean removeDupValueTokens;
    private final boolean ignoreSameDocument;
    private final boolean skipPagesWithoutGolds;
    private final boolean compressFeatures;
    /**
     * Null means no filter file, so loadFilteredFeatures yields null.
     */
    private final String filteredFeaturesFile;
    /**
     * Not final because it is created in initialize; it stays null if initialization fails first,
     * which destroy checks for.
     */
    private DataWriter<String> writer;

    private AutoMLDefaultFeatureInstanceCreator<S, F, C> featureInstanceCreator;

    public TrainingIeFeatureExtractionProcessor(Builder<S, F, C> builder) {
        super(builder);
        this.writerClass = builder.writerClass;
        this.windowSizeAroundGoldAndNer = builder.windowSizeAroundGoldAndNer;
        this.nerCandidatesJson = builder.nerCandidatesJson;
        this.removeDupValueTokens = builder.removeDupValueTokens;
        this.ignoreSameDocument = builder.ignoreSameDocument;
        this.skipPagesWithoutGolds = builder.skipPagesWithoutGolds;
        this.compressFeatures = builder.compressFeatures;
        this.filteredFeaturesFile = builder.filteredFeaturesFile;
        this.feOutputFolder = builder.feOutputFolder;
    }

    @OnInit
    @Override
    public void initialize() {
        try {
            // The order is base setup, then the writer, then the filter set, then the creator; the
            // writer must exist before the creator because it is passed in as its dataWriter.
            super.initialize();
            createWriter();
            Set<Long> filteredFeatures = loadFilteredFeatures();
            // With the default "[]" this produces an empty list.
            List<String> nerCandidates = GsonUtils.GSON.fromJson(nerCandidatesJson, GsonUtils.TYPE_LIST_STRING);
            this.featureInstanceCreator = new AutoMLDefaultFeatureInstanceCreator.Builder<S, F, C>()
                    .searchClass(searchTClass)
                    .focusClass(focusTClass)
                    .scoredAnnotationClass(scoredAnnotationClass)
                    .chunking(chunking)
                    .nerCandidates(nerCandidates)
                    .skipPagesWithoutGolds(skipPagesWithoutGolds)
                    .ignoreSameDocument(ignoreSameDocument)
                    .windowSizeAroundGoldAndNer(windowSizeAroundGoldAndNer)
                    .removeDupValueTokens(removeDupValueTokens)
                    .extractorExecutor(featureExtractionExecutor)
                    .dataWriter(writer)
                    .filteredFeatures(filteredFeatures)
                    .build();
        } catch (Exception e) {
            // Reflection, parsing and file-reading failures all surface as one unchecked
            // SdkException, so a bad configuration stops initialization.
            throw new SdkException(e);
        }
    }

    @Override
    public void process(Document document) {
        try {
            // Only AutoMLDocument inputs are supported; any other Document fails the cast, and
            // that error is wrapped in SdkException below.
            AutoMLDocument automLDocument = (AutoMLDocument) document;
            // The mode is set before the cache is built and extraction starts, so every extractor
            // sees the read-only view without gold elements.
            automLDocument.setMode(new DocumentMode().readOnly(true).showGoldElements(false));
            // The cache is built from the index data that the base class collected from the
            // extractors.
            automLDocument.initializeCache(indexBuilder.getIndexes());
            featureExtractionExecutor.startDocument(automLDocument, focusTClass);

            // If creation throws, endDocument below is not reached for this document, and the
            // exception is wrapped.
            createFeatureInstances(automLDocument);

            featureExtractionExecutor.endDocument(automLDocument);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    @OnDestroy
    @Override
    public void destroy() {
        // The executor is destroyed first, then the writer is finished; a writer failure is
        // rethrown after the executor is already gone.
        featureExtractionExecutor.destroy();
        if (writer != null) {
            try {
                writer.finish();
            } catch (Exception e) {
                throw new SdkException(e);
            }
        }
    }

    private void createWriter() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        // feOutputFolder must be set, because Paths.get rejects null; writerClass must also be
        // set.
        this.writer = writerClass
                .getDeclaredConstructor(File.class)
                .newInstance(Paths.get(feOutputFolder).toFile());
        // Only writers implementing CompressionSupportWriter receive the compressFeatures flag;
        // other writers ignore it.
        if (writer instanceof CompressionSupportWriter) {
            ((CompressionSupportWriter) writer).setCompression(compressFeatures);
        }
    }

    private Set<Long> loadFilteredFeatures() {
        // The hashes read from the file are copied into a HashSet, which drops duplicates; with no
        // file the creator gets null rather than an empty set.
        return filteredFeaturesFile != null ? new HashSet<>(FeatureExtractorHashUtils.readComponentHashes(Paths.get(filteredFeaturesFile))) : null;
    }

    private void createFeatureInstances(AutoMLDocument document) throws AnalysisEngineProcessException {
        featureInstanceCreator.create(document);
    }

    public static class Builder<S extends Element, F extends Element, C extends Chunk>
            extends BaseIeFeatureExtractionProcessor.Builder<S, F, C, TrainingIeFeatureExtractionProcessor<S, F, C>, Builder<S, F, C>> {
        /**
         * Defaults: window size -1, an empty JSON list of candidates, and every flag false.
         */
        private int windowSizeAroundGoldAndNer = -1;
        private String nerCandidatesJson = "[]";
        private boolean removeDupValueTokens = false;
        private boolean ignoreSameDocument = false;
        private boolean skipPagesWithoutGolds = false;
        private boolean compressFeatures = false;
        private String filteredFeaturesFile;
        /**
         * writerClass and feOutputFolder have no defaults and must be set before build, or
         * initialize fails.
         */
        private Class<? extends DataWriter<String>> writerClass;
        private String feOutputFolder;

        public Builder(Class<S> searchTClass, Class<F> focusTClass, Class<C> scoredAnnotationClass) {
            super(searchTClass, focusTClass, scoredAnnotationClass);
        }

        public Builder<S, F, C> writerClass(Class<? extends DataWriter<String>> writerClass) {
            this.writerClass = writerClass;
            return this;
        }

        public Builder<S, F, C> windowSizeAroundGoldAndNer(int windowSizeAroundGoldAndNer) {
            this.windowSizeAroundGoldAndNer = windowSizeAroundGoldAndNer;
            return this;
        }

        public Builder<S, F, C> nerCandidatesJson(String nerCandidatesJson) {
            this.nerCandidatesJson = nerCandidatesJson;
            return this;
        }

        public Builder<S, F, C> removeDupValueTokens(boolean removeDupValueTokens) {
            this.removeDupValueTokens = removeDupValueTokens;
            return this;
        }

        public Builder<S, F, C> ignoreSameDocument(boolean ignoreSameDocument) {
            this.ignoreSameDocument = ignoreSameDocument;
            return this;
        }

        public Builder<S, F, C> skipPagesWithoutGolds(boolean skipPagesWithoutGolds) {
            this.skipPagesWithoutGolds = skipPagesWithoutGolds;
            return this;
        }

        public Builder<S, F, C> compressFeatures(boolean compressFeatures) {
            this.compressFeatures = compressFeatures;
            return this;
        }

        public Builder<S, F, C> filteredFeaturesFile(String filteredFeaturesFile) {
            this.filteredFeaturesFile = filteredFeaturesFile;
            return this;
        }

        public Builder<S, F, C> feOutputFolder(String feOutputFolder) {
            this.feOutputFolder = feOutputFolder;
            return this;
        }

        @Override
        public TrainingIeFeatureExtractionProcessor<S, F, C> build() {
            return new TrainingIeFeatureExtractionProcessor<>(this);
        }
    }

}
