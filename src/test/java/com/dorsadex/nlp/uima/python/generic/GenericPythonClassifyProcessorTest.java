/*
 * Trains a logistic regression model through the python bridge from hand-written unified
 * instances, then classifies a two-instance feature file and checks that each instance gets its
 * training outcome. JSON lines from instance() go to unified.training. The ML config's feature
 * converter processes them, and JarClassifierBuilder trains and packages the model into the same
 * folder. The document's id is the path of the feature file that holds the instances to classify,
 * and the classify processor adds one ModelResult per instance.
 */
package com.dorsadex.nlp.uima.python.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.document.AutoMLIeDocument;
import com.dorsadex.document.result.ModelResult;
import com.dorsadex.mlbridge.ml.classifier.jar.JarClassifierBuilder;
import com.dorsadex.nlp.uima.api.writer.UnifiedFeature;
import com.dorsadex.nlp.uima.api.writer.UnifiedFeatureGsonFieldNamePolicy;
import com.dorsadex.nlp.uima.api.writer.UnifiedInstance;
import com.dorsadex.nlp.uima.python.generic.config.GenericPythonMlConfig;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.ml.sklearn.logisticregression.LogisticRegression;
import com.dorsadex.vds.sdk.ml.sklearn.logisticregression.LogisticRegressionSerializer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The IE evaluation's classify step (ClassifyBuilderTask asks the ML config for its classify
 * processor) over a model trained with a scikit-learn classifier through the python bridge. Runs
 * where AUTOML_PYTHON_BIN names a python with scikit-learn.
 */
public class GenericPythonClassifyProcessorTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void classifiesTheDocumentInstancesWithThePythonModel() throws Exception {
        // The test is skipped rather than failed when no python is configured, because training
        // needs it.
        assumeTrue(System.getenv("AUTOML_PYTHON_BIN") != null);
        GenericPythonMlConfig mlConfig = new GenericPythonMlConfig();
        File model = temp.newFolder("model");
        List<String> training = new ArrayList<>();
        // Five copies each of two instances that share no feature: the invoice-number one at
        // offset 0 and the O one at offset 10, so the model can separate them.
        for (int i = 0; i < 5; i++) {
            training.add(instance("S-invoice_number", 0, "shape=AA-9999", "prev=number:"));
            training.add(instance("O", 10, "shape=Aaaa", "prev=Total"));
        }
        Files.write(new File(model, "unified.training").toPath(), training);
        // The converter works on the files already in the model folder, so unified.training must
        // be written first; the other arguments are null here.
        mlConfig.getFeatureConverter(model.getAbsolutePath(), null, null, null).process();
        // The seed of 123 is taken from the serialised parameters so that training repeats.
        // modelName is removed from the map and passed as its own argument.
        Map<String, String> parameters = new LogisticRegressionSerializer().saveToMap(LogisticRegression.builder().seed(123).build());
        JarClassifierBuilder.trainAndPackage(model, LogisticRegressionSerializer.class.getName(), parameters.remove("modelName"),
                "seed", parameters.get("seed"));

        File features = temp.newFile("invoice.html.fe");
        Files.write(features.toPath(), Arrays.asList(
                instance("S-invoice_number", 0, "shape=AA-9999", "prev=number:"), instance("O", 10, "shape=Aaaa", "prev=Total")));
        AutoMLDocument document = new AutoMLIeDocument.Builder().id(features.getAbsolutePath()).text("text").content("text").build();
        AutoMLProcessor processor = mlConfig.getClassifyProcessor(model.getAbsolutePath());
        // The processor must be initialised before process; the finally block sends the destroy
        // event even if process throws.
        LifecycleEventExecutor.getInstance().executeInit(processor, Collections.emptyMap());
        try {
            processor.process(document);
        } finally {
            LifecycleEventExecutor.getInstance().executeDestroy(processor);
        }

        // Sorting by begin puts the results in offset order, 0 and then 10. Each result's best
        // class is the class at the index of its highest score.
        List<String> best = document.findAll(ModelResult.class).stream()
                .sorted(Comparator.comparing(ModelResult::getBegin))
                .map(r -> r.getClasses().get(r.getScores().indexOf(Collections.max(r.getScores()))))
                .collect(Collectors.toList());
        assertEquals(Arrays.asList("S-invoice_number", "O"), best);
    }

    /**
     * Serialises one instance as a JSON line. Each feature name gets the value 1.0, the text is
     * "t" plus the begin offset, and the span is five characters, so begin 10 gives "t10" spanning
     * 10 to 15.
     */
    private static String instance(String outcome, int begin, String... featureNames) {
        List<UnifiedFeature> features = Arrays.stream(featureNames)
                .map(name -> new UnifiedFeature(new Feature(name, 1.0)))
                .collect(Collectors.toList());
        UnifiedInstance instance = new UnifiedInstance(outcome, features, "t" + begin);
        instance.begin = begin;
        instance.end = begin + 5;
        return UnifiedFeatureGsonFieldNamePolicy.GSON.toJson(instance);
    }
}
