/*
 * Writes each instance as one Vowpal-Wabbit text line: the encoded outcome, a pipe, then the
 * encoded features. The outcome coding depends on multiClassClassification, and the
 * single-argument constructor uses the multi-class coding.
 */
package com.dorsadex.nlp.uima.vowpal;

import com.dorsadex.mlbridge.instance.Instance;
import com.dorsadex.mlbridge.ml.ClassifierBuilder;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.liblinear.BaseMLDataWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Writes instances in Vowpal-Wabbit format
 */
public class VowpalDataWriter extends BaseMLDataWriter<List<NameNumber>, String, Integer> {

    public VowpalDataWriter(final File fileName) throws FileNotFoundException {
       this(fileName, true);
    }

    public VowpalDataWriter(final File fileName, boolean multiClassClassification) throws FileNotFoundException {
        super(fileName);
        if (multiClassClassification) {
            setOutcomeEncoder(new VWOutcomeEncoder(1, 1));
        } else {
            // Binary coding gives -1 and then 1 to the first two outcomes seen.
            setOutcomeEncoder(new VWOutcomeEncoder(-1, 2));
        }
        setFeaturesEncoder(new VowpalFeatureEncoder());
    }

    @Override
    public void write(Instance<String> instance) {
        List<NameNumber> encodedFeatures = classifierBuilder.getFeaturesEncoder().encodeAll(instance.getFeatures());
        Integer encodedOutcome = classifierBuilder.getOutcomeEncoder().encode(instance.getOutcome());

        trainingDataWriter.print(encodedOutcome);
        trainingDataWriter.print(" |");
        for (final NameNumber nameNumber : encodedFeatures) {
            Number value = nameNumber.getNumber();
            // A null value or one equal to one is written as the bare name, a zero value is
            // dropped, and others are written as name:value; e.g. a=1, b=0, c=0.5 with outcome
            // code -1 gives -1 | a c: followed by the formatted 0.5.
            if (value == null || VowpalUtils.isEqualsToOne(value.doubleValue())) {
                trainingDataWriter.print(" " + nameNumber.getName());
            } else if (!VowpalUtils.isEqualsToZero(value.doubleValue())) {
                trainingDataWriter.print(" " + nameNumber.getName() + ":" + FeatureFileUtils.formatValue(nameNumber.getNumber()));
            }
        }

        trainingDataWriter.println();
    }

    @Override
    protected ClassifierBuilder<List<NameNumber>, String, Integer> newClassifierBuilder() {
        return new VowpalStringOutcomeClassifierBuilder();
    }
}
