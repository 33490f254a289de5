package com.dorsadex.nlp.uima.workflow.task.train;

import com.dorsadex.mlbridge.ml.codec.outcome.OutcomeMappingReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rewrites training arguments so class weights can be given by class name and turned into the
 * class numbers from the outcome file.
 */
public class TrainArgumentsParser {
    private static final String DEFAULT_WEIGHT_ARG_FLAG = "-W";
    private static final String WEIGHT_BY_NAME_ARG_FLAG = "-Name";
    private final List<String> sourceArguments;
    private final File outcomeFile;

    /**
     * Weights and the default weight accumulate across parse() calls on the same instance.
     */
    private Map<String, Double> className2Weight = new HashMap<>();
    private double defaultWeight = 1;

    public TrainArgumentsParser(List<String> sourceArguments, File outcomeFile) {
        this.sourceArguments = sourceArguments;
        this.outcomeFile = outcomeFile;
    }

    /**
     * The method parses arguments which was passed to the train module and generates the train
     * arguments which could be used to train a model.
     * The main differs between generated arguments and passed one is in the interpretation of
     * "-Name" argument. This argument means that any following "-w <weight>" argument is not a
     * class number but class name.
     *
     * @return - arguments which could be used to trained the model.
     * @throws IOException if the outcome file cannot be read
     */
    public List<String> parse() throws IOException {
        List<String> finalArguments = new ArrayList<>();
        boolean isWeightByName = false;
        for (int i = 0; i < sourceArguments.size(); i++) {
            if (DEFAULT_WEIGHT_ARG_FLAG.equals(sourceArguments.get(i))) {
                // "-W" and every "-w<class>" must be followed by a numeric value, or parsing
                // throws.
                defaultWeight = Double.parseDouble(sourceArguments.get(i + 1));
                i++; // skip next defaultWeight value
            } else if (sourceArguments.get(i).startsWith("-w")) {
                String className = sourceArguments.get(i).substring(2);
                Double classWeight = Double.parseDouble(sourceArguments.get(i + 1));
                className2Weight.put(className, classWeight);
                i++; // skip next class weight
            } else if (WEIGHT_BY_NAME_ARG_FLAG.equals(sourceArguments.get(i))) {
                isWeightByName = true;
                // skip this argument
            } else {
                finalArguments.add(sourceArguments.get(i));
            }
        }

        // Without "-Name" the untouched source list is returned, so the weight flags pass through
        // as given.
        if (isWeightByName) {
            List<String> classWeightsArgs = generateClassWeightsArgs();
            if (!classWeightsArgs.isEmpty()) {
                finalArguments.addAll(classWeightsArgs);
            }
            return finalArguments;
        } else {
            return sourceArguments;
        }
    }

    private List<String> generateClassWeightsArgs() throws IOException {
        List<String> classWeightsArgs = new ArrayList<>();
        Map<String, Integer> outcomeMap = OutcomeMappingReader.generateClassNameToNumberRelation(outcomeFile);

        for (Map.Entry<String, Integer> classEntry : outcomeMap.entrySet()) {
            String className = classEntry.getKey();
            Integer classNumber = classEntry.getValue();

            classWeightsArgs.add("-w" + classNumber);
            // Classes with no explicit weight get the default weight. Example: outcomes {a=1, b=2}
            // with "-wa 3 -W 0.5" give "-w1 3.0 -w2 0.5".
            String weight = String.valueOf(className2Weight.getOrDefault(className, defaultWeight));
            classWeightsArgs.add(weight);
        }
        return classWeightsArgs;
    }
}
