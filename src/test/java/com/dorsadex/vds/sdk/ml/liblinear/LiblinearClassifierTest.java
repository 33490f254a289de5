/*
 * Fits the liblinear classifier from SVM-format text files written to a temporary folder. It then
 * checks predictions on records built from named features. The cases cover two classification
 * solvers, one-based and zero-based feature indexes, and a regression solver whose prediction
 * holds a single score.
 */
package com.dorsadex.vds.sdk.ml.liblinear;

import static org.junit.Assert.assertEquals;

import com.dorsadex.vds.sdk.api.ml.Prediction;
import com.dorsadex.vds.sdk.api.ml.PredictionResult;
import com.dorsadex.vds.sdk.api.ml.dataset.DatasetFormatType;
import com.dorsadex.vds.sdk.api.ml.dataset.Record;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Trains the SDK's liblinear classifier, as the hypermodels configure it, on a two-class file.
 */
public class LiblinearClassifierTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void trainsAndPredictsHeldOutRecords() throws IOException {
        Path trainingSet = temp.newFile("training-data.liblinear").toPath();
        // Class 1 rows lean on feature 1 and class 2 rows lean on features 2 and 3, so each
        // held-out record below falls clearly on one side.
        Files.write(trainingSet, Arrays.asList(
                "1 1:1.0 2:0.1", "1 1:0.9 3:0.2", "1 1:0.8 2:0.2", "1 1:1.0",
                "2 2:1.0 3:0.9", "2 1:0.1 3:1.0", "2 2:0.8 3:0.7", "2 3:1.0"));
        LiblinearClassifier classifier = new LiblinearClassifier.Builder()
                .solver(LiblinearClassifier.Solver.L2R_L2LOSS_SVC)
                .quietMode()
                .build();

        classifier.fit(trainingSet, DatasetFormatType.SVM_ONE_BASED);

        // Feature names are the index strings of the training file, so Feature("1", 0.9) sets
        // index 1.
        assertEquals("1", best(classifier.predict(record(new Feature("1", 0.9), new Feature("3", 0.1)))));
        assertEquals("2", best(classifier.predict(record(new Feature("2", 0.9), new Feature("3", 0.8)))));
    }

    @Test
    public void readsZeroBasedIndexesWithBias() throws IOException {
        Path trainingSet = temp.newFile("training-data.zero").toPath();
        // Indexes start at 0 in this file: class 1 rows weight index 0 and class 2 rows weight
        // index 1.
        Files.write(trainingSet, Arrays.asList(
                "1 0:1.0 1:0.1", "1 0:0.9", "1 0:0.8 1:0.2", "2 1:1.0", "2 0:0.1 1:0.9", "2 1:0.8"));
        // bias(1.0) asks liblinear to append a constant bias feature to every record.
        LiblinearClassifier classifier = new LiblinearClassifier.Builder()
                .solver(LiblinearClassifier.Solver.L2R_LR)
                .bias(1.0)
                .quietMode()
                .build();

        classifier.fit(trainingSet, DatasetFormatType.SVM_ZERO_BASED);

        // predicted feature names are liblinear's one-based indexes
        assertEquals("1", best(classifier.predict(record(new Feature("1", 1.0)))));
        // Zero-based index 1 is liblinear index 2, so Feature("2") sets the column that class 2
        // rows weight.
        assertEquals("2", best(classifier.predict(record(new Feature("2", 1.0)))));
    }

    @Test
    public void regressionPredictsOneValue() throws IOException {
        Path trainingSet = temp.newFile("training-data.svr").toPath();
        // The target always equals the single feature value. A prediction for 2.0 should therefore
        // land near 2, and the 0.5 delta leaves room for the regularized fit.
        Files.write(trainingSet, Arrays.asList("1 1:1.0", "2 1:2.0", "3 1:3.0", "4 1:4.0"));
        LiblinearClassifier classifier = new LiblinearClassifier.Builder()
                .solver(LiblinearClassifier.Solver.L2R_L2LOSS_SVR)
                .quietMode()
                .build();

        classifier.fit(trainingSet, DatasetFormatType.SVM_ONE_BASED);

        Prediction prediction = classifier.predict(record(new Feature("1", 2.0)));
        // A regression yields one result whose score is the predicted value, instead of one result
        // per class.
        assertEquals(1, prediction.getResults().size());
        assertEquals(2.0, prediction.getResults().get(0).getScore().doubleValue(), 0.5);
    }

    private static Record record(Feature... features) {
        return Record.builder().features(Arrays.asList(features)).build();
    }

    /**
     * Returns the label of the highest-scoring result. get() throws on an empty result list, which
     * fails the test.
     */
    private static String best(Prediction prediction) {
        return prediction.getResults().stream()
                .max(Comparator.comparing(PredictionResult::getScore))
                .get()
                .getLabel();
    }
}
