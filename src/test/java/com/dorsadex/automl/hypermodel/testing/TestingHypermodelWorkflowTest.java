/*
 * Composes the workflow of each testing hypermodel with the parameter map that compose builds, and
 * flattens it into tasks keyed by name. The tests then check which train tasks appear for the
 * nested fields. The second test runs the IE hypermodel for real through ModelRunner and checks
 * that one model folder is written per child field.
 */
package com.dorsadex.automl.hypermodel.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorsadex.automl.hypermodel.runner.ModelRunner;
import com.dorsadex.automl.hypermodel.testing.classification.ClassificationTestingHypermodel;
import com.dorsadex.automl.hypermodel.testing.classification.ClassificationTestingTrainTask;
import com.dorsadex.automl.hypermodel.testing.ie.IeTestingHypermodel;
import com.dorsadex.automl.hypermodel.testing.ie.IeTestingTrainTask;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.nlp.uima.workflow.task.info.PrintModelInfoTask;
import com.dorsadex.spa.core.workflow.composer.ProcessWorkflow;
import com.dorsadex.spa.core.workflow.composer.WorkflowComposer;
import com.dorsadex.spa.core.workflow.composer.flow.Flow;
import com.dorsadex.spa.core.workflow.composer.flow.node.Element;
import com.dorsadex.spa.core.workflow.composer.flow.node.TaskNode;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;
import com.dorsadex.vds.sdk.run.config.LocalTrainingConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Composes the workflows of the IE and classification testing hypermodels the way WorkflowRunner
 * does, and trains the IE one locally through ModelRunner.
 */
public class TestingHypermodelWorkflowTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * One parent field with two children. The IE checks expect a train task and a model folder for
     * each child, and none for the parent.
     */
    private final List<FieldInfo> fields = Arrays.asList(
            new FieldInfo.Builder("invoice").child(new FieldInfo.Builder("total").build())
                    .child(new FieldInfo.Builder("date").build()).build());

    @Test
    public void composesOneTrainTaskPerChildFieldAndOneClassificationTrainTask() throws Exception {
        // The composer takes fields as a JSON string, so the wrapped list is serialized first.
        Map<String, TaskNode> ie = compose(IeTestingHypermodel.class,
                GsonUtils.GSON.toJson(FieldInfoUtils.wrapIntoIE(fields)));
        assertEquals(PrintModelInfoTask.class, ie.get("Print model info").getTaskClass());
        for (String field : Arrays.asList("total", "date")) {
            TaskNode train = ie.get("Train model : " + field);
            assertEquals(IeTestingTrainTask.class, train.getTaskClass());
            // Each train task carries the name of its child field in its parameters.
            assertEquals(field, train.getParams().get("fieldName"));
        }
        // Exactly two, so the parent "invoice" gets no train task of its own.
        assertEquals(2, ie.keySet().stream().filter(name -> name.startsWith("Train model : ")).count());

        // Passing null leaves the "fields" key out of the parameters altogether.
        Map<String, TaskNode> classification = compose(ClassificationTestingHypermodel.class, null);
        // The order comes from the LinkedHashMap filled by collectTasks, so this also checks the
        // order of the tasks in the flow.
        assertEquals(Arrays.asList("Print model info", "Train mode"), Arrays.asList(classification.keySet().toArray()));
        assertEquals(ClassificationTestingTrainTask.class, classification.get("Train mode").getTaskClass());
    }

    @Test
    public void trainsIeTestingModelLocally() throws Exception {
        File input = temp.newFolder("training-set");
        // One tiny document is enough, since only the folder layout of the output is checked.
        Files.write(new File(input, "doc1.txt").toPath(), "Total: 10".getBytes());
        File output = temp.newFolder("eval");
        // Keeps the test's logging instead of the runner's per-model log files.
        System.setProperty("keepLoggingContext", "true");
        try {
            new ModelRunner().run(IeTestingHypermodel.class, LocalTrainingConfiguration.builder()
                    .id("ie-testing")
                    .inputDir(input.toPath())
                    .outputDir(output.toPath())
                    .fields(fields)
                    .parameters(new HashMap<>())
                    .build());
        } finally {
            System.clearProperty("keepLoggingContext");
        }

        // The configuration id becomes the folder under outputDir.
        File model = new File(output, "ie-testing/output/model/");
        assertTrue(new File(model, "fields.json").isFile());
        for (String field : Arrays.asList("total", "date")) {
            // The field name is the failure message, so a missing folder names its field.
            assertTrue(field, new File(model, field).isDirectory());
        }
    }

    /**
     * The parameters WorkflowRunner.runLocally passes to the composer.
     */
    private Map<String, TaskNode> compose(Class<? extends Hypermodel> hypermodelClass, String fieldsJson) throws Exception {
        // The trailing slash lets the paths below be built by plain concatenation.
        String workingFolder = temp.newFolder().getAbsolutePath() + "/";
        Map<String, Object> params = new HashMap<>();
        if (fieldsJson != null) {
            params.put("fields", fieldsJson);
        }
        params.put("experimentInputDir", workingFolder + "input/");
        params.put("trainingSetFolder", workingFolder + "input/training-set/");
        params.put("workingFolder", workingFolder);
        params.put("experimentOutputDir", workingFolder + "output/");
        params.put("experimentGroupId", "egid");
        params.put("hyperModelClass", hypermodelClass.getName());
        params.put("executionMode", "LOCAL");

        // Needs a no-argument constructor on the hypermodel class; reflection throws if there is
        // none.
        WorkflowComposer composer = hypermodelClass.getDeclaredConstructor().newInstance().getWorkflowComposer();
        // init is given the same map before composeFlow, which mirrors the order a runner would
        // use.
        composer.init(params);
        ProcessWorkflow workflow = composer.composeFlow(hypermodelClass.getSimpleName(), params);
        Map<String, TaskNode> tasks = new LinkedHashMap<>();
        collectTasks(workflow, tasks);
        return tasks;
    }

    /**
     * Walks nested flows depth first, in element order. A later task with the same name replaces
     * the earlier one, so the map holds only distinct names.
     */
    private static void collectTasks(Flow flow, Map<String, TaskNode> tasks) {
        for (Element element : flow.getElements()) {
            if (element instanceof TaskNode) {
                tasks.put(element.getName(), (TaskNode) element);
            } else if (element instanceof Flow) {
                collectTasks((Flow) element, tasks);
            }
        }
    }
}
