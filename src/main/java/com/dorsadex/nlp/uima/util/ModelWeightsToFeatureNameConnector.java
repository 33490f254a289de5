package com.dorsadex.nlp.uima.util;

import com.dorsadex.mlbridge.ml.codec.features.HashingFeatureEncoder;
import com.dorsadex.mlbridge.ml.codec.outcome.OutcomeEncoder;
import com.dorsadex.mlbridge.ml.codec.reader.EncodersReader;
import com.dorsadex.nlp.uima.liblinear.LibLinearStringOutcomeClassifier;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelWeightsToFeatureNameConnector {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * The first six lines of the model file are treated as header and skipped.
     */
    private static final int SKIP_HEADER_INDEX = 6;
    /**
     * Matches one whitespace character. Weights must be separated by exactly one, because an empty
     * token makes Double.valueOf throw.
     */
    private static final Pattern SPACE_PATTERN = Pattern.compile("\\s");

    private Path modelPath;

    public ModelWeightsToFeatureNameConnector(Path modelPath) {this.modelPath = modelPath;}

    public ModelWeightsToFeatureNameConnector() {
    }

    public void setModelPath(Path modelPath) {
        this.modelPath = modelPath;
    }

    /**
     * Reads encoders from {@link ModelWeightsToFeatureNameConnector#modelPath} with {@link EncodersReader} and combines
     * them with {@link ModelWeightsToFeatureNameConnector#readModelWeights(OutcomeEncoder)}
     *
     * Method retrieves {@link HashingFeatureEncoder} and gets the mapping from it containing [feature hash as a {@link Long} key,
     * encoded feature index as an {@link Integer} value]. Each hash is then mapped to the weights of its encoded feature.
     *
     * @return Map from feature hash to the feature's weights as a {@link Map} where {@link String} - outcome name,
     *         {@link Double} - model's weight
     */

    public Map<Long, Map<String, Double>> getFeatureNameHashesToModelWeightsMapping() {
        final Path encoderPath = modelPath.resolve("encoders.ser");
        final EncodersReader encodersReader = new EncodersReader(encoderPath.toFile());

        // The features encoder must be a HashingFeatureEncoder, or the cast on the next line
        // throws ClassCastException.
        final List<Map<String, Double>> llWeights = readModelWeights(encodersReader.getOutcomeEncoder());
        final Long2IntOpenHashMap featuresMapping = ((HashingFeatureEncoder) encodersReader.getFeaturesEncoder()).getMapping();
        // A size mismatch is only logged. Hashes whose index falls past the weight list still fail
        // below.
        if (featuresMapping.size() != llWeights.size()) {
            logger.warn("Number of feature hashes {} is not equal number of model's weight {}", featuresMapping.size(), llWeights.size());
        }
        // map feature hashes to weights
        // with value corresponding to encoded features
        final HashMap<Long, Map<String, Double>> hashToWeights = new HashMap<>();
        // Encoded feature indexes start at 1 and the weight list at 0, so index 1 maps to
        // llWeights[0].
        featuresMapping.forEach((key, value) -> hashToWeights.put(key, llWeights.get(featuresMapping.get(key.longValue()) - 1)));

        return hashToWeights;
    }

    /**
     * Method reads model's weights from model.liblinear file and transforms them to {@link Map} with values being {@link Double} weight.
     *
     * Because the weights don't contain names, it requires an {@link OutcomeEncoder} as a method parameter
     * to map each weight to its outcome name.
     * Lines are read via {@link Files#lines(java.nio.file.Path)}, the header is skipped and each line is split on whitespace
     * into weights, whose positions are decoded with {@link OutcomeEncoder#decode(Object)} (value = index + 1).
     *
     * @param encoder - {@link OutcomeEncoder} object with outcome names mapped to values starting from 1 and ascending. (value = index + 1)
     * @return - {@link List} of {@link Map} objects where {@link String} - outcome name,
     *         {@link Double} - model's weight. List size is defined by amount of lines in model file
     */

    public List<Map<String, Double>> readModelWeights(OutcomeEncoder<Object, Object> encoder) {
        final Path modelFile = modelPath.resolve("model.liblinear");
        final List<Map<String, Double>> llWeights = new ArrayList<>();
        try (final Stream<String> lines = Files.lines(modelFile)) {
            // Each remaining line holds the weights of one encoded feature, in feature index
            // order.
            lines.skip(SKIP_HEADER_INDEX).forEach(s -> {
                List<Double> weight = SPACE_PATTERN.splitAsStream(s)
                        .map(Double::valueOf)
                        .collect(Collectors.toList());
                // if binary classifier with only one weight then second weight is generated
                // weight_for_second_class = -weight_for_first_class
                if (weight.size() == 1) {
                    weight.add(-weight.get(0));
                }

                // Position k is decoded as outcome code k + 1. For example, a binary line "0.3"
                // becomes {code 1: 0.3, code 2: -0.3}. Two positions decoding to the same name
                // make toMap throw IllegalStateException.
                final Map<String, Double> codedFeatureWeight = IntStream.range(0, weight.size()).boxed()
                        .collect(Collectors.toMap(k -> (String) encoder.decode(k + 1), weight::get));

                llWeights.add(codedFeatureWeight);
            });
        } catch (final IOException e) {
            // The read failure is reported as an SdkException naming the file.
            throw new SdkException("Model's wights cannot be read from file " + modelFile);
        }
        return llWeights;
    }

    /**
     * Reads weights of model from the classifier that was provided
     */
    public List<Map<String, Double>> readModelWeights(LibLinearStringOutcomeClassifier classifier) {
        List<Map<String, Double>> llWeights = new ArrayList<>();
        double[] featureWeights = classifier.getModel().getFeatureWeights();
        int numberOfClasses = classifier.getModel().getNrClass();

        // Weights are grouped per feature, and i advances inside the body. Binary models hold one
        // weight per feature, others numberOfClasses consecutive weights. For example, 3 classes
        // and 6 weights give 2 features. A length that is not a multiple of the class count throws
        // ArrayIndexOutOfBoundsException.
        for(int i = 0; i < featureWeights.length;) {
            List<Double> weights = new ArrayList<>();

            if(numberOfClasses == 2) {
                // weight(negative) = -weight(positive)
                weights.add(featureWeights[i]);
                weights.add(-featureWeights[i]);
                i ++;
            } else {
                for(int classNum = 0; classNum < numberOfClasses; classNum++) {
                    weights.add(featureWeights[i++]);
                }
            }

            final Map<String, Double> codedFeatureWeight = IntStream.range(0, weights.size()).boxed()
                    .collect(Collectors.toMap(k -> classifier.getOutcomeEncoder().decode(k + 1), weights::get));

            llWeights.add(codedFeatureWeight);
        }

        return llWeights;
    }
}
