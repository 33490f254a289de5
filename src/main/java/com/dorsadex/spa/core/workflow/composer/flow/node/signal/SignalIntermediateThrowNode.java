/*
 * Turns a signalling step of a composed flow into an Activiti throw event that carries a signal
 * event definition. The node's listeners are attached, and the event is added to the parent
 * container.
 */
package com.dorsadex.spa.core.workflow.composer.flow.node.signal;

import com.dorsadex.spa.core.workflow.composer.flow.Flow;
import com.dorsadex.spa.core.workflow.composer.flow.node.Element;

import org.activiti.bpmn.model.FlowElementsContainer;
import org.activiti.bpmn.model.SignalEventDefinition;
import org.activiti.bpmn.model.ThrowEvent;

/**
 * Builds a BPMN intermediate throw event that fires the signal named signalName.
 */
public class SignalIntermediateThrowNode extends Element {

    /**
     * Used as the signal reference exactly as given, with no check here.
     */
    private String signalName;

    public SignalIntermediateThrowNode(Flow flow, String id, String name, String signalName) {
        super(flow, id, name);
        this.signalName = signalName;
    }

    @Override
    public void buildFlowElement(FlowElementsContainer parent) {
        ThrowEvent event = new ThrowEvent();
        event.setId(id);
        event.setName(name);
        // Catch nodes built with the same signalName are the receivers, so the strings must match
        // exactly.
        SignalEventDefinition signalEvent = new SignalEventDefinition();
        signalEvent.setSignalRef(this.signalName);
        event.addEventDefinition(signalEvent);
        // Listeners are attached before the event joins the parent, so the element is already
        // complete when the container receives it.
        buildListeners(event);
        parent.addFlowElement(event);
    }
}
