/*
 * Classifies a feature list by handing it to a Python-backed classifier and mapping its labels
 * back to outcome strings. Constructing an instance initialises the wrapped Python classifier.
 * Closing is conditional: during training, close releases the Python side at once. Otherwise the
 * instance may be shared through ExecutionCacheClassifierService and is only released by
 * closeForce at shutdown.
 */
package com.dorsadex.nlp.uima.python.generic;

import com.dorsadex.mlbridge.ml.classifier.BaseClassifier;
import com.dorsadex.mlbridge.ml.codec.features.FeaturesEncoder;
import com.dorsadex.mlbridge.ml.codec.outcome.OutcomeEncoder;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.ml.Prediction;
import com.dorsadex.vds.sdk.api.ml.PredictionResult;
import com.dorsadex.vds.sdk.api.ml.dataset.Record;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.ml.python.BasePythonClassifier;

import de.bwaldvogel.liblinear.FeatureNode;

import java.io.Closeable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class GenericPythonOutcomeClassifier extends BaseClassifier<FeatureNode[], String, Integer> implements Closeable {

    private BasePythonClassifier classifier;

    public GenericPythonOutcomeClassifier(FeaturesEncoder<FeatureNode[]> featuresEncoder,
                                          OutcomeEncoder<String, Integer> outcomeEncoder,
                                          BasePythonClassifier classifier) {
        super(featuresEncoder, outcomeEncoder);
        this.classifier = classifier;
        this.classifier.init();
    }

    @Override
    public Map<String, Double> score(List<Feature> data) {
        try {
            // Each encoded node becomes a Feature named by its index, for example index 7 with
            // value 0.5 becomes Feature("7", 0.5).
            FeatureNode[] nodes = featuresEncoder.encodeAll(data);
            Prediction prediction = classifier.predict(buildRecord(Arrays.stream(nodes).map(n -> new Feature(String.valueOf(n.getIndex()), n.getValue()))
                    .collect(Collectors.toList())));
            Map<String, Double> scores = new HashMap<>();
            for (PredictionResult result: prediction.getResults()){
                // The Python label is shifted up by one before decoding, so label "0" is looked up
                // as outcome code 1; a non-numeric label throws and is wrapped below.
                scores.put(outcomeEncoder.decode(Integer.valueOf(result.getLabel()) + 1), result.getScore().doubleValue());
            }
            return scores;
        } catch (SdkException e) {
            throw e;
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    @Override
    public void close() {
        // Outside training the instance can be shared from the cache, so a plain close leaves it
        // open.
        if (ExecutionCacheClassifierService.getInstance().isTraining()) {
            closeForce();
        }
    }

    public void closeForce(){
        if (this.classifier != null) {
            this.classifier.close();
        }
    }

    private static Record buildRecord(List<Feature> features) {
        return Record.builder().features(features).build();
    }

}
