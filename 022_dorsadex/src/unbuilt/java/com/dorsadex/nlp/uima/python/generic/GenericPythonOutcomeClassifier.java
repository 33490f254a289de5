/*
 * Serves as a ClearTK classifier backed by a Python model. It turns ClearTK features into
 * LibLinear feature nodes, then into a Record, asks the wrapped BasePythonClassifier for a
 * prediction, and maps the returned labels back to ClearTK outcome strings. The wrapped classifier
 * is initialised in the constructor. close() releases it only while the shared cache service
 * reports training, and closeForce() always releases it.
 */
package com.dorsadex.nlp.uima.python.generic;

import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.ml.Prediction;
import com.dorsadex.vds.sdk.api.ml.PredictionResult;
import com.dorsadex.vds.sdk.api.ml.dataset.Record;
import com.dorsadex.vds.sdk.ml.python.BasePythonClassifier;

import de.bwaldvogel.liblinear.FeatureNode;

import java.io.Closeable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.cleartk.ml.CleartkProcessingException;
import org.cleartk.ml.Feature;
import org.cleartk.ml.encoder.features.FeaturesEncoder;
import org.cleartk.ml.encoder.outcome.OutcomeEncoder;
import org.cleartk.ml.jar.Classifier_ImplBase;

public class GenericPythonOutcomeClassifier extends Classifier_ImplBase<FeatureNode[], String, Integer> implements Closeable {

    /**
     * Comes from the builder, which may share one instance across classifiers through the cache,
     * so closing it affects every holder.
     */
    private BasePythonClassifier classifier;

    public GenericPythonOutcomeClassifier(FeaturesEncoder<FeatureNode[]> featuresEncoder, OutcomeEncoder<String, Integer> outcomeEncoder, BasePythonClassifier classifier) {
        super(featuresEncoder, outcomeEncoder);
        this.classifier = classifier;
        // Runs on every construction, including ones that reuse a classifier the builder already
        // initialised.
        this.classifier.init();
    }

    @Override
    public String classify(List<Feature> instance) throws CleartkProcessingException {
        Map<String, Double> scores = score(instance);
        return selectBest(scores);
    }

    /**
     * Picks the outcome with the highest score. An empty map throws SdkException naming the model.
     * On ties the first entry found wins, and HashMap iteration order decides which entry that is.
     */
    private String selectBest(Map<String, Double> scores) {
        return scores.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .orElseThrow(() -> new SdkException(String.format("Failed to find max in scores: %s", classifier.getModelName())))
                .getKey();
    }

    @Override
    public Map<String, Double> score(List<Feature> instance) throws CleartkProcessingException {
        try {
            FeatureNode[] nodes = featuresEncoder.encodeAll(instance);
            // Each node's integer index becomes a string feature name, so node index 7 with value
            // 0.5 becomes Feature("7", 0.5).
            List<com.dorsadex.vds.sdk.api.nlp.fe.Feature> features = Arrays.asList(nodes)
                    .stream()
                    .map(node -> new com.dorsadex.vds.sdk.api.nlp.fe.Feature(String.valueOf(node.getIndex()), node.getValue()))
                    .collect(Collectors.toList());
            Record instanceToPredict = Record.builder()
                    .features(features)
                    .build();
            Prediction prediction = classifier.predict(instanceToPredict);
            Map<String, Double> scores = new HashMap<>();
            for (PredictionResult result : prediction.getResults()) {
                // VDS outcome ids are from 0 to N-1, ClearTK uses ids from 1 to N,
                // so 1 is added to the VDS id to get the class in ClearTK format.
                String outcome = outcomeEncoder.decode(Integer.valueOf(result.getLabel()) + 1);
                // If two labels decode to the same outcome, the later score replaces the earlier
                // one.
                scores.put(outcome, result.getScore().doubleValue());
            }
            return scores;
        } catch (Exception e) {
            throw new CleartkProcessingException(e);
        }
    }

    /**
     * Outside training, the Python classifier is left open so later users of the cached instance
     * can still predict.
     */
    @Override
    public void close() {
        if (ExecutionCacheClassifierService.getInstance().isTraining()) {
            closeForce();
        }
    }

    public void closeForce() {
        if (classifier != null) {
            classifier.close();
        }
    }
}
