/*
 * Emits the BPMN end event of a flow. It always attaches SubProcessEndListener on the end event,
 * written by hand in the same extension element form as Element's listeners but with no fields.
 */
package com.dorsadex.spa.core.workflow.composer.flow.node;

import com.dorsadex.spa.core.workflow.composer.flow.Flow;
import com.dorsadex.spa.core.workflow.activiti.listener.SubProcessEndListener;

import org.activiti.bpmn.model.EndEvent;
import org.activiti.bpmn.model.ExtensionAttribute;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FlowElementsContainer;

/**
 * End event of a flow, always named "End".
 */
public class EndNode extends Element {

    public EndNode(Flow owner, String id) {
        // The name is fixed as "End", and the id comes from Flow.end, e.g. "main_4.end".
        super(owner, id, "End");
    }

    @Override
    public void buildFlowElement(FlowElementsContainer container) {
        EndEvent endEvent = new EndEvent();
        endEvent.setId(this.id);
        endEvent.setName(this.name);
        // Only SubProcessEndListener is attached, on "end" and with no fields. Listeners added
        // through addListener are not written to this node.
        addEndListener(endEvent);
        container.addFlowElement(endEvent);
    }

    private static void addEndListener(EndEvent endEvent) {
        // The listener element is built inline rather than through Element.buildListeners, which
        // writes only start-event listeners.
        ExtensionElement listenerElement = new ExtensionElement();
        listenerElement.setName("executionListener");
        listenerElement.setNamespace(ACTIVITI_NAMESPACE);

        addExtensionAttribute(listenerElement, "event", "end");
        // The binary class name is written as the listener class.
        addExtensionAttribute(listenerElement, "class", SubProcessEndListener.class.getName());

        endEvent.addExtensionElement(listenerElement);
    }

    private static void addExtensionAttribute(ExtensionElement extElement, String name, String value) {
        ExtensionAttribute attrId = new ExtensionAttribute(name);
        attrId.setValue(value);
        extElement.addAttribute(attrId);
    }

}
