/*
 * Opens the training data file of a classifier builder in the output directory when constructed
 * and leaves writing instances to subclasses through the protected trainingDataWriter. finish
 * closes that file before saving the encoders and the builder into the same directory. The builder
 * holds the encoders, so the setters only forward to it.
 */
package com.dorsadex.nlp.uima.liblinear;

import com.dorsadex.mlbridge.ml.ClassifierBuilder;
import com.dorsadex.mlbridge.ml.DataWriter;
import com.dorsadex.mlbridge.ml.codec.features.FeaturesEncoder;
import com.dorsadex.mlbridge.ml.codec.outcome.OutcomeEncoder;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Base of the data writers that encode each instance with the encoders of their classifier
 * builder and print it to the builder's training data file in the output directory. finish()
 * closes the file and saves the encoders and the builder's manifest beside it, so the directory
 * can be trained and packaged.
 */
public abstract class BaseMLDataWriter<ENCODED_FEATURES_TYPE, OUTCOME_TYPE, ENCODED_OUTCOME_TYPE>
        implements DataWriter<OUTCOME_TYPE> {

    protected final File outputDirectory;

    protected final ClassifierBuilder<ENCODED_FEATURES_TYPE, OUTCOME_TYPE, ENCODED_OUTCOME_TYPE> classifierBuilder;

    protected PrintWriter trainingDataWriter;

    public BaseMLDataWriter(File outputDirectory) throws FileNotFoundException {
        this.outputDirectory = outputDirectory;
        // The directory is created before the file is opened, since PrintWriter cannot create a
        // file in a missing directory and would throw FileNotFoundException.
        this.outputDirectory.mkdirs();
        // newClassifierBuilder runs inside this constructor, before any subclass field
        // initializer, so an implementation must not rely on subclass fields.
        this.classifierBuilder = newClassifierBuilder();
        this.trainingDataWriter = new PrintWriter(classifierBuilder.getTrainingDataFile(outputDirectory));
    }

    public void setFeaturesEncoder(FeaturesEncoder<ENCODED_FEATURES_TYPE> featuresEncoder) {
        classifierBuilder.setFeaturesEncoder(featuresEncoder);
    }

    public void setOutcomeEncoder(OutcomeEncoder<OUTCOME_TYPE, ENCODED_OUTCOME_TYPE> outcomeEncoder) {
        classifierBuilder.setOutcomeEncoder(outcomeEncoder);
    }

    public File getOutputDirectory() {
        return outputDirectory;
    }

    @Override
    public void finish() {
        // Closing first flushes every buffered instance to the file before the encoders and
        // manifest are written beside it.
        trainingDataWriter.close();
        try {
            classifierBuilder.getFeaturesEncoder().finalizeFeatureSet(outputDirectory);
            classifierBuilder.getOutcomeEncoder().finalizeOutcomeSet(outputDirectory);
            classifierBuilder.saveToTrainingDirectory(outputDirectory);
        } catch (IOException e) {
            // An IOException from any of the three saving steps is rethrown wrapped in
            // SdkException; the data file is already closed by then.
            throw new SdkException(e);
        }
    }

    protected abstract ClassifierBuilder<ENCODED_FEATURES_TYPE, OUTCOME_TYPE, ENCODED_OUTCOME_TYPE> newClassifierBuilder();
}
