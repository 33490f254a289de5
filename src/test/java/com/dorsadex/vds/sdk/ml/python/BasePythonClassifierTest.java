/*
 * Trains a scikit-learn decision tree through the python bridge end to end. The classifier is
 * configured and turned into a parameter map by its serializer, then rebuilt from that map in a
 * fresh folder and trained. It is saved to a file and closed. The file is then loaded into a new
 * instance that must predict from the saved model alone. The test is skipped through assumeTrue
 * when AUTOML_PYTHON_BIN is unset.
 */
package com.dorsadex.vds.sdk.ml.python;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import com.dorsadex.vds.sdk.api.ml.Prediction;
import com.dorsadex.vds.sdk.api.ml.PredictionResult;
import com.dorsadex.vds.sdk.api.ml.dataset.Record;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.ml.sklearn.decisiontree.DecisionTreeClassifier;
import com.dorsadex.vds.sdk.util.SerializeUtils;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Trains a scikit-learn classifier the way the python outcome classifier builders do (serializer
 * map, init, fit, save, close), then loads the saved classifier and predicts with it. Runs where
 * AUTOML_PYTHON_BIN names a python with scikit-learn (the bridge's python setting).
 */
public class BasePythonClassifierTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void savedClassifierPredictsAfterLoad() throws Exception {
        assumeTrue(System.getenv("AUTOML_PYTHON_BIN") != null);
        Path trainingSet = temp.newFile("training-data.liblinear").toPath();
        Files.write(trainingSet, Arrays.asList(
                "1 1:1.0 2:0.1", "1 1:0.9 3:0.2", "1 1:0.8 2:0.2", "1 1:1.0",
                "2 2:1.0 3:0.9", "2 1:0.1 3:1.0", "2 2:0.8 3:0.7", "2 3:1.0"));
        // The fixed seed keeps the fitted tree, and so the asserted labels, the same from run to
        // run.
        DecisionTreeClassifier configured = DecisionTreeClassifier.builder().seed(123).build();
        // The serializer class comes from the value of getSerializableModel() and is created
        // reflectively through its no-argument constructor. The unchecked cast fixes its type
        // parameter to the base class.
        BasePythonClassifierSerializer<BasePythonClassifier> serializer = (BasePythonClassifierSerializer<BasePythonClassifier>)
                configured.getSerializableModel().value().getDeclaredConstructor().newInstance();
        Map<String, String> parameters = serializer.saveToMap(configured);

        BasePythonClassifier classifier = serializer.loadFromMap(temp.newFolder("train").toPath(), parameters);
        // Each instance is initialized before fit or predict and closed when done. The trained
        // instance and the loaded instance each go through this on their own.
        classifier.init();
        classifier.fit(trainingSet, classifier.getDataFormat());
        Path modelFile = temp.getRoot().toPath().resolve("model.python");
        SerializeUtils.save(classifier, modelFile);
        // The trained instance is closed only after its state has been saved to the file.
        classifier.close();

        BasePythonClassifier loaded;
        try (InputStream input = Files.newInputStream(modelFile)) {
            loaded = (BasePythonClassifier) SerializeUtils.load(input);
        }
        loaded.init();
        try {
            // The training labels 1 and 2 come back as "0" and "1", so the asserted labels are
            // class positions rather than the file's labels.
            assertEquals("0", best(loaded.predict(record(new Feature("1", 1.0)))));
            assertEquals("1", best(loaded.predict(record(new Feature("3", 1.0)))));
        } finally {
            loaded.close();
        }
    }

    private static Record record(Feature... features) {
        return Record.builder().features(Arrays.asList(features)).build();
    }

    private static String best(Prediction prediction) {
        return prediction.getResults().stream()
                .max(Comparator.comparing(PredictionResult::getScore))
                .get()
                .getLabel();
    }
}
