/*
 * Scores one Vowpal-Wabbit example with a learner whose concrete type decides how the result map,
 * keyed by class and valued by score, is filled. Binary float learners give sign and magnitude
 * directly, integer learners are read back from the last line of a predictions file, and array
 * learners get a fixed placeholder entry.
 */
package com.dorsadex.nlp.uima.vowpal;

import com.google.common.base.Charsets;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vw.learner.VWFloatArrayLearner;
import vw.learner.VWFloatLearner;
import vw.learner.VWIntArrayLearner;
import vw.learner.VWIntLearner;
import vw.learner.VWLearner;

public class VWClassifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(VWClassifier.class);

    /**
     * Must be the file the integer learner writes its predictions to, since its per-class scores
     * come only from there.
     */
    private final File resultFile;
    private final VWLearner predictor;

    public VWClassifier(VWLearner predictor, File resultFile) {
        this.resultFile = resultFile;
        this.predictor = predictor;
    }

    public Map<Integer, Double> score(String instance) {
        try {
            Map<Integer, Double> map = new HashMap<>();
            if (predictor instanceof VWFloatLearner) {
                VWFloatLearner p = (VWFloatLearner) predictor;
                float predict = p.predict(instance);
                // A prediction of exactly zero counts as -1; e.g. -0.3 gives {-1=0.3} and 0.8
                // gives {1=0.8}.
                int result = predict > 0 ? 1 : -1;
                double score = Math.abs(predict);
                map.put(result, score);
            } else if (predictor instanceof VWFloatArrayLearner) {
                VWFloatArrayLearner p = (VWFloatArrayLearner) predictor;
                p.predict(instance);
                map.put(1, 0d);
            } else if (predictor instanceof VWIntLearner) {
                VWIntLearner p = (VWIntLearner) predictor;
                p.predict(instance);
                String scores = null;
                // per-class scores are read from the last line of the predictions file
                try (ReversedLinesFileReader fileReader = new ReversedLinesFileReader(resultFile, 4096, Charsets.UTF_8)) {
                    scores = fileReader.readLine();
                    Arrays.stream(scores.split("\\s"))
                            .filter(pair -> pair.indexOf(':') > 0)
                            .forEach(pair -> {
                                String[] keyValue = pair.split(":");
                                String valueStr = keyValue[1].replace("nan", "NaN");
                                int postfix = valueStr.indexOf(',');
                                if (postfix != -1) {
                                    valueStr = valueStr.substring(0, postfix);
                                }
                                map.put(Integer.parseInt(keyValue[0]), Double.parseDouble(valueStr));
                            });

                } catch (Exception e) {
                    LOGGER.error("Error during prediction. " +
                            "Instance: {}, scores {}, predictions file path {}", instance, scores, resultFile.getAbsolutePath());
                    throw new SdkException(e);
                }
            } else if (predictor instanceof VWIntArrayLearner) {
                VWIntArrayLearner p = (VWIntArrayLearner) predictor;
                p.predict(instance);
                map.put(1, 0d);
            } else {
                // Any other learner type is not supported.
                throw new NotImplementedException(predictor.getClass().getName());
            }
            return map;
        } catch (Throwable e) {
            // Rethrows whatever was caught unchanged, including checked exceptions, without
            // declaring or wrapping them.
            throw sneakyThrow(e);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
