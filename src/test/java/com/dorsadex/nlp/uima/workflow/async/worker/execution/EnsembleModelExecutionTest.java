/*
 * Lays out a training folder for a primary model "p": thirty one-row CSV documents, ten per class,
 * each with a score file from each of the two sub-models s1 and s2. ModelRunner trains the primary
 * model from those files. The execution service then runs the trained output once per expected
 * class, passing the sub-models' scores as a JSON map inside the request parameters. The document
 * text mentions Finance while the expected answers are Weather and Sports, so the answer can only
 * come from the sub-model scores.
 */
package com.dorsadex.nlp.uima.workflow.async.worker.execution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import com.dorsadex.automl.hypermodel.ensemble.test.EnsembleClassificationPrimaryModel;
import com.dorsadex.automl.hypermodel.runner.ModelRunner;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.vds.sdk.run.config.LocalTrainingConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Trains an ensemble's primary model on sub-model scores written as the sub-models write them, and
 * executes it through the execution service with the sub-models' results of one request: the
 * answer follows those results. Needs AUTOML_PYTHON_BIN (the primary is a scikit-learn tree).
 */
public class EnsembleModelExecutionTest {

    /**
     * These labels are used both for the training documents and for the keys of every score map.
     */
    private static final String[] CLASSES = {"Sports", "Finance", "Weather"};

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void primaryModelAnswersFromSubModelsResults() throws Exception {
        assumeTrue(System.getenv("AUTOML_PYTHON_BIN") != null);
        File models = temp.newFolder("models");
        File set = new File(models, "p/input/training-set");
        set.mkdirs();
        for (String c : CLASSES) {
            for (int i = 0; i < 10; i++) {
                String doc = c + "-" + i + ".csv";
                // Each document is one CSV row: the quoted text followed by its class, which is
                // the gold label.
                Files.write(new File(set, doc).toPath(), ("\"news " + i + "\"," + c + "\n").getBytes());
                for (String sub : new String[]{"s1", "s2"}) {
                    // Score files are placed under input/<sub-model>/model/ensemble/extract inside
                    // the primary's folder, each named after its document plus ".json".
                    File extract = new File(models, "p/input/" + sub + "/model/ensemble/extract");
                    extract.mkdirs();
                    Files.write(new File(extract, doc + ".json").toPath(), scores(c, i).getBytes());
                }
            }
        }
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("finalEnsembleModel", "true");
        parameters.put("ensembleSubModelsIds", "[\"s1\",\"s2\"]");
        parameters.put("trainingSetPrepared", Boolean.TRUE);
        // The property is set only around the run and cleared in finally, so it does not carry
        // over into other tests in the same JVM.
        System.setProperty("keepLoggingContext", "true");
        try {
            new ModelRunner().run(EnsembleClassificationPrimaryModel.class, LocalTrainingConfiguration.builder()
                    .id("p").inputDir(set.toPath()).outputDir(models.toPath()).parameters(parameters).build());
        } finally {
            System.clearProperty("keepLoggingContext");
        }

        ModelExecutionService service = new ModelExecutionService();
        // The trained primary model is read from p/output under the runner's output folder.
        String modelDir = new File(models, "p/output").getAbsolutePath();
        for (String c : new String[]{"Weather", "Sports"}) {
            Map<String, String> subModelsResults = new HashMap<>();
            // These scores equal those of training documents 3 and 7 of class c, so they lie
            // within what the model was trained on.
            subModelsResults.put("s1", scores(c, 3));
            subModelsResults.put("s2", scores(c, 7));
            ExecutionRequest request = new ExecutionRequest();
            request.setDocument("\"Finance news today\"");
            request.setParameters(new HashMap<>());
            request.getParameters().put("hyperModelClass", EnsembleClassificationPrimaryModel.class.getName());
            request.getParameters().put("finalEnsembleModel", "true");
            request.getParameters().put("ensembleSubModelsResults", GsonUtils.GSON.toJson(subModelsResults));
            Map<?, ?> result = GsonUtils.GSON.fromJson(service.executePipeline(request, modelDir), Map.class);
            assertEquals(c, result.get("category"));
        }
    }

    /**
     * A sub-model's answer: most of the score on the document's class.
     */
    private static String scores(String label, int i) {
        Map<String, Object> scores = new HashMap<>();
        for (String c : CLASSES) {
            // The document's class gets 0.8 + i/100 and every other class 0.1 − i/200. For i = 3
            // that is 0.83 against 0.085, and for every i from 0 to 9 the top score names the
            // label.
            scores.put(c, c.equals(label) ? 0.8 + i / 100.0 : 0.1 - i / 200.0);
        }
        // Wraps the map as {"scores": {...}}, which is the shape written to each extract file and
        // sent in requests.
        return GsonUtils.GSON.toJson(Collections.singletonMap("scores", scores));
    }
}
