package com.dorsadex.nlp.uima.liblinear;

import com.google.common.math.DoubleMath;
import com.dorsadex.nlp.uima.encoder.InMemoryFeatureEncoder;

import de.bwaldvogel.liblinear.FeatureNode;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

import org.cleartk.ml.Classifier;
import org.cleartk.ml.CleartkProcessingException;
import org.cleartk.ml.Instance;
import org.cleartk.ml.encoder.outcome.StringToIntegerOutcomeEncoder;
import org.cleartk.ml.jar.ClassifierBuilder_ImplBase;
import org.cleartk.ml.jar.DataWriter_ImplBase;

/**
 * Class implements outcome data writer for String type outcome
 *
 * @param <CLASSIFIER_BUILDER_TYPE> the type that will be used to build the classifier.
 */
public abstract class BaseSvmStringOutcomeDataWriter<CLASSIFIER_BUILDER_TYPE extends ClassifierBuilder_ImplBase<? extends Classifier<String>, FeatureNode[], String, Integer>>
        extends DataWriter_ImplBase<CLASSIFIER_BUILDER_TYPE, FeatureNode[], String, Integer> {

    /**
     * Non-integral values are printed with %s, e.g. index 5 and value 0.25 gives " 5:0.25".
     */
    public static final String DOUBLE_VALUE = " %d:%s";
    /**
     * Integral values are printed with no fraction, e.g. index 5 and value 3.0 gives " 5:3".
     */
    public static final String INTEGER_VALUE = " %d:%.0f";

    /**
     * @param outputDirectory The directory where the training data will be written.
     * @throws FileNotFoundException if training data file for writing cannot be created
     */
    public BaseSvmStringOutcomeDataWriter(File outputDirectory) throws FileNotFoundException {
        this(outputDirectory, null);
    }

    /**
     * @param outputDirectory     output dir
     * @param outcomeLabelOrderer outcome order (list of list)
     * @throws FileNotFoundException if training data file for writing cannot be created
     */
    public BaseSvmStringOutcomeDataWriter(File outputDirectory, String outcomeLabelOrderer) throws FileNotFoundException {
        super(outputDirectory);
        // With a class-order JSON, outcomes get indices in the preferred order. Otherwise the
        // default string-to-integer encoder is used.
        if (outcomeLabelOrderer != null)
            setOutcomeEncoder(new StringToIntergerPreferredOrderOutcomeEncoder(outcomeLabelOrderer));
        else
            setOutcomeEncoder(new StringToIntegerOutcomeEncoder());

        setFeaturesEncoder(new InMemoryFeatureEncoder());
    }

    @Override
    public void write(Instance<String> instance) throws CleartkProcessingException {
        try {
            super.write(instance);
        } catch (Exception e) {
            // The cause is unwrapped when present, so the underlying error is reported instead of
            // its wrapper.
            throw e.getCause() != null ? new CleartkProcessingException(e.getCause()) : new CleartkProcessingException(e);
        }
    }

    @Override
    protected void writeEncoded(FeatureNode[] encodedFeatures, Integer encodedOutcome) {
        // Each line is the outcome index followed by index:value pairs, e.g. "2 1:1 7:0.5".
        trainingDataWriter.print(encodedOutcome);
        for (FeatureNode feature : encodedFeatures) {
            // Locale.US keeps the output the same whatever the default locale is.
            trainingDataWriter.format(Locale.US, DoubleMath.isMathematicalInteger(feature.value) ? INTEGER_VALUE : DOUBLE_VALUE, feature.index, feature.value);
        }
        trainingDataWriter.println();
    }

}
