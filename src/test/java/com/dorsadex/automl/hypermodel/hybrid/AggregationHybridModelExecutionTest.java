/*
 * Runs three requests through one ModelExecutionService against the same empty model folder. The
 * first two pass different hybridSubModelsResults and check that each reply echoes its own
 * request's JSON. The third omits the parameter and expects null.
 */
package com.dorsadex.automl.hypermodel.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorsadex.nlp.uima.workflow.async.worker.execution.ExecutionRequest;
import com.dorsadex.nlp.uima.workflow.async.worker.execution.ModelExecutionService;

import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The execution service keeps one processor per model folder; each request still answers its own
 * sub model results.
 */
public class AggregationHybridModelExecutionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void eachRequestAnswersItsOwnSubModelResults() throws Exception {
        ModelExecutionService service = new ModelExecutionService();
        // All three calls share this folder, so whatever the service builds for it on the first
        // call is reused by the later ones.
        String modelDir = tmp.newFolder("output").getPath();

        assertEquals("{\"group0\":{\"category\":\"Chess\"}}", service.executePipeline(request("Chess"), modelDir));
        // A different category from the first call shows the reply is not carried over from an
        // earlier request.
        assertEquals("{\"group0\":{\"category\":\"Poetry\"}}", service.executePipeline(request("Poetry"), modelDir));
        // With no hybridSubModelsResults parameter there are no results to return, and the service
        // is expected to answer null.
        assertNull(service.executePipeline(request(null), modelDir));
    }

    private static ExecutionRequest request(String category) {
        Map<String, Object> parameters = new HashMap<>();
        // The service picks the hypermodel from this class name. The document text plays no part
        // in the expected answer.
        parameters.put("hyperModelClass", AggregationHybridModel.class.getName());
        if (category != null) {
            parameters.put("hybridSubModelsResults", "{\"group0\":{\"category\":\"" + category + "\"}}");
        }
        ExecutionRequest request = new ExecutionRequest();
        request.setDocument("any text");
        request.setParameters(parameters);
        return request;
    }
}
