/*
 * Wraps a VowpalWabbit model as a classifier over string outcomes. Input features are encoded,
 * written as one VowpalWabbit text line, converted to a record and predicted. The results are then
 * decoded back to outcome names with non-negative scores. Decoding assumes the label scheme of
 * VowpalWabbitOutcomeEncoder: -1 and 1 in the binary case, and labels from 1 upward for
 * multiclass. The model is initialised in the constructor. close releases it only while the
 * execution cache reports training, whereas closeForce releases it unconditionally.
 */
package com.dorsadex.nlp.uima.python.vowpal;

import com.dorsadex.nlp.uima.vowpal.NameNumber;
import com.dorsadex.automl.pipeline.ExecutionCacheService;
import com.dorsadex.automl.util.CommonUtils;
import com.dorsadex.mlbridge.ml.classifier.BaseClassifier;
import com.dorsadex.mlbridge.ml.codec.features.FeaturesEncoder;
import com.dorsadex.mlbridge.ml.codec.outcome.OutcomeEncoder;
import com.dorsadex.vds.sdk.api.ml.Prediction;
import com.dorsadex.vds.sdk.api.ml.PredictionResult;
import com.dorsadex.vds.sdk.api.ml.dataset.Record;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.ml.vw.VowpalWabbitClassifier;

import java.io.Closeable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class VowpalWabbitStringOutcomeClassifier extends
        BaseClassifier<List<NameNumber>, String, Integer> implements Closeable {

    private final VowpalWabbitClassifier classifier;

    public VowpalWabbitStringOutcomeClassifier(VowpalWabbitClassifier classifier,
                                               OutcomeEncoder<String, Integer> outcomeEncoder,
                                               FeaturesEncoder<List<NameNumber>> fEncoder) {
        super(fEncoder, outcomeEncoder);
        this.classifier = classifier;
        // init runs once here, so the instance can predict as soon as construction returns.
        this.classifier.init();
    }

    @Override
    public Map<String, Double> score(List<Feature> input) {
        // Features whose names the encoder cannot map (encodeFeatureName returns null) are dropped
        // before encoding.
        List<Feature> validFeatures = input.stream().filter(f -> featuresEncoder.encodeFeatureName(f.getName()) != null).collect(Collectors.toList());
        List<NameNumber> encodedFeatures = featuresEncoder.encodeAll(validFeatures);
        // For example, features a=1, b=0.5 and c=0 produce the line "1 | a b:0.5".
        StringBuilder sb = new StringBuilder();
        // dummy label required by the line format
        sb.append("1");
        sb.append(" |");
        for (NameNumber f : encodedFeatures) {
            Number number = f.getNumber();
            // A null value is treated the same as 1.
            if (number == null || VowpalUtils.isEqualsToOne(number.doubleValue())) {
                // default number should be 1, no necessary to specify
                sb.append(" ").append(f.getName());
            } else if (!VowpalUtils.isEqualsToZero(number.doubleValue())) {
                // do not add 0 feature values at all
                sb.append(" ").append(f.getName()).append(":").append(number);
            }
        }
        return score(sb.toString());
    }


    /**
     * This entry point accepts a line that is already formatted. The number of results decides
     * between the binary and multiclass decoding.
     */
    public Map<String, Double> score(String example) {
        Record predictionRecord = CommonUtils.convertVWLineToRecord(example);
        Prediction prediction = classifier.predict(predictionRecord);

        Map<String, Double> scores = new HashMap<>();
        List<PredictionResult> results = prediction.getResults();
        if (results.size() == 1) {
            // binary case
            // in this case, the sign of the score gives the index: positive - 1, negative - -1

            PredictionResult result = results.get(0);
            double score = result.getScore().doubleValue();
            // A score of exactly 0 is treated as negative and decoded with -1.
            Integer index = score > 0 ? 1 : -1;
            // Only the magnitude is reported; the sign serves only to pick the outcome. A score of
            // -0.7 becomes decode(-1) mapped to 0.7.
            scores.put(outcomeEncoder.decode(index), Math.abs(score));

        } else if (results.size() > 1) {
            // multiclass case
            // labels start at 0 while encoded indexes start at 1

            for(PredictionResult result : results){
                double score = result.getScore().doubleValue();
                // Label "0" becomes index 1 and label "2" becomes index 3. A label that is not an
                // integer makes parseInt throw NumberFormatException.
                Integer index = Integer.parseInt(result.getLabel()) + 1;
                scores.put(outcomeEncoder.decode(index), Math.abs(score));
            }
        } else {
            // no results: fall back to the first class with zero score
            scores.put(outcomeEncoder.decode(1), 0.0);
        }
        return scores;
    }

    @Override
    public void close() {
        // Outside training the model stays open, so a cached shared instance remains usable. The
        // builder passes closeForce to the cache service for that instance.
        if (ExecutionCacheService.getInstance().isTraining()) {
            closeForce();
        }
    }

    public void closeForce() {
        if (classifier != null) {
            classifier.close();
        }
    }
}
