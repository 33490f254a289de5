package com.dorsadex.nlp.uima.liblinear;

import com.google.common.math.DoubleMath;
import com.dorsadex.mlbridge.instance.Instance;
import com.dorsadex.mlbridge.ml.codec.outcome.impl.StringToIntegerOutcomeEncoder;
import com.dorsadex.nlp.uima.encoder.InMemoryFeatureEncoder;

import de.bwaldvogel.liblinear.FeatureNode;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Writes training items in liblinear text format, one item per line.
 */
public abstract class BaseSvmStringOutcomeDataWriter extends BaseMLDataWriter<FeatureNode[], String, Integer> {

    /**
     * Constructs a new data writer which saves to the given file.
     *
     * @param trainingDataFile An empty or newly created file to store incoming items.
     */
    public BaseSvmStringOutcomeDataWriter(File trainingDataFile) throws FileNotFoundException {
        this(trainingDataFile, null);
    }

    /**
     * Constructs a new data writer which saves to the given file.
     *
     * @param trainingDataFile An empty or newly created file to store incoming items.
     * @param preferredOrder   JSON preferred order of outcomes; when given, {@link StringToIntergerPreferredOrderOutcomeEncoder}
     *                         is used so that the listed categories get the lowest possible indexes
     */
    public BaseSvmStringOutcomeDataWriter(File trainingDataFile, String preferredOrder) throws FileNotFoundException {
        super(trainingDataFile);
        if (preferredOrder != null) {
            setOutcomeEncoder(new StringToIntergerPreferredOrderOutcomeEncoder(preferredOrder));
        } else {
            setOutcomeEncoder(new StringToIntegerOutcomeEncoder());
        }
        setFeaturesEncoder(new InMemoryFeatureEncoder());

    }

    @Override
    public void write(final Instance<String> item) {
        FeatureNode[] features = classifierBuilder.getFeaturesEncoder().encodeAll(item.getFeatures());
        Integer outcome = classifierBuilder.getOutcomeEncoder().encode(item.getOutcome());
        // Line layout is "<outcome> <index>:<value> ...".
        trainingDataWriter.print(outcome);

        StringBuilder builder = new StringBuilder();
        for (FeatureNode feature : features) {
            builder.append(" ").append(feature.index).append(":");
            // Integral values are written without a fraction. For example, 1.0 becomes "1", while
            // 0.25 stays "0.25".
            if (DoubleMath.isMathematicalInteger(feature.value)) {
                builder.append((int) feature.value);
            } else {
                builder.append(feature.value);
            }
        }
        trainingDataWriter.print(builder.toString());
        trainingDataWriter.println();
    }

}
