/*
 * Builds a user-task node that has one execution listener into an Activiti BPMN `Process`. It then
 * checks that the listener appears as an extension element on the flow element created for the
 * node.
 */
package com.dorsadex.nlp.uima.workflow.composer.flow.node;

import static org.junit.Assert.assertEquals;

import com.dorsadex.nlp.uima.workflow.task.experiment.SaveBestExperimentToProcessTask;
import com.dorsadex.vds.workflow.semaphore.listener.SemaphoreAcquireListener;

import java.util.Collections;
import java.util.List;

import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.Process;
import org.junit.Test;

public class TaskNodeTest {

    @Test
    public void buildsItsListenersOntoTheUserTask() {
        // The node id "t" is the key later used to find the built flow element in the process.
        TaskNode node = new TaskNode(null, "t", "Task", SaveBestExperimentToProcessTask.class);
        node.addListener(SemaphoreAcquireListener.class, Collections.emptyMap());
        Process process = new Process();

        node.buildFlowElement(process);

        // The listener is stored as an "executionListener" extension element, and its class name
        // is read from the element's "class" attribute.
        List<ExtensionElement> listeners = process.getFlowElement("t").getExtensionElements().get("executionListener");
        assertEquals(SemaphoreAcquireListener.class.getName(), listeners.get(0).getAttributeValue(null, "class"));
    }
}
