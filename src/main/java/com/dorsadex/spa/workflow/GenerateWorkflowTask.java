/*
 * Builds a workflow for a hypermodel class that is named at runtime, then writes it to a BPMN
 * file. The three @Parameter fields supply the class name, a JSON map of training parameters and
 * the output path. execute instantiates the hypermodel reflectively and parses the JSON into a
 * map. It initializes the hypermodel's composer with that map, composes the flow and writes it.
 * Every checked or unchecked failure on that path comes out as an SdkException.
 */
package com.dorsadex.spa.workflow;

import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.spa.core.workflow.composer.ProcessWorkflow;
import com.dorsadex.spa.core.workflow.composer.WorkflowComposer;
import com.dorsadex.spa.core.workflow.composer.bpmn.BpmnModelBuilder;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.util.Map;

public class GenerateWorkflowTask extends BaseTask {

    public static final String PARAM_WORKFLOW_OUTPUT_FILE = "workflowOutputFile";
    public static final String PARAM_HYPERMODEL_CLASS = "hyperModelClass";
    public static final String PARAM_TRAINING_PARAMS_JSON = "trainingParamsJson";

    @Parameter(PARAM_WORKFLOW_OUTPUT_FILE)
    private String workflowOutputFile;

    @Parameter(PARAM_HYPERMODEL_CLASS)
    private String hypermodelClass;

    @Parameter(PARAM_TRAINING_PARAMS_JSON)
    private String trainingParamsJson;

    @SuppressWarnings("unchecked")
    @Override
    public void execute() {
        try {
            // Needs a no-arg constructor that newInstance can call, and a class implementing
            // Hypermodel; otherwise the reflective or ClassCastException is caught below and
            // wrapped.
            Hypermodel hypermodel = (Hypermodel) Class.forName(hypermodelClass).newInstance();
            final Map<String, Object> parameters = GsonUtils.GSON.fromJson(trainingParamsJson, GsonUtils.TYPE_MAP_STRING_OBJECT);
            final WorkflowComposer workflowComposer = hypermodel.getWorkflowComposer();
            // The composer is initialized with the same map that composeFlow receives on the next
            // line, and this happens first.
            workflowComposer.init(parameters);
            // The workflow is named after the simple class name, so a hypermodel class
            // com.acme.MyModel yields a flow named "MyModel".
            final ProcessWorkflow wf = workflowComposer.composeFlow(hypermodel.getClass().getSimpleName(), parameters);
            BpmnModelBuilder.buildAndWriteToFile(wf, new File(workflowOutputFile));
        } catch (Exception e) {
            // Wrapping keeps execute free of checked exceptions while preserving the cause.
            throw new SdkException(e);
        }
    }

}
