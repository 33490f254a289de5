package com.dorsadex.automl.fe.annotator;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.nlp.uima.api.writer.AutoMLDocumentAwareWriter;
import com.dorsadex.nlp.uima.api.writer.CompressionSupportWriter;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.GoldLabel;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import org.cleartk.ml.DataWriter;
import org.cleartk.ml.Feature;
import org.cleartk.ml.Instance;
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

    public TrainingClassificationFeatureExtractionProcessor(final Builder builder) {
        super(builder);

        this.compressFeatures = builder.compressFeatures;
        this.writerClass = builder.writerClass;
        this.resultsFolder = builder.resultsFolder;
    }

    @Override
    @OnInit
    public void initialize() {
        super.initialize();

        try {
            // The writer class must declare a constructor taking a File, which here is
            // resultsFolder. A failure is logged and not rethrown.
            this.writer = writerClass.getDeclaredConstructor(File.class)
                    .newInstance(Paths.get(this.resultsFolder).toFile());
        } catch (Exception e) {
            logger.error("Can not initialize data writer", e);
        }

        // Only writers supporting compression receive the flag; for any other writer the flag has
        // no effect.
        if (this.writer instanceof CompressionSupportWriter) {
            ((CompressionSupportWriter) this.writer).setCompression(this.compressFeatures);
        }
    }

    @Override
    public void process(final Document document) {
        try {
            AutoMLDocument automlDocument = (AutoMLDocument) document;
            // Gold elements stay visible because the gold label supplies the training outcome.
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
            // Document-aware writers are told about the document before features are extracted.
            if (writer instanceof AutoMLDocumentAwareWriter) {
                ((AutoMLDocumentAwareWriter) writer).startDocument(document);
            }
            List<Feature> features = extractFeatures(document);

            // Only the first GoldLabel is used. A document without one yields no instance.
            Optional<GoldLabel> gold = document.findAll(GoldLabel.class).stream().findFirst();

            if (gold.isPresent()) {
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

        private boolean compressFeatures = false;

        private Class<? extends DataWriter<String>> writerClass;

        public Builder writerClass(Class<? extends DataWriter<String>> writerClass) {
            this.writerClass = writerClass;
            return this;
        }

        /**
         * A null argument throws NullPointerException when it is unboxed into the boolean field.
         */
        public Builder compressFeatures(Boolean compressFeatures) {
            this.compressFeatures = compressFeatures;
            return this;
        }

        public Builder resultsFolder(String resultsFolder) {
            // A null argument keeps the previously set folder.
            if (resultsFolder != null) {
                this.resultsFolder = resultsFolder;
            }
            return this;
        }

        @Override
        public TrainingClassificationFeatureExtractionProcessor build() {
            return new TrainingClassificationFeatureExtractionProcessor(this);
        }
    }

}
