/*
 * Writes Vowpal Wabbit training lines, one instance per line, into a given feature file, and
 * points its ClearTK base class at a ".model" folder beside that file. The constructor sets the
 * BIESO outcome encoder and the feature encoder, then reads per-outcome weights from weights.csv
 * in that folder. write looks up each instance's outcome in those weights. Each line holds the
 * encoded outcome, its weight, the instance text with extra info in brackets, and then the
 * features after a bar.
 */
package com.dorsadex.nlp.uima.vowpal;

import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.api.writer.InstanceWithText;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.cleartk.ml.CleartkProcessingException;
import org.cleartk.ml.Instance;
import org.cleartk.ml.encoder.CleartkEncoderException;
import org.cleartk.ml.encoder.features.NameNumber;
import org.cleartk.ml.encoder.outcome.OutcomeEncoder;
import org.cleartk.ml.jar.DataWriter_ImplBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VowpalDelegateDataWriter extends DataWriter_ImplBase<VowpalStringOutcomeClassifierBuilder, List<NameNumber>, String, Integer> {

    public static final String MODEL_FILES_FOLDER = ".model";
    private static final Logger logger = LoggerFactory.getLogger(VowpalDelegateDataWriter.class);
    /**
     * Maps decoded outcome labels to training weights. It is filled only from weights.csv, and any
     * outcome missing from it gets 1.0.
     */
    private Map<String, Double> weights = new HashMap<>();

    public VowpalDelegateDataWriter(File outputFile) throws IOException {
        this(outputFile, false);
    }

    public VowpalDelegateDataWriter(File outputFile, boolean compressV3Feature) throws IOException {
        // The base class gets the sibling .model folder as its output directory. The lines
        // themselves go to outputFile through the writer assigned next, which is compressed when
        // compressV3Feature asks for it.
        super(outputFile.toPath().getParent().resolve(MODEL_FILES_FOLDER).toFile());
        PrintWriter print = new PrintWriter(FeatureFileUtils.createWriter(outputFile.toPath(), compressV3Feature));
        this.trainingDataWriter = print;
        // Both encoders are set before the weights are read, because the weight rows are decoded
        // with the builder's outcome encoder.
        this.setOutcomeEncoder(new VowpalTagBiesoOutputEncoder());
        this.setFeaturesEncoder(new VowpalFeatureEncoder());

        File modelFolder = outputFile.toPath().getParent().resolve(MODEL_FILES_FOLDER).toFile();
        File weightsFile = new File(modelFolder, "/weights.csv");

        OutcomeEncoder outcomeEncoder = ((VowpalStringOutcomeClassifierBuilder) classifierBuilder).getOutcomeEncoder();
        // Without a weights file the map stays empty, and every outcome is written with weight
        // 1.0.
        if (!weightsFile.exists()) {
            logger.warn("!!!--- No tokens file:" + weightsFile.getAbsolutePath());
            return;
        }
        try {
            try (CSVParser parser = new CSVParser(new FileReader(weightsFile), CSVFormat.DEFAULT)) {
                parser.getRecords().stream()
                        .forEach(r -> {
                            try {
                                // Each row is "encoded outcome, weight": for example, "3,2.5"
                                // stores the label that code 3 decodes to, with weight 2.5. A row
                                // that fails to decode is logged and skipped. A read error is
                                // logged and leaves the map empty.
                                weights.put((String) outcomeEncoder.decode(Integer.valueOf(r.get(0))), Double.valueOf(r.get(1)));
                            } catch (CleartkEncoderException e) {
                                logger.error("Error during outcome decode", e);
                            }
                        });
            }
        } catch (IOException e) {
            logger.error("Error reading " + weightsFile.getAbsolutePath(), e);
        }
    }

    private void loadWeights(File modelFolder) throws FileNotFoundException {
        File weightsFile = new File(modelFolder, "/weights.csv");
        OutcomeEncoder outcomeEncoder = ((VowpalStringOutcomeClassifierBuilder) classifierBuilder).getOutcomeEncoder();
        if (!weightsFile.exists()) {
            logger.warn("!!!--- No tokens file:" + weightsFile.getAbsolutePath());
            return;
        }
        try {
            try (CSVParser parser = new CSVParser(new FileReader(weightsFile), CSVFormat.DEFAULT)) {
                parser.getRecords().stream()
                      .forEach(r -> {
                          try {
                              weights.put((String) outcomeEncoder.decode(Integer.valueOf(r.get(0))), Double.valueOf(r.get(1)));
                          } catch (CleartkEncoderException e) {
                              logger.error("Error during outcome decode", e);
                          }
                      });
            }
        } catch (IOException e) {
            logger.error("Error reading " + weightsFile.getAbsolutePath(), e);
        }
    }

    @Override
    protected VowpalStringOutcomeClassifierBuilder newClassifierBuilder() {
        return new VowpalStringOutcomeClassifierBuilder();
    }

    @Override
    public void write(Instance<String> instance) throws CleartkProcessingException {
        // Instances must be InstanceWithText, otherwise the cast throws ClassCastException.
        InstanceWithText<String> instanceWithText = (InstanceWithText<String>) instance;
        this.trainingDataWriter.print(encodeOutcome(instance) + " " + getWeight(
                instance.getOutcome()) + " " + VowpalUtils.escape(instanceWithText.getText()) + "[" +
                VowpalUtils.serializeAdditionalInfo(instanceWithText) + "]|");
        for (NameNumber feature : encodeFeatures(instance)) {
            // A null or one-valued number is written as the bare name, a zero value is dropped,
            // and any other value becomes name:value. For example, outcome code 3, weight 2.0 and
            // features tok_run=1 and len=3 give "3 2.0 ", then the escaped text and bracketed
            // info, then "| tok_run len:" followed by the formatted 3.
            if (feature.number == null || VowpalUtils.isEqualsToOne(feature.number.doubleValue())) {
                this.trainingDataWriter.print(" " + feature.name);
            } else if (!VowpalUtils.isEqualsToZero(feature.number.doubleValue())) {
                this.trainingDataWriter.print(" " + feature.name + ":" + FeatureFileUtils.formatValue(feature.number));
            }
        }
        this.trainingDataWriter.println();
    }

    private Double getWeight(String outcome) {
        // The "O" outcome is always weighted 1.0, even if weights.csv lists it.
        if ("O".equals(outcome)) {
            return 1.0d;
        }
        return weights.getOrDefault(outcome, 1.0d);
    }

    private Integer encodeOutcome(Instance<String> instance) throws CleartkEncoderException {
        return ((VowpalStringOutcomeClassifierBuilder) classifierBuilder).getOutcomeEncoder().encode(instance.getOutcome());
    }

    private List<NameNumber> encodeFeatures(Instance<String> instance) throws CleartkEncoderException {
        return ((VowpalStringOutcomeClassifierBuilder) classifierBuilder).getFeaturesEncoder().encodeAll(instance.getFeatures());
    }

    private static String formatSpanKey(InstanceWithText<String> instance) {
        return instance.getBegin() + "_" + instance.getEnd();
    }

    @Override
    protected void writeEncoded(List<NameNumber> list, Integer aInteger) throws CleartkProcessingException {
        throw new UnsupportedOperationException();
    }
}
