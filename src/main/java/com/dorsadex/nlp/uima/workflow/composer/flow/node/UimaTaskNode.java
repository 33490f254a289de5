/*
 * A deprecated variant of TaskNode that always runs UimaTask and records the pipeline builder's
 * class name as the pipelineBuilderClass param. Its overrides mostly narrow the return types to
 * UimaTaskNode so that chained calls keep this type. Building the BPMN element is left entirely to
 * TaskNode, including form properties and listeners.
 */
package com.dorsadex.nlp.uima.workflow.composer.flow.node;

import com.dorsadex.nlp.uima.workflow.builder.IPipelineBuilder;
import com.dorsadex.nlp.uima.workflow.composer.flow.Flow;
import com.dorsadex.nlp.uima.workflow.task.ClusterJobParams;
import com.dorsadex.nlp.uima.workflow.task.pipeline.UimaTask;

import org.activiti.bpmn.model.FlowElementsContainer;

/**
 * @deprecated Deprecated class. Use {@link com.dorsadex.nlp.uima.workflow.composer.flow.node.TaskNode TaskNode} and
 * {@link com.dorsadex.nlp.uima.workflow.task.pipeline.UimaTask UimaTask} classes instead.
 */
@Deprecated
public class UimaTaskNode extends TaskNode {

    public UimaTaskNode(Flow owner, String id, String task, Class<? extends IPipelineBuilder> pipelineBuilderClass) {
        super(owner, id, task, UimaTask.class);
        addParam("pipelineBuilderClass", pipelineBuilderClass.getName());
    }

    @Deprecated
    public UimaTaskNode setMemorySize(int size) {
        return this;
    }

    @Deprecated
    public UimaTaskNode setThreadCount(int size) {
        return this;
    }

    @Deprecated
    public UimaTaskNode setProcessDeploymentsMax(int maxDeployments) {
        return this;
    }

    @Deprecated
    public UimaTaskNode runAsClusterJob() {
        return runAsClusterJob(true);
    }

    public UimaTaskNode runAsClusterJob(boolean runAsClusterJob) {
        return this;
    }

    /**
     * Unlike the two-argument form, this stores the params as given and never touches allInOneJob.
     */
    public UimaTaskNode asClusterJob(ClusterJobParams jobParams) {
        clusterJobParams = jobParams;
        return this;
    }

    @Override
    public UimaTaskNode asClusterJob(ClusterJobParams jobParams, boolean allowSeparateJob) {
        if (! allowSeparateJob) {
            jobParams.allInOneJob(true);
        }
        clusterJobParams = jobParams;
        return this;
    }

    /**
     * Uses a default-constructed ClusterJobParams, so the node gets the default cluster settings.
     */
    public UimaTaskNode asClusterJob() {
        return asClusterJob(new ClusterJobParams());
    }

    @Override
    public void buildFlowElement(FlowElementsContainer container) {
        super.buildFlowElement(container);
    }

    /**
     * This is an overload, not an override. Calls with a String value pick this method and return
     * UimaTaskNode, while values of other types still reach TaskNode.addParam(String, Object).
     */
    public UimaTaskNode addParam(String name, String value) {
        super.addParam(name, value);
        return this;
    }

    @Override
    public UimaTaskNode setRetryLimit(int count) {
        // Writes the same retryLimit key, as a string, that TaskNode.setRetryLimit does, so both
        // produce the same form property.
        super.addParam("retryLimit", String.valueOf(count));
        return this;
    }

    @Override
    public UimaTaskNode setRetryTimeOut(int millis) {
        super.addParam("retryTimeout", String.valueOf(millis));
        return this;
    }
}
