/*
 * Emits its elements directly into the enclosing container, preceded by a boundary error node
 * attached to the given Subprocess. That node uses this flow's id, is owned by the subprocess's
 * parent, and is created only at build time.
 */
package com.dorsadex.nlp.uima.workflow.composer.flow;

import com.dorsadex.nlp.uima.workflow.composer.flow.node.SubprocessBoundaryErrorNode;

import org.activiti.bpmn.model.FlowElementsContainer;

public class SubprocessErrorHandlingFlow extends Flow {
  private Subprocess subprocess;

  public SubprocessErrorHandlingFlow(Flow parent, Subprocess subprocess, String id, String name) {
    super(parent, id, name);
    this.subprocess = subprocess;
  }

  @Override
  public void buildFlowElement(FlowElementsContainer container) {
    SubprocessBoundaryErrorNode errorNode = new SubprocessBoundaryErrorNode(subprocess.getParent(), subprocess, id, "Error Subflow");
    errorNode.buildFlowElement(container);
    super.buildFlowElement(container);
  }
}
