package com.dorsadex.nlp.uima.api.balancing;

import cc.mallet.pipe.Noop;
import cc.mallet.types.Alphabet;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;
import cc.mallet.types.LabelAlphabet;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.dorsadex.nlp.uima.api.balancing.resample.ResampleClassType;
import com.dorsadex.nlp.uima.api.balancing.resample.ResampleConfiguration;
import com.dorsadex.nlp.uima.api.balancing.resample.ResampleFunctions;
import com.dorsadex.nlp.uima.api.balancing.smote.SMOTE;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;

/**
 * Template for balancers that read a line-based feature file, resample it and write it back;
 * subclasses define the line format in both directions.
 */
public abstract class BaseBalancer {

    /**
     * When no configuration is given, every class uses KeepOriginalCount.
     */
    private static final ResampleConfiguration DEFAULT_RESAMPLE_CONFIG = new ResampleConfiguration()
            .setResampleFunction(ResampleClassType.ALL, new ResampleFunctions.KeepOriginalCount());

    private final ResampleConfiguration resampleConfiguration;

    public BaseBalancer() {
        this(DEFAULT_RESAMPLE_CONFIG);
    }

    public BaseBalancer(ResampleConfiguration resampleConfiguration) {
        this.resampleConfiguration = resampleConfiguration;
    }

    /**
     * Read the given input file, balance the dataset with SMOTE, and write the balanced data to
     * outputFile
     * @param inputFile
     * @param outputFile
     */
    public void balance(String inputFile, String outputFile) throws IOException {
        final InstanceList instanceList = new InstanceList(new Noop());
        final Multiset<String> labels = loadInstances(inputFile, instanceList);

        final SMOTE smote = new SMOTE(5, 1);
        smote.setInstances(instanceList);

        writeBalancedFile(smote.balance(resampleConfiguration, labels), outputFile);
    }

    /**
     * Add the instances in inputFile to instances and return a Bag of Words for that dataset
     * @param inputFile
     * @param instances
     */
    public Multiset<String> loadInstances(String inputFile, InstanceList instances) throws IOException {
        // Alphabets are fresh on each call, so instances from two loadInstances calls do not share
        // feature or label indices.
        final Alphabet dataAlphabet = new Alphabet();
        final LabelAlphabet targetAlphabet = new LabelAlphabet();
        // The subclass converter fills this count while it parses each line, and it is returned
        // for later resampling.
        final HashMultiset<String> bagOfWords = HashMultiset.create();

        try (BufferedReader reader = FeatureFileUtils.createReader(Paths.get(inputFile))) {
            reader.lines().forEach(line -> {
                // Blank or whitespace-only lines never reach the converter; an empty file adds
                // nothing and returns an empty bag.
                if(StringUtils.isNotBlank(line)) {
                    final Instance instance = convertStringToInstance(line, targetAlphabet, bagOfWords, dataAlphabet);
                    instances.add(instance);
                }
            });
        }

        return bagOfWords;
    }

    /**
     * Write the instances in InstanceList to outputFile
     * @param instances
     * @param outputFile
     * @throws IOException
     */
    public void writeBalancedFile(InstanceList instances, String outputFile) throws IOException {
        // Output is UTF-8, and an existing file at outputFile is overwritten.
        try (final Writer writer = Files.newBufferedWriter(Paths.get(outputFile), StandardCharsets.UTF_8)) {
            for (Instance instance : instances) {
                // No separator is written between instances, so convertInstanceToString must end
                // each string with its own newline.
                writer.write(convertInstanceToString(instance));
            }
        }
    }

    /**
     * Convert a String of the form <code>label\tdataString\n</code> into a MALLET Instance
     * @param line Line representing a Mallet Instance
     * @param labelAlphabet the label alphabet of the inputFile
     * @param bagOfWords Bag of words representing the dataset being loaded
     * @param dataAlphabet the data alphabet of the dataset being loaded
     */
    protected abstract Instance convertStringToInstance(String line, LabelAlphabet labelAlphabet,
                                                        Multiset<String> bagOfWords,
                                                        Alphabet dataAlphabet);

    /**
     * Turn a MALLET Instance into a String (of the form label\tdatastring\n)
     * @param instance
     */
    protected abstract String convertInstanceToString(Instance instance);

}
