/*
 * Shrinks an IE training set in place by dropping the negative instances that a trained LIBLINEAR
 * search model places away from its hyperplanes. filter finds the numeric label of the negative
 * outcome and collects the negatives. It then asks HyperplaneBorderNeighborsFilter which of them
 * to keep, using the per-feature weights from searchModelWeights, and removes the rest from both
 * the instance list and the outcome counts.
 */
package com.dorsadex.nlp.uima.sampling;

import cc.mallet.pipe.Noop;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;
import cc.mallet.types.Label;

import com.google.common.collect.Multiset;
import com.dorsadex.mlbridge.ml.codec.features.HashingFeatureEncoder;
import com.dorsadex.mlbridge.ml.codec.outcome.OutcomeMappingReader;
import com.dorsadex.mlbridge.ml.codec.reader.EncodersReader;
import com.dorsadex.nlp.uima.api.balancing.filter.HyperplaneBorderNeighborsFilter;
import com.dorsadex.nlp.uima.util.UndersamplingPathsConfiguration;

import de.bwaldvogel.liblinear.Model;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Undersamples the negative ("O") instances of an IE training set with the L1 search model: only
 * the negatives lying near one of its hyperplanes (HyperplaneBorderNeighborsFilter) are kept, the
 * others are the easy negatives the search model already separates. The training set's feature
 * indices are mapped to the search model's through the feature hashes of both encoders.
 */
public class IeUndersamplingFilter {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final String NEGATIVE_OUTCOME = "O";

    private final UndersamplingPathsConfiguration pathsConfiguration;
    private final String inputFile;
    private final double searchModelCost;

    public IeUndersamplingFilter(UndersamplingPathsConfiguration pathsConfiguration, String inputFile, double searchModelCost) {
        this.pathsConfiguration = pathsConfiguration;
        this.inputFile = inputFile;
        this.searchModelCost = searchModelCost;
    }

    /**
     * Removes the dropped negatives from instances and from outcomesCount. Positive instances are
     * all kept.
     */
    public void filter(InstanceList instances, Multiset<String> outcomesCount) throws IOException {
        // The outcome lookup maps class names to the numbers used as instance labels; instance
        // targets hold that number as a string, hence the toString below.
        Integer negativeOutcome = OutcomeMappingReader
                .generateClassNameToNumberRelation(pathsConfiguration.getOutcomeLookupFile().toFile())
                .get(NEGATIVE_OUTCOME);
        // Without an O class in the lookup, nothing is removed and the instances and counts are
        // left as they were.
        if (negativeOutcome == null) {
            logger.warn("No outcome {} in {}, {} is not undersampled", NEGATIVE_OUTCOME, pathsConfiguration.getOutcomeLookupFile(), inputFile);
            return;
        }
        String negativeLabel = negativeOutcome.toString();

        InstanceList negatives = new InstanceList(new Noop());
        for (Instance instance : instances) {
            if (negativeLabel.equals(((Label) instance.getTarget()).getEntry())) {
                negatives.add(instance);
            }
        }
        // Identity sets compare instances by reference, so membership follows the exact objects in
        // the list, whatever equals an Instance defines.
        Set<Instance> kept = Collections.newSetFromMap(new IdentityHashMap<>());
        kept.addAll(new HyperplaneBorderNeighborsFilter(searchModelWeights(negatives), searchModelCost).filter(negatives));

        Set<Instance> dropped = Collections.newSetFromMap(new IdentityHashMap<>());
        negatives.stream().filter(instance -> !kept.contains(instance)).forEach(dropped::add);
        instances.removeIf(dropped::contains);
        // The counts are keyed by the same numeric label string as the targets; Multiset.remove
        // takes off dropped.size() occurrences.
        outcomesCount.remove(negativeLabel, dropped.size());
        logger.info("Undersampling of {}: {} of {} negative instances kept", inputFile, kept.size(), negatives.size());
    }

    /**
     * The search model's weights, one per class, of every feature index the instances use. A
     * feature the search model does not know gets zero weights.
     */
    private Map<Integer, List<Double>> searchModelWeights(InstanceList instances) throws IOException {
        Model model = Model.load(pathsConfiguration.getModelPath().toFile());
        double[] weights = model.getFeatureWeights();
        // LIBLINEAR keeps one extra weight row for the bias feature when the bias is non-negative.
        // For example, 100 features with a bias give 101 rows, and 303 weights then mean 3 weights
        // per feature.
        int featureCount = model.getNrFeature() + (model.getBias() >= 0 ? 1 : 0);
        int weightsPerFeature = weights.length / featureCount;

        // The search model's encoders map a hash to a search index; the training encoders are
        // inverted so they map a training index to its hash.
        Long2IntOpenHashMap searchIndexes = readMapping(pathsConfiguration.getEncodersFile().toFile());
        Map<Integer, Long> trainingHashes = new HashMap<>();
        readMapping(pathsConfiguration.getEncodersOutput().toFile())
                .long2IntEntrySet().forEach(entry -> trainingHashes.put(entry.getIntValue(), entry.getLongKey()));

        Map<Integer, List<Double>> result = new HashMap<>();
        for (Instance instance : instances) {
            for (int index : ((FeatureVector) instance.getData()).getIndices()) {
                // computeIfAbsent builds the weights of each index only once, however many
                // instances use it.
                result.computeIfAbsent(index, i -> {
                    Long hash = trainingHashes.get(i);
                    // A training index with no hash maps to 0, and any index outside
                    // 1..featureCount gets all-zero weights.
                    int searchIndex = hash == null ? 0 : searchIndexes.get((long) hash);
                    List<Double> featureWeights = new ArrayList<>();
                    for (int c = 0; c < weightsPerFeature; c++) {
                        // Feature indices are 1-based, so search index 5 with 3 weights per
                        // feature reads weights[12], [13] and [14].
                        featureWeights.add(searchIndex >= 1 && searchIndex <= featureCount ?
                                weights[(searchIndex - 1) * weightsPerFeature + c] : 0.0);
                    }
                    return featureWeights;
                });
            }
        }
        return result;
    }

    private static Long2IntOpenHashMap readMapping(java.io.File encodersFile) {
        // Both encoders files must hold a HashingFeatureEncoder; any other features encoder fails
        // this cast.
        return ((HashingFeatureEncoder) new EncodersReader<>(encodersFile).getFeaturesEncoder()).getMapping();
    }
}
