/*
 * Emits a Flow as an Activiti SubProcess that is entered through a message start node placed in
 * the parent workflow. begin adds this flow's own start node. It then adds to the parent a
 * MessageStartNode and a link from that node to this subprocess, so the parent must be a
 * ProcessWorkflow.
 */
package com.dorsadex.nlp.uima.workflow.composer.flow;

import com.dorsadex.nlp.uima.workflow.composer.ProcessWorkflow;
import com.dorsadex.nlp.uima.workflow.composer.flow.node.Link;
import com.dorsadex.nlp.uima.workflow.composer.flow.node.MessageStartNode;

import org.activiti.bpmn.model.FlowElementsContainer;
import org.activiti.bpmn.model.SubProcess;

public class CallableSubprocess extends Flow {
  public CallableSubprocess(ProcessWorkflow parent, String id, String name) {
    super(parent, id, name);
  }

  @Override
  public void begin() {
    super.begin();
    //Create message start node to trigger this subflow
    MessageStartNode messageStartNode = new MessageStartNode((ProcessWorkflow)parent, "call_" + this.name + "." + parent.getNextElementsCount(), this.name);
    parent.addElement(messageStartNode);
    String name = messageStartNode.getName() + " -> " + this.name;
    // The link belongs to this flow but is stored in the parent's elements. Its id uses the
    // parent's counter, which already includes the message node: "wf" would give "wf_5.link".
    Link link = new Link(this, parent.getNextElementId() + ".link", name, messageStartNode, this, null);
    parent.addElement(link);
  }

  @Override
  public void buildFlowElement(FlowElementsContainer container) {
    SubProcess subprocess = new SubProcess();
    subprocess.setId(id);
    subprocess.setName(name);
    super.buildFlowElement(subprocess);
    container.addFlowElement(subprocess);
  }
}
