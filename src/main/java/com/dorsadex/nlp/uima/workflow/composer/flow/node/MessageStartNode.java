/*
 * Builds the start event of a sub-process that a message starts, rather than one entered directly.
 * The node's name also serves as the sub-process name. The message reference is formed from that
 * name, and the event gets a fixed execution listener that runs CallableSubProcessStartListener on
 * start. The constructor only accepts a ProcessWorkflow as parent.
 */
package com.dorsadex.nlp.uima.workflow.composer.flow.node;

import com.dorsadex.nlp.uima.workflow.composer.ProcessWorkflow;
import com.dorsadex.nlp.uima.workflow.listener.CallableSubProcessStartListener;

import org.activiti.bpmn.model.ExtensionAttribute;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FlowElementsContainer;
import org.activiti.bpmn.model.MessageEventDefinition;
import org.activiti.bpmn.model.StartEvent;

public class MessageStartNode extends Element {

    public MessageStartNode(ProcessWorkflow parent, String id, String subprocessName) {
        super(parent, id, subprocessName);
    }

    @Override
    public void buildFlowElement(FlowElementsContainer container) {
        StartEvent startEvent = new StartEvent();
        startEvent.setId(this.id);
        startEvent.setName(this.name);
        addStartListener(startEvent);
        MessageEventDefinition eventDefinition = new MessageEventDefinition();
        // The message reference is call_ followed by the name, so a node named ingest waits for
        // the message call_ingest. A null name gives call_null, following Java string
        // concatenation.
        eventDefinition.setMessageRef("call_" + name);
        startEvent.addEventDefinition(eventDefinition);

        container.addFlowElement(startEvent);
    }

    private static void addStartListener(StartEvent startEvent) {
        ExtensionElement listenerElement = new ExtensionElement();
        listenerElement.setName("executionListener");
        listenerElement.setNamespace(ACTIVITI_NAMESPACE);

        addExtensionAttribute(listenerElement, "event", "start");
        addExtensionAttribute(listenerElement, "class", CallableSubProcessStartListener.class.getName());

        startEvent.addExtensionElement(listenerElement);
    }

    private static void addExtensionAttribute(ExtensionElement extElement, String name, String value) {
        ExtensionAttribute attrId = new ExtensionAttribute(name);
        attrId.setValue(value);
        extElement.addAttribute(attrId);
    }

}
