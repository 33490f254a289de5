/*
 * Emits an exclusive gateway. Branches are added by calling when once per condition; each call
 * returns an append point that links from the gateway with that condition, not from the flow's
 * current element.
 */
package com.dorsadex.spa.core.workflow.composer.flow.node;

import com.dorsadex.spa.core.workflow.composer.flow.AppendPoint;
import com.dorsadex.spa.core.workflow.composer.flow.Flow;

import org.activiti.bpmn.model.ExclusiveGateway;
import org.activiti.bpmn.model.FlowElementsContainer;

/**
 * Exclusive gateway node. Each outgoing branch is added through when(), with its own condition.
 */
public class Choice extends Element {

    public Choice(Flow parent, String id, String name) {
        super(parent, id, name);
    }

    @Override
    public void buildFlowElement(FlowElementsContainer container) {
        ExclusiveGateway node = new ExclusiveGateway();
        node.setId(this.id);
        node.setName(this.name);
        container.addFlowElement(node);
    }

    /**
     * Returns the parent flow's append point for this gateway under the given condition.
     */
    public AppendPoint when(String condition) {
        // Calling this twice with the same condition and the same target merges into one link,
        // because Flow.link drops equal links.
        return parent.nextTo(this, condition);
    }
}
