/*
 * Restores a features encoder and an outcome encoder from one Java-serialized file, reading them
 * in the same order that EncodersWriter writes them.
 */
package com.dorsadex.mlbridge.ml.codec.reader;

import com.dorsadex.mlbridge.ml.codec.features.FeaturesEncoder;
import com.dorsadex.mlbridge.ml.codec.outcome.OutcomeEncoder;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

public class EncodersReader<I, O, F> {

    private File encodersFile;

    private OutcomeEncoder<I,O> outcomeEncoder;

    private FeaturesEncoder<F> featuresEncoder;

    public EncodersReader(File encodersFile) {
        this.encodersFile = encodersFile;
        // Reading happens in the constructor, so the getters return ready values. A missing or
        // unreadable file makes construction fail.
        readEncoders();
    }

    public OutcomeEncoder<I, O> getOutcomeEncoder() {
        return outcomeEncoder;
    }

    public FeaturesEncoder<F> getFeaturesEncoder() {
        return featuresEncoder;
    }

    private void readEncoders() {
        try (ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(encodersFile)))){
            // The read order must match the write order (features first, then outcome), or the
            // casts throw. Generic parameters are not checked at runtime.
            featuresEncoder = (FeaturesEncoder<F>) ois.readObject();
            outcomeEncoder = (OutcomeEncoder<I,O>) ois.readObject();
        } catch (Exception e) {
            // Every failure, including I/O, class-not-found and cast errors, is wrapped in
            // SdkException.
            throw new SdkException(e);
        }
    }
}
