/*
 * Turns each training instance into one Vowpal Wabbit text line and prints it to the training data
 * file. Each example carries a weight for its outcome, read from an optional CSV in a model folder
 * beside that file. The constructor opens the writer, sets the tag outcome encoder and the feature
 * encoder, and then loads the weights. write relies on all three: it encodes the outcome and the
 * features through classifierBuilder's encoders.
 */
package com.dorsadex.nlp.uima.vowpal;

import static com.dorsadex.nlp.uima.api.writer.FeatureFileUtils.formatValue;
import static com.dorsadex.nlp.uima.vowpal.VowpalUtils.escape;
import static com.dorsadex.nlp.uima.vowpal.VowpalUtils.isEqualsToOne;
import static com.dorsadex.nlp.uima.vowpal.VowpalUtils.isEqualsToZero;
import static com.dorsadex.nlp.uima.vowpal.VowpalUtils.serializeAdditionalInfo;

import com.dorsadex.mlbridge.instance.Instance;
import com.dorsadex.mlbridge.ml.ClassifierBuilder;
import com.dorsadex.mlbridge.ml.codec.outcome.OutcomeEncoder;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.api.writer.InstanceWithText;
import com.dorsadex.nlp.uima.liblinear.BaseMLDataWriter;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes training data in Vowpal Wabbit format.
 */
public class VowpalDelegateDataWriter
   extends BaseMLDataWriter<List<NameNumber>, String, Integer> {
  private static final Logger logger = LoggerFactory.getLogger(VowpalDelegateDataWriter.class);
  public static final String MODEL_FILES_FOLDER = ".model";

  /**
   * Maps an outcome label to its example weight. It is filled once by loadWeights, and outcomes
   * absent from it get 1.0.
   */
  private Map<String, Double> weights = new HashMap<>();

  public VowpalDelegateDataWriter(File trainingDataFile) throws IOException {
    this(trainingDataFile, false);
  }

  public VowpalDelegateDataWriter(File trainingDataFile, boolean append) throws IOException {
    // The base class receives a directory named by MODEL_FILES_FOLDER beside the training data
    // file, so trainingDataFile must have a parent path.
    super(trainingDataFile.toPath().getParent().resolve(MODEL_FILES_FOLDER).toFile());

    trainingDataWriter = new PrintWriter(FeatureFileUtils.createWriter(trainingDataFile.toPath(), append));

    // loadWeights reads the outcome encoder back from classifierBuilder to decode CSV codes, so
    // the encoders are set before it runs.
    setOutcomeEncoder(new VowpalTagBiesoOutputEncoder());
    setFeaturesEncoder(new VowpalFeatureEncoder());

    File modelFilesFolder = trainingDataFile.toPath().getParent().resolve(MODEL_FILES_FOLDER).toFile();
    loadWeights(modelFilesFolder);
  }

  @Override
  protected ClassifierBuilder<List<NameNumber>, String, Integer> newClassifierBuilder() {
    return new VowpalStringOutcomeClassifierBuilder();
  }

  @Override
  public void write(Instance<String> instance) {
    // Every instance passed here must be an InstanceWithText; any other kind throws
    // ClassCastException.
    InstanceWithText instanceWithText = (InstanceWithText) instance;
    // The line opens with the outcome code, the weight, and the escaped text with the serialized
    // extra info in brackets, then a bar that starts the feature section.
    trainingDataWriter.print(
       encodeOutcome(instance) + " " // outcome
          + getWeight(instance.getOutcome()) + " " // weight
          + escape(instanceWithText.getText()) + "[" + serializeAdditionalInfo(instanceWithText) + "]|"); // doc ID
    for (NameNumber feature : encodeFeatures(instance)) {
      // Null or 1 is written as a bare name, a binary feature. A value equal to zero is dropped.
      // Any other value is written as name:value, so 0.5 gives " name:0.5" as formatted by
      // formatValue.
      if (feature.getNumber() == null || isEqualsToOne(feature.getNumber().doubleValue())) {
        trainingDataWriter.print(" " + feature.getName()); // feature binary without value
      } else if (!isEqualsToZero(feature.getNumber().doubleValue())) {
        trainingDataWriter.print(" " + feature.getName() + ":" + formatValue(feature.getNumber()));
      }
    }
    trainingDataWriter.println();
  }

  private void loadWeights(File folder) {
    // Without weights.csv in the model folder, every outcome keeps weight 1.0.
    File tokensFile = new File(folder, "/weights.csv");
    OutcomeEncoder<String, Integer> outcomeEncoder = classifierBuilder.getOutcomeEncoder();

    if (!tokensFile.exists()) {
      logger.warn("!!!--- No tokens file: {}", tokensFile.getAbsolutePath());
      return;
    }

    // Column 0 holds an integer outcome code and column 1 its weight. A code that fails to decode
    // is logged and skipped, and a read failure leaves the map empty.
    try (CSVParser csvParser = new CSVParser(new FileReader(tokensFile), CSVFormat.DEFAULT)) {
      List<CSVRecord> records = csvParser.getRecords();
      records.forEach((record) -> {
        try {
          weights.put(outcomeEncoder.decode(Integer.valueOf(record.get(0))), Double.valueOf(record.get(1)));
        } catch (SdkException e) {
          logger.error("Error during outcome decode", e);
        }
      });

    } catch (IOException e) {
      logger.error("Error reading " + tokensFile.getAbsolutePath(), e);
    }
  }

  private Double getWeight(String outcome) {
    // The outcome O always gets 1.0 whatever the CSV says.
    return "O".equals(outcome) ? 1.0 : weights.getOrDefault(outcome, 1.0);
  }

  private Integer encodeOutcome(Instance<String> instance) {
    return classifierBuilder.getOutcomeEncoder().encode(instance.getOutcome());
  }

  private List<NameNumber> encodeFeatures(Instance<String> instance) {
    return classifierBuilder.getFeaturesEncoder().encodeAll(instance.getFeatures());
  }

}
