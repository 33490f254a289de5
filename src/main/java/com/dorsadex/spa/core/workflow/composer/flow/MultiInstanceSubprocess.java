/*
 * Builds a BPMN subprocess that loops over a collection. The collection expression becomes the
 * input data item and the element name the element variable. The children added through the
 * inherited Flow methods are then built inside that subprocess.
 */
package com.dorsadex.spa.core.workflow.composer.flow;

import org.activiti.bpmn.model.FlowElementsContainer;
import org.activiti.bpmn.model.MultiInstanceLoopCharacteristics;
import org.activiti.bpmn.model.SubProcess;

/**
 * A subprocess that runs once per item of a collection, with the current item bound to a variable.
 */
public class MultiInstanceSubprocess extends Flow {

  /**
   * Expression naming the collection to iterate, written as the input data item.
   */
  String collectionExpression;
  /**
   * Variable that holds the current item in each instance, written as the element variable.
   */
  String collectionElementName;

  public MultiInstanceSubprocess(Flow owner, String id, String name, String collectionExpression, String collectionElementName) {
    super(owner, id, name);
    this.collectionExpression = collectionExpression;
    this.collectionElementName = collectionElementName;
  }

  public String getCollectionExpression() {
    return collectionExpression;
  }

  public void setCollectionExpression(String collectionExpression) {
    this.collectionExpression = collectionExpression;
  }

  public String getCollectionElementName() {
    return collectionElementName;
  }

  public void setCollectionElementName(String elementName) {
    this.collectionElementName = elementName;
  }

  @Override
  public void buildFlowElement(FlowElementsContainer container) {
    SubProcess subprocess = new SubProcess();
    // The subprocess takes this flow's own id and name, so links to this element point at it
    // directly.
    subprocess.setId(id);
    subprocess.setName(name);

    MultiInstanceLoopCharacteristics milc = new MultiInstanceLoopCharacteristics();
    // Both values are read only when the model is built, so setters called after buildFlowElement
    // do not change an emitted subprocess.
    milc.setInputDataItem(collectionExpression);
    milc.setElementVariable(collectionElementName);
    subprocess.setLoopCharacteristics(milc);

    // Children are built into the SubProcess, which is added to the container only after it is
    // filled.
    super.buildFlowElement(subprocess);

    container.addFlowElement(subprocess);
  }
}
