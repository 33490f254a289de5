/*
 * Extends the jar-packaging builder with a features encoder and an outcome encoder that travel
 * with the model. Saving first writes the manifest through the parent, then serializes both
 * encoders, features first, into one file. Packaging copies that file into the jar after the
 * parent's entries, and unpacking reads the encoders back in the same order. Encoders still null
 * at saving are written as nulls and read back as nulls.
 */
package com.dorsadex.mlbridge.ml.classifier.jar;

import com.dorsadex.mlbridge.ml.Classifier;
import com.dorsadex.mlbridge.ml.ClassifierBuilder;
import com.dorsadex.mlbridge.ml.codec.features.FeaturesEncoder;
import com.dorsadex.mlbridge.ml.codec.outcome.OutcomeEncoder;
import com.dorsadex.mlbridge.util.JarStreams;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import org.apache.commons.io.input.CloseShieldInputStream;

/**
 * A jar classifier builder that also stores the features and outcome encoders: they are written
 * to the training directory with the manifest, and packaged into the model jar before the model.
 */
public abstract class EncodingJarClassifierBuilder<ENCODED_FEATURES_TYPE, OUTCOME_TYPE, ENCODED_OUTCOME_TYPE>
        extends JarClassifierBuilder<Classifier<OUTCOME_TYPE>>
        implements ClassifierBuilder<ENCODED_FEATURES_TYPE, OUTCOME_TYPE, ENCODED_OUTCOME_TYPE> {

    /**
     * One name serves both the file in the training directory and the jar entry, so packaging and
     * unpacking agree on it.
     */
    public static final String ENCODERS_FILE_NAME = "encoders.ser";

    protected FeaturesEncoder<ENCODED_FEATURES_TYPE> featuresEncoder;

    protected OutcomeEncoder<OUTCOME_TYPE, ENCODED_OUTCOME_TYPE> outcomeEncoder;

    @Override
    public FeaturesEncoder<ENCODED_FEATURES_TYPE> getFeaturesEncoder() {
        return featuresEncoder;
    }

    @Override
    public void setFeaturesEncoder(FeaturesEncoder<ENCODED_FEATURES_TYPE> featuresEncoder) {
        this.featuresEncoder = featuresEncoder;
    }

    @Override
    public OutcomeEncoder<OUTCOME_TYPE, ENCODED_OUTCOME_TYPE> getOutcomeEncoder() {
        return outcomeEncoder;
    }

    @Override
    public void setOutcomeEncoder(OutcomeEncoder<OUTCOME_TYPE, ENCODED_OUTCOME_TYPE> outcomeEncoder) {
        this.outcomeEncoder = outcomeEncoder;
    }

    @Override
    public void saveToTrainingDirectory(File trainingDirectory) throws IOException {
        super.saveToTrainingDirectory(trainingDirectory);
        // The parent call has already created the directory. The features encoder is written
        // first, and reading relies on that order.
        try (ObjectOutputStream stream = new ObjectOutputStream(new java.io.FileOutputStream(getEncodersFile(trainingDirectory)))) {
            stream.writeObject(featuresEncoder);
            stream.writeObject(outcomeEncoder);
        }
    }

    @Override
    protected void packageClassifier(File trainingDirectory, JarOutputStream modelStream) throws IOException {
        // Parent entries go first and the encoders entry follows them, because unpacking expects
        // the entries in exactly this order.
        super.packageClassifier(trainingDirectory, modelStream);
        JarStreams.putNextJarEntry(modelStream, ENCODERS_FILE_NAME, getEncodersFile(trainingDirectory));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void unpackageClassifier(JarInputStream modelStream) throws IOException {
        super.unpackageClassifier(modelStream);
        // Throws unless the next file entry is the encoders file, so the packaging order must
        // match.
        JarStreams.getNextJarEntry(modelStream, ENCODERS_FILE_NAME);
        // the jar stream stays open for the entries after the encoders
        try (ObjectInputStream stream = new ObjectInputStream(new CloseShieldInputStream(modelStream))) {
            // Only the raw encoder types are checked by these casts, so mismatched type arguments
            // go unnoticed until the encoders are used.
            featuresEncoder = (FeaturesEncoder<ENCODED_FEATURES_TYPE>) stream.readObject();
            outcomeEncoder = (OutcomeEncoder<OUTCOME_TYPE, ENCODED_OUTCOME_TYPE>) stream.readObject();
        } catch (ClassNotFoundException e) {
            // A serialized class missing from the classpath surfaces as an IOException, which
            // keeps the method's declared exception type.
            throw new IOException(e);
        }
    }

    private static File getEncodersFile(File trainingDirectory) {
        return new File(trainingDirectory, ENCODERS_FILE_NAME);
    }
}
