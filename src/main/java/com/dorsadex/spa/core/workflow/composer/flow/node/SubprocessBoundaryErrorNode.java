/*
 * Emits a boundary event on a built Subprocess that catches the "subprocessError" message. The
 * event is added to the given container as a separate flow element and also set as the
 * subprocess's only boundary event. Flow.addErrorNode registers this node and makes it current, so
 * the nodes added next handle the error path.
 */
package com.dorsadex.spa.core.workflow.composer.flow.node;

import com.dorsadex.spa.core.workflow.composer.flow.Flow;
import com.dorsadex.spa.core.workflow.composer.flow.Subprocess;

import java.util.Arrays;
import java.util.List;

import org.activiti.bpmn.model.BoundaryEvent;
import org.activiti.bpmn.model.FlowElementsContainer;
import org.activiti.bpmn.model.MessageEventDefinition;

public class SubprocessBoundaryErrorNode extends Element {

    /**
     * The subprocess whose built SubProcess the event attaches to.
     */
    private Subprocess subprocess;

    public SubprocessBoundaryErrorNode(Flow parent, Subprocess subprocess, String id, String name) {
        super(parent, id, name);
        this.subprocess = subprocess;
    }

    @Override
    public void buildFlowElement(FlowElementsContainer container) {
        BoundaryEvent errorEvent = new BoundaryEvent();
        errorEvent.setId(this.id);
        // The name is always "ErrorSignal"; the name passed to the constructor is not used here.
        errorEvent.setName("ErrorSignal");
        // The subprocess element must already exist, so the subprocess has to be built before this
        // node.
        errorEvent.setAttachedToRef(subprocess.getSubProcessElement());

        MessageEventDefinition errorMessage = new MessageEventDefinition();
        // This is a message event, not a BPMN error event. It catches the "subprocessError"
        // message.
        errorMessage.setMessageRef("subprocessError");

        errorEvent.addEventDefinition(errorMessage);

        // Replaces all of the subprocess's boundary events with just this one. The list is
        // fixed-size, so adding to it later throws.
        List<BoundaryEvent> boundaryEvents = Arrays.asList(errorEvent);
        subprocess.getSubProcessElement().setBoundaryEvents(boundaryEvents);

        // The event is added to the container of the flow that holds it, beside the subprocess
        // rather than inside it.
        container.addFlowElement(errorEvent);
    }

}
