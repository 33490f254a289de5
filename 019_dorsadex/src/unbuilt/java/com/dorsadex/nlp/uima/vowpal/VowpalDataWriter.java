package com.dorsadex.nlp.uima.vowpal;

import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.cleartk.ml.CleartkProcessingException;
import org.cleartk.ml.encoder.features.NameNumber;
import org.cleartk.ml.jar.DataWriter_ImplBase;

/**
 * A {@link org.cleartk.ml.DataWriter DataWriter} that writes Vowpal-format training data, encoding
 * outcomes with {@link VWOutcomeEncoder} and features with {@link VowpalFeatureEncoder}.
 *
 */
public class VowpalDataWriter
    extends DataWriter_ImplBase<VowpalStringOutcomeClassifierBuilder, List<NameNumber>, String, Integer>
{
    /**
     * Creates a DataWriter that writes Vowpal-format training data for multi-class classification.
     *
     * @param outputDirectory
     *            The directory the training data is written to.
     * @throws FileNotFoundException
     *             The exception is thrown when a {@link java.io.PrintWriter PrintWriter} cannot be created
     *             for the training data file.
     */
    public VowpalDataWriter(File outputDirectory) throws FileNotFoundException {
        // This constructor defaults to multi-class labels, unlike the annotator parameter, which
        // defaults to false.
        this(outputDirectory, true);
    }

    /**
     * Creates a DataWriter that writes Vowpal-format training data.
     *
     * @param outputDirectory
     *            The directory the training data is written to.
     * @param multiClassClassification - labels are numbered 1, 2, 3, ... if true; otherwise -1, 1 for binary classification.
     * @throws FileNotFoundException
     *             The exception is thrown when a {@link java.io.PrintWriter PrintWriter} cannot be created
     *             for the training data file.
     */
    public VowpalDataWriter(File outputDirectory, boolean multiClassClassification) throws FileNotFoundException {
        super(outputDirectory);
        VWOutcomeEncoder encoder;
        // Binary labels are -1 for the first outcome seen and 1 for the second. A third outcome
        // would get 3.
        if (!multiClassClassification)
            encoder = new VWOutcomeEncoder(-1, 2);
        else
            encoder = new VWOutcomeEncoder(1, 1);
        this.setOutcomeEncoder(encoder);
        this.setFeaturesEncoder(new VowpalFeatureEncoder());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected VowpalStringOutcomeClassifierBuilder newClassifierBuilder() {
        return new VowpalStringOutcomeClassifierBuilder();
    }

    @Override
    protected void writeEncoded(List<NameNumber> features, Integer outcome) throws CleartkProcessingException {
        // print the outcome
        this.trainingDataWriter.print(outcome);
        this.trainingDataWriter.print(" |");

        // print all of the feature name-value pairs
        for (NameNumber feature : features) {
            // A bare feature name means value 1 in Vowpal input, so null or 1 is written without a
            // value. Zero-valued features are left out, e.g. {a:1, b:0, c:0.5} with label 1 gives
            // "1 | a c:0.5".
            if (feature.number == null || VowpalUtils.isEqualsToOne(feature.number.doubleValue())) {
                this.trainingDataWriter.print(" " + feature.name);
            } else if (!VowpalUtils.isEqualsToZero(feature.number.doubleValue())) {
                this.trainingDataWriter.print(" " + feature.name + ":" + FeatureFileUtils.formatValue(feature.number));
            }
        }
        this.trainingDataWriter.println();
    }
}
