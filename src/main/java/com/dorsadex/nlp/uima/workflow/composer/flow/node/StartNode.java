/*
 * Builds the plain start event of a flow, always named Start, and attaches a fixed execution
 * listener that runs SubProcessStartListener on start. The listener is added straight onto the
 * event through this class's own attribute helper, so it does not depend on what was registered
 * through addListener.
 */
package com.dorsadex.nlp.uima.workflow.composer.flow.node;

import com.dorsadex.nlp.uima.workflow.composer.flow.Flow;
import com.dorsadex.nlp.uima.workflow.listener.SubProcessStartListener;

import org.activiti.bpmn.model.ExtensionAttribute;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FlowElementsContainer;
import org.activiti.bpmn.model.StartEvent;

public class StartNode extends Element {

    /**
     * Only the id varies between start nodes, because the name is fixed, so the id alone tells two
     * start events apart in one container.
     */
    public StartNode(Flow owner, String id) {
        super(owner, id, "Start");
    }

    @Override
    public void buildFlowElement(FlowElementsContainer container) {
        StartEvent startEvent = new StartEvent();
        startEvent.setId(this.id);
        startEvent.setName(this.name);
        addStartListener(startEvent);
        container.addFlowElement(startEvent);
    }

    private static void addStartListener(StartEvent startEvent) {
        ExtensionElement listenerElement = new ExtensionElement();
        listenerElement.setName("executionListener");
        listenerElement.setNamespace(ACTIVITI_NAMESPACE);

        addExtensionAttribute(listenerElement, "event", "start");
        addExtensionAttribute(listenerElement, "class", SubProcessStartListener.class.getName());

        startEvent.addExtensionElement(listenerElement);
    }

    private static void addExtensionAttribute(ExtensionElement extElement, String name, String value) {
        ExtensionAttribute attrId = new ExtensionAttribute(name);
        attrId.setValue(value);
        extElement.addAttribute(attrId);
    }

}
