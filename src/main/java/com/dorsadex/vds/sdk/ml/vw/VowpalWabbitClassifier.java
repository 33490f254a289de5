/*
 * Trains and runs a Vowpal Wabbit model inside the JVM through vw-jni, keeping its settings as an
 * ordered map of VW options. fit feeds a VW-format file to a learner that writes a regressor file,
 * keeps that file's bytes and reopens them as a test-only learner. predict turns a Record into an
 * unlabelled VW example and maps the learner's output to labelled scores. Only the bytes survive
 * Java serialization, so init must rebuild the learner before predict. close releases the learner
 * and deletes the temporary directory.
 */
package com.dorsadex.vds.sdk.ml.vw;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.ml.Prediction;
import com.dorsadex.vds.sdk.api.ml.PredictionResult;
import com.dorsadex.vds.sdk.api.ml.dataset.DatasetFormatType;
import com.dorsadex.vds.sdk.api.ml.dataset.Record;
import com.dorsadex.vds.sdk.api.ml.serialize.SerializableModel;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.ml.python.BasePythonClassifier;

import java.io.BufferedReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import vw.learner.VWFloatArrayLearner;
import vw.learner.VWFloatLearner;
import vw.learner.VWIntLearner;
import vw.learner.VWLearner;
import vw.learner.VWLearners;

/**
 * Vowpal Wabbit classifier run in this JVM through vw-jni. Its settings are VW command line
 * options by long name (for example "learning_rate" for --learning_rate); the value "True" marks a
 * flag. vw-jni loads a native library packed for a few platforms only (see the README).
 * <p>
 * Training reads a file of VW lines and feeds it to the learner once per pass; the options that
 * drive VW's own file reader (passes, cache, kill_cache) are handled here and not passed on.
 */
@Api
@Experimental
@SerializableModel(VowpalWabbitClassifierSerializer.class)
public class VowpalWabbitClassifier extends BasePythonClassifier {

    private static final long serialVersionUID = 1L;

    public static final String MODEL_NAME = "vw";
    /**
     * Marks an option that takes no argument. buildTrainingCommand compares it ignoring case, so
     * "true" also counts as a flag.
     */
    public static final String FLAG = "True";
    static final String PASSES = "passes";
    /**
     * Kept out of the training command: passes sets how often fit reads the file, while cache and
     * kill_cache are dropped.
     */
    private static final List<String> READER_OPTIONS = Arrays.asList(PASSES, "cache", "kill_cache");
    private static final String TMP_PREFIX = "vw_model_";
    private static final String MODEL_FILE_NAME = "model.vw";

    /**
     * Insertion-ordered, so the training command lists options in the order they were first set.
     */
    private final Map<String, String> options;
    /**
     * Bytes of the trained regressor file. The field is not transient, so the model is kept when
     * the object is serialized, unlike learner and modelDir, which init recreates.
     */
    private byte[] vwModel;
    private transient VWLearner learner;
    private transient Path modelDir;

    VowpalWabbitClassifier(Map<String, String> options) {
        super(MODEL_NAME);
        // Copied, so later changes to the caller's map do not reach this classifier.
        this.options = new LinkedHashMap<>(options);
    }

    public Map<String, String> getOptions() {
        return options;
    }

    @Override
    public DatasetFormatType getDataFormat() {
        return DatasetFormatType.VW;
    }

    @Override
    public void init() {
        // Does nothing before the first fit. Otherwise it writes the stored bytes to a fresh
        // temporary directory, because VW loads a regressor from a file (-i), and opens it
        // test-only (-t).
        if (vwModel != null) {
            try {
                modelDir = Files.createTempDirectory(TMP_PREFIX);
                Path modelFile = modelDir.resolve(MODEL_FILE_NAME);
                Files.write(modelFile, vwModel);
                learner = VWLearners.create("--quiet -t -i " + modelFile);
            } catch (IOException e) {
                throw new SdkException(e);
            }
        }
    }

