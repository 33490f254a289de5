/*
 * Models a join node, written as a parallel gateway carrying this node's id and name, which is the
 * same BPMN element type that Split builds.
 */
package com.dorsadex.nlp.uima.workflow.composer.flow.node;

import com.dorsadex.nlp.uima.workflow.composer.flow.Flow;

import org.activiti.bpmn.model.FlowElementsContainer;
import org.activiti.bpmn.model.ParallelGateway;

public class Join extends Element {

    public Join(Flow parent, String id, String name) {
        super(parent, id, name);
    }

    @Override
    public void buildFlowElement(FlowElementsContainer container) {
        ParallelGateway node = new ParallelGateway();
        node.setId(this.id);
        node.setName(this.name);
        container.addFlowElement(node);
    }
}
