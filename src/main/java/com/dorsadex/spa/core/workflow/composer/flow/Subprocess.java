/*
 * Builds its children into a new Activiti SubProcess with the same id and name, adds it to the
 * container, and keeps it so a boundary error node can attach to it later.
 */
package com.dorsadex.spa.core.workflow.composer.flow;

import org.activiti.bpmn.model.FlowElementsContainer;
import org.activiti.bpmn.model.SubProcess;

public class Subprocess extends Flow {

  private SubProcess subProcess;

  public Subprocess(Flow owner, String id, String name) {
    super(owner, id, name);
  }

  @Override
  public void buildFlowElement(FlowElementsContainer container) {
    this.subProcess = new SubProcess();
    this.subProcess.setId(id);
    this.subProcess.setName(name);
    super.buildFlowElement(subProcess);
    // The subprocess is added only after its children are built into it.
    container.addFlowElement(subProcess);
  }

  /**
   * This is null until buildFlowElement runs, and each build replaces it with a new SubProcess.
   */
  public SubProcess getSubProcessElement() {
    return subProcess;
  }

}
