package com.dorsadex.spa.core.workflow.composer.flow.node;

import com.dorsadex.spa.core.workflow.composer.flow.Flow;

import org.activiti.bpmn.model.FlowElementsContainer;
import org.activiti.bpmn.model.ParallelGateway;

public class Split extends Element {

    public Split(Flow parent, String id, String name) {
        super(parent, id, name);
    }

    @Override
    public void buildFlowElement(FlowElementsContainer container) {
        ParallelGateway node = new ParallelGateway();
        node.setId(this.id);
        node.setName(this.name);
        // Split and TaskNode are the nodes here that write the listeners from addListener. Each
        // one fires on this gateway's "start" event.
        buildListeners(node);
        container.addFlowElement(node);
    }

}
