/*
 * Starts a real python bridge process, fits a logistic regression on a tiny one-based SVM file and
 * predicts records through it. A second test saves the model, loads it into a fresh bridge and
 * predicts again. TestBridge only falls back to a fixed interpreter when the environment variable
 * is unset and exposes whether the ipc process is still alive. Every bridge is closed in finally
 * so no python process outlives its test.
 */
package com.dorsadex.automl.ml.bridge.python.classifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dorsadex.vds.sdk.api.ml.Prediction;
import com.dorsadex.vds.sdk.api.ml.PredictionResult;
import com.dorsadex.vds.sdk.api.ml.dataset.DatasetFormatType;
import com.dorsadex.vds.sdk.api.ml.dataset.Record;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.ml.sklearn.logisticregression.LogisticRegression;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Fits a logistic regression in the python bridge server (bridge.pyz from the resources) and
 * predicts through it. Needs a python with scikit-learn: AUTOML_PYTHON_BIN, else /usr/bin/python3
 * (Debian's python3-sklearn).
 */
public class GenericPythonClassifierBridgeTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void fitsAndPredictsLogisticRegression() throws IOException, InterruptedException {
        Path trainingSet = temp.newFile("training-data.liblinear").toPath();
        // Class 1 rows lean on feature 1 and class 2 rows on features 2 and 3, so the classes are
        // easy to separate.
        Files.write(trainingSet, Arrays.asList(
                "1 1:1.0 2:0.1", "1 1:0.9 3:0.2", "1 1:0.8 2:0.2", "1 1:1.0",
                "2 2:1.0 3:0.9", "2 1:0.1 3:1.0", "2 2:0.8 3:0.7", "2 3:1.0"));

        TestBridge bridge = new TestBridge(GenericPythonClassifierBridge.builder()
                .rootWorkingDir(temp.newFolder("root").toPath())
                .modelName(LogisticRegression.MODEL_NAME));
        bridge.init(LogisticRegression.builder().seed(1).build());
        try {
            bridge.fit(trainingSet, DatasetFormatType.SVM_ONE_BASED);

            // labels are the positions of the classes 1 and 2
            assertEquals("0", best(bridge.predict(record(new Feature("1", 1.0), new Feature("3", 0.1)))));
            // This record looks like the class 2 rows, so index "1" should win.
            assertEquals("1", best(bridge.predict(record(new Feature("2", 0.9), new Feature("3", 1.0)))));
        } finally {
            bridge.close();
        }
        // The initialized flag is already cleared when close returns, even though the process may
        // still be running.
        assertFalse(bridge.isInitialized());
        // the process is destroyed asynchronously after its stop reply
        for (int i = 0; i < 50 && bridge.isProcessAlive(); i++) {
            Thread.sleep(100);
        }
        // The loop allows up to 50 * 100 ms = 5 s for the process to exit before this check.
        assertFalse(bridge.isProcessAlive());
    }

    @Test
    public void predictsWithModelLoadedAfterInit() throws IOException {
        Path trainingSet = temp.newFile("training-data.liblinear").toPath();
        // Four rows, two per class, each with a single feature.
        Files.write(trainingSet, Arrays.asList("1 1:1.0", "1 1:0.9", "2 2:1.0", "2 2:0.9"));
        Path saved = temp.newFolder("saved").toPath();
        TestBridge trained = new TestBridge(GenericPythonClassifierBridge.builder()
                .rootWorkingDir(temp.newFolder("trained").toPath())
                .modelName(LogisticRegression.MODEL_NAME));
        trained.init(LogisticRegression.builder().seed(1).build());
        try {
            trained.fit(trainingSet, DatasetFormatType.SVM_ONE_BASED);
            // Saved before close, while the process that holds the fitted model is still running.
            trained.saveClassifier(saved);
        } finally {
            trained.close();
        }

        // documented order: init, then loadClassifier, then predict
        TestBridge loaded = new TestBridge(GenericPythonClassifierBridge.builder()
                .rootWorkingDir(temp.newFolder("loaded").toPath())
                .modelName(LogisticRegression.MODEL_NAME));
        loaded.init(LogisticRegression.builder().seed(1).build());
        try {
            loaded.loadClassifier(saved);
            // Feature 2 occurs only in class 2 rows, so the loaded model should pick index "1".
            assertEquals("1", best(loaded.predict(record(new Feature("2", 1.0)))));
        } finally {
            loaded.close();
        }
    }

    private static Record record(Feature... features) {
        return Record.builder().features(Arrays.asList(features)).build();
    }

    private static String best(Prediction prediction) {
        // Both classes must be scored, so the max below never comes back empty.
        assertEquals(2, prediction.getResults().size());
        return prediction.getResults().stream()
                .max(Comparator.comparing(PredictionResult::getScore))
                .get()
                .getLabel();
    }

    private static class TestBridge extends GenericPythonClassifierBridge {

        TestBridge(Builder builder) {
            super(builder);
        }

        @Override
        protected void initPaths() throws IOException {
            // The parent sets the paths first, and the interpreter is replaced only when
            // AUTOML_PYTHON_BIN is absent.
            super.initPaths();
            if (System.getenv("AUTOML_PYTHON_BIN") == null) {
                pythonBinPath = Paths.get("/usr/bin/python3");
            }
        }

        boolean isProcessAlive() {
            // Reads the protected ipc handle of the bridge, which lets the test watch the process
            // after close.
            return ipc.isAlive();
        }
    }
}
