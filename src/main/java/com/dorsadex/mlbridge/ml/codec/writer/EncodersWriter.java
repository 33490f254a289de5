/*
 * Serializes a features encoder and an outcome encoder, in that order, into one file that
 * EncodersReader reads back.
 */
package com.dorsadex.mlbridge.ml.codec.writer;

import com.dorsadex.mlbridge.ml.codec.features.FeaturesEncoder;
import com.dorsadex.mlbridge.ml.codec.outcome.OutcomeEncoder;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

public class EncodersWriter<I, O, F> {

    private OutcomeEncoder<I,O> outcomeEncoder;

    private FeaturesEncoder<F> featuresEncoder;

    private File encodersFile;

    public EncodersWriter(OutcomeEncoder<I,O> outcomeEncoder, FeaturesEncoder<F> encoder, File encodersFile) {
        this.outcomeEncoder = outcomeEncoder;
        this.featuresEncoder = encoder;
        this.encodersFile = encodersFile;
    }

    /**
     * Each call opens the file with FileOutputStream's default mode, so it overwrites any earlier
     * contents rather than appending.
     */
    public void write(){
        try (ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(this.encodersFile)))){
            // The features encoder goes first because EncodersReader reads it first.
            oos.writeObject(featuresEncoder);
            oos.writeObject(outcomeEncoder);
        } catch (Exception e) {
            // Both encoders must be Serializable. A NotSerializableException or any I/O error is
            // wrapped in SdkException.
            throw new SdkException(e);
        }
    }

}