    @Override
    public void fit(Path trainingDataPath, DatasetFormatType format) {
        // Any format other than DatasetFormatType.VW is rejected before a temporary directory is
        // created.
        if (format != DatasetFormatType.VW) {
            throw new SdkException(String.format("Unexpected data set format: %s", format));
        }
        try {
            modelDir = Files.createTempDirectory(TMP_PREFIX);
            Path modelFile = modelDir.resolve(MODEL_FILE_NAME);
            // The options come from buildTrainingCommand, which names modelFile as the output
            // regressor.
            VWLearner trainer = VWLearners.create(buildTrainingCommand(modelFile));
            // Defaults to one pass: passes=3 reads the whole file three times, 0 or less feeds
            // nothing, and a non-numeric value throws NumberFormatException.
            int passes = Integer.parseInt(options.getOrDefault(PASSES, "1"));
            try {
                for (int pass = 0; pass < passes; pass++) {
                    try (BufferedReader reader = Files.newBufferedReader(trainingDataPath, StandardCharsets.UTF_8)) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            if (StringUtils.isNotBlank(line)) {
                                learn(trainer, line);
                            }
                        }
                    }
                }
            } finally {
                // the final regressor (-f) is written when the learner closes
                trainer.close();
            }
            // Read only after close, once the regressor file is complete; these bytes are what
            // serialization keeps.
            vwModel = Files.readAllBytes(modelFile);
            learner = VWLearners.create("--quiet -t -i " + modelFile);
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }

    /**
     * One result for a binary learner (its raw score, the sign giving the class); one result a
     * class, labelled from 0, for one-against-all learners.
     */
    @Override
    public Prediction predict(Record record) {
        // learner is null before fit, after close, and after deserialization until init has run
        // with stored bytes.
        if (learner == null) {
            throw new SdkException("Classifier is not fitted");
        }
        String example = toExample(record);
        List<PredictionResult> results = new ArrayList<>();
        // The branch follows the learner's runtime type; a float learner gives a single result
        // labelled 0.
        if (learner instanceof VWFloatLearner) {
            results.add(result(0, ((VWFloatLearner) learner).predict(example)));
        } else if (learner instanceof VWFloatArrayLearner) {
            // Each score becomes a result labelled by its index, so scores [0.2, 0.8] give labels
            // 0 and 1.
            float[] scores = ((VWFloatArrayLearner) learner).predict(example);
            for (int i = 0; i < scores.length; i++) {
                results.add(result(i, scores[i]));
            }
        } else if (learner instanceof VWIntLearner) {
            int predicted = ((VWIntLearner) learner).predict(example);
            // The class count comes from the oaa option, and predicted counts from 1. With oaa=3
            // and predicted 2, the results are labels 0, 1, 2 with scores 0, 1, 0. Without oaa the
            // count is predicted itself, so predicted 2 gives labels 0 and 1 with scores 0 and 1.
            int classes = Integer.parseInt(options.getOrDefault("oaa", String.valueOf(predicted)));
            for (int i = 0; i < classes; i++) {
                results.add(result(i, i + 1 == predicted ? 1 : 0));
            }
        } else {
            throw new SdkException("Unsupported VW learner: " + learner.getClass().getName());
        }
        return Prediction.builder().results(results).build();
    }

    @Override
    public void close() {
        try {
            if (learner != null) {
                learner.close();
                learner = null;
            }
        } finally {
            // deleteQuietly accepts null and then deletes nothing, so close works before any fit
            // or init, and this finally block runs even when closing the learner throws.
            FileUtils.deleteQuietly(modelDir == null ? null : modelDir.toFile());
        }
    }

    /**
     * For options learning_rate=0.5, passes=3 and cache=True, the result is "--quiet -f
     * <modelFile> --learning_rate 0.5"; a value equal to FLAG adds the bare option name.
     */
    String buildTrainingCommand(Path modelFile) {
        StringBuilder command = new StringBuilder("--quiet -f ").append(modelFile);
        options.forEach((name, value) -> {
            if (!READER_OPTIONS.contains(name)) {
                command.append(" --").append(name);
                if (!FLAG.equalsIgnoreCase(value)) {
                    command.append(' ').append(value);
                }
            }
        });
        return command.toString();
    }

    /**
     * Dispatches to the typed learn method. Any other learner type throws on the first non-blank
     * line, so an empty training file never reaches the throw.
     */
    private static void learn(VWLearner trainer, String line) {
        if (trainer instanceof VWFloatLearner) {
            ((VWFloatLearner) trainer).learn(line);
        } else if (trainer instanceof VWFloatArrayLearner) {
            ((VWFloatArrayLearner) trainer).learn(line);
        } else if (trainer instanceof VWIntLearner) {
            ((VWIntLearner) trainer).learn(line);
        } else {
            throw new SdkException("Unsupported VW learner: " + trainer.getClass().getName());
        }
    }

    /**
     * Builds an unlabelled example in the default namespace: features a=1.0 and b=2 give " | a:1.0
     * b:2", and a record with no features gives " |".
     */
    private static String toExample(Record record) {
        StringBuilder example = new StringBuilder(" |");
        for (Feature feature : record.getFeatures()) {
            example.append(' ').append(feature.getName()).append(':').append(feature.getValue());
        }
        return example.toString();
    }

    /**
     * The float score widens to double for BigDecimal.valueOf, and the label is the decimal string
     * of the index.
     */
    private static PredictionResult result(int label, double score) {
        return PredictionResult.builder()
                .label(String.valueOf(label))
                .score(BigDecimal.valueOf(score))
                .build();
    }

    /**
     * VW loss functions (--loss_function).
     */
    public enum LossFunction {
        SQUARED("squared"),
        LOGISTIC("logistic"),
        HINGE("hinge"),
        QUANTILE("quantile"),
        CLASSIC("classic");

        private final String code;

        LossFunction(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    public static class Builder {

        /**
         * Insertion-ordered like the classifier's map; setting the same option again replaces its
         * value without moving it.
         */
        private final Map<String, String> options = new LinkedHashMap<>();

        public Builder learningRate(double learningRate) {
            options.put("learning_rate", String.valueOf(learningRate));
            return this;
        }

        public Builder lossFunction(LossFunction lossFunction) {
            options.put("loss_function", lossFunction.getCode());
            return this;
        }

        public Builder passes(int passes) {
            options.put(PASSES, String.valueOf(passes));
            return this;
        }

        public Builder decayLearningRate(double decayLearningRate) {
            options.put("decay_learning_rate", String.valueOf(decayLearningRate));
            return this;
        }

        /**
         * Stored like any option but left out of the training command because cache is in
         * READER_OPTIONS; the same holds for kill_cache.
         */
        public Builder useCache() {
            options.put("cache", FLAG);
            return this;
        }

        public Builder deleteCache() {
            options.put("kill_cache", FLAG);
            return this;
        }

        /**
         * Number of bits of the feature hash table (-b).
         */
        public Builder bitPrecision(int bits) {
            options.put("bit_precision", String.valueOf(bits));
            return this;
        }

        /**
         * Uses the same key as bitPrecision, so whichever of the two is called last wins.
         */
        public Builder maxFeatureSize(int bits) {
            return bitPrecision(bits);
        }

        /**
         * The constructor copies the map, so reusing this Builder does not change classifiers
         * already built.
         */
        public VowpalWabbitClassifier build() {
            return new VowpalWabbitClassifier(options);
        }
    }
}
