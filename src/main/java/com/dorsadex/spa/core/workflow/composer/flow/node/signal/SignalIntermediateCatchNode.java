/*
 * Turns a waiting step of a composed flow into an Activiti intermediate catch event that carries a
 * signal event definition. The node's listeners are attached, and the event is added to the parent
 * container.
 */
package com.dorsadex.spa.core.workflow.composer.flow.node.signal;

import com.dorsadex.spa.core.workflow.composer.flow.Flow;
import com.dorsadex.spa.core.workflow.composer.flow.node.Element;

import org.activiti.bpmn.model.FlowElementsContainer;
import org.activiti.bpmn.model.IntermediateCatchEvent;
import org.activiti.bpmn.model.SignalEventDefinition;

/**
 * Builds a BPMN intermediate catch event that waits until a signal named signalName is thrown.
 */
public class SignalIntermediateCatchNode extends Element {

    /**
     * Used as the signal reference exactly as given, with no check here.
     */
    private String signalName;

    public SignalIntermediateCatchNode(Flow flow, String id, String name, String signalName) {
        super(flow, id, name);
        this.signalName = signalName;
    }

    @Override
    public void buildFlowElement(FlowElementsContainer parent) {
        IntermediateCatchEvent event = new IntermediateCatchEvent();
        event.setId(id);
        event.setName(name);
        SignalEventDefinition signalEvent = new SignalEventDefinition();
        // The signal is matched by this string alone, so a throw node must use exactly the same
        // signalName to release this wait.
        signalEvent.setSignalRef(signalName);
        event.addEventDefinition(signalEvent);
        // Listeners are attached before the event is added to the parent, so the element is
        // already complete when the container receives it.
        buildListeners(event);
        parent.addFlowElement(event);
    }
}
