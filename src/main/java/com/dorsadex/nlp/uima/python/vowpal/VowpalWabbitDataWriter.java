/*
 * Writes each training instance as one Vowpal Wabbit text line: the encoded outcome, " |", then
 * the encoded features. The constructor picks a multiclass or binary outcome encoder and installs
 * the default feature encoder, and write runs each instance through the encoders held by the
 * classifier builder before printing.
 */
package com.dorsadex.nlp.uima.python.vowpal;

import com.dorsadex.nlp.uima.vowpal.NameNumber;
import com.dorsadex.mlbridge.instance.Instance;
import com.dorsadex.mlbridge.ml.ClassifierBuilder;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.liblinear.BaseMLDataWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class VowpalWabbitDataWriter extends
    BaseMLDataWriter<List<NameNumber>, String, Integer>{

  public VowpalWabbitDataWriter(File outputFile) throws FileNotFoundException {
    // The single-argument form always uses multiclass outcome encoding.
    this(outputFile, true);
  }

  public VowpalWabbitDataWriter(File outputFile, boolean multiClassClassification) throws FileNotFoundException {
    super(outputFile);
    if (multiClassClassification) {
      setOutcomeEncoder(VowpalWabbitOutcomeEncoder.getMultiClassEncoder());
    } else {
      setOutcomeEncoder(VowpalWabbitOutcomeEncoder.getBinaryClassEncoder());
    }
    // The plain encoder is the default; ConvertJson2VowpalProcessor may replace it with a
    // normalizing one afterwards.
    setFeaturesEncoder(new VowpalWabbitFeatureEncoder());
  }

  @Override
  public void write(Instance<String> sourceIns) {
    // Both encoders come from the classifier builder, so write uses whichever encoders the
    // constructor or a later setter installed.
    List<NameNumber> encodedFeatures = this.classifierBuilder.getFeaturesEncoder().encodeAll(sourceIns.getFeatures());
    Integer encodedOutcome = this.classifierBuilder.getOutcomeEncoder().encode(sourceIns.getOutcome());

    this.trainingDataWriter.print(encodedOutcome);
    this.trainingDataWriter.print(" |");

    // For outcome 2 with features "3"=1.0 and "7"=0.5, the line reads "2 | 3 7:" followed by the
    // formatted 0.5.
    for (NameNumber nameNumber : encodedFeatures) {
      // A null or near-one value is written as a bare name, which Vowpal Wabbit reads as 1.
      if (nameNumber.getNumber() == null || VowpalUtils.isEqualsToOne(nameNumber.getNumber().doubleValue())) {
        this.trainingDataWriter.print(" " + nameNumber.getName());
      } else if (!VowpalUtils.isEqualsToZero(nameNumber.getNumber().doubleValue())) {
        this.trainingDataWriter.print(
            " " + nameNumber.getName() + VowpalUtils.FEATURE_VALUE_SEPARATOR + FeatureFileUtils.formatValue(nameNumber.getNumber()));
      }
    }
    // One example per line.
    this.trainingDataWriter.println();
  }

  @Override
  protected ClassifierBuilder<List<NameNumber>, String, Integer> newClassifierBuilder() {
    // The classify processor loads models with this same builder type.
    return new VowpalWabbitStringOutcomeClassifierBuilder();
  }
}
