/*
 * Turns one Vowpal Wabbit prediction into a map from integer label to score, with the decoding
 * chosen by the runtime type of the wrapped learner. Float learners are decoded from the value
 * predict returns. Int learners are decoded from the last line of resultFile once predict has run.
 * Both array learners return a fixed map.
 */
package com.dorsadex.nlp.uima.vowpal;

import com.google.common.base.Charsets;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.commons.lang3.NotImplementedException;
import org.cleartk.ml.CleartkProcessingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vw.learner.VWFloatArrayLearner;
import vw.learner.VWFloatLearner;
import vw.learner.VWIntArrayLearner;
import vw.learner.VWIntLearner;
import vw.learner.VWLearner;

public class VWClassifier {

	private static final Logger LOGGER = LoggerFactory.getLogger(VWClassifier.class);

	private final File resultFile;

	@SuppressWarnings("rawtypes")
	private final VWLearner predictor;

	public VWClassifier(@SuppressWarnings("rawtypes") VWLearner vw, File resultFile) {
		this.resultFile = resultFile;
		this.predictor = vw;
	}

	public Map<Integer, Double> score(String instance) throws CleartkProcessingException {
	    Map<Integer, Double> scores = new HashMap<>();
        if (predictor instanceof VWFloatLearner) {
            float score = ((VWFloatLearner) predictor).predict(instance);
            // The sign picks the label and the magnitude becomes its score, e.g. -0.7 gives {-1:
            // 0.7}; a score of exactly 0 is labelled -1.
            Integer label = score > 0 ? 1 : -1;
            scores.put(label, (double) Math.abs(score));
        } else if (predictor instanceof VWFloatArrayLearner) {
            ((VWFloatArrayLearner) predictor).predict(instance);
            // Only label 1 with score 0.0 is returned, whatever the learner predicted.
            scores.put(1, 0D);
        } else if (predictor instanceof VWIntLearner) {
            ((VWIntLearner) predictor).predict(instance);

            // scores are read from the last line of the predictions file
            String resultVector = null;
            try (ReversedLinesFileReader reader = new ReversedLinesFileReader(resultFile, 4096, Charsets.UTF_8)) {
                resultVector = reader.readLine();
                // Each whitespace-separated token with a colon after at least one character is
                // read as label:score, e.g. the line "1:0.25 2:nan" gives {1: 0.25, 2: NaN}.
                Arrays.stream(resultVector.split("\\s"))
                        .filter(numbers -> numbers.indexOf(':') > 0)
                        .forEach(numbers -> {
                            String[] res = numbers.split(":");
                            // Double.parseDouble accepts "NaN" but not "nan", and everything from
                            // the first comma on is dropped, so "3:0.5,0.1" keeps 0.5.
                            String strValue = res[1].replace("nan", "NaN");
                            int commaIndex = strValue.indexOf(',');
                            if (commaIndex != -1) {
                                strValue = strValue.substring(0, commaIndex);
                            }
                            scores.put(Integer.parseInt(res[0]), Double.parseDouble(strValue));
                        });
            } catch (Exception e) {
                // An empty file makes readLine return null, so the split fails and lands here with
                // resultVector logged as null; every failure is rethrown as
                // CleartkProcessingException.
                LOGGER.error("Error during prediction. Instance: {}, scores {}, predictions file path {}", instance, resultVector, resultFile.getAbsolutePath());
                throw new CleartkProcessingException(e);
            }
        } else if (predictor instanceof VWIntArrayLearner) {
            ((VWIntArrayLearner) predictor).predict(instance);
            // Same fixed result as the float-array branch.
            scores.put(1, 0D);
        } else
            throw new NotImplementedException(predictor.getClass().getName());
	    return scores;
	}
}
