/*
 * Acts as a cursor into a Flow: it holds the element that new nodes attach after, plus an optional
 * condition and name for the outgoing link. Each add method builds a node, usually with an id from
 * flow.buildFullId, and then calls linkAndAdd. That links the cursor element, and each additional
 * point's element, to the node, adds the node to the flow and makes it the flow's current element.
 * The point never moves its own currentElement, so repeated add calls on one AppendPoint all
 * branch from the same element; chaining needs a fresh point from flow.next().
 */
package com.dorsadex.nlp.uima.workflow.composer.flow;

import com.dorsadex.nlp.uima.workflow.builder.IPipelineBuilder;
import com.dorsadex.nlp.uima.workflow.builder.PipelineDescriptor;
import com.dorsadex.nlp.uima.workflow.composer.flow.node.Choice;
import com.dorsadex.nlp.uima.workflow.composer.flow.node.Element;
import com.dorsadex.nlp.uima.workflow.composer.flow.node.TaskNode;
import com.dorsadex.nlp.uima.workflow.composer.flow.node.UimaTaskNode;
import com.dorsadex.nlp.uima.workflow.composer.flow.node.signal.SignalIntermediateCatchNode;
import com.dorsadex.nlp.uima.workflow.composer.flow.node.signal.SignalIntermediateThrowNode;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.Task;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor;

import java.util.ArrayList;
import java.util.List;

public class AppendPoint {
  private Flow flow;
  private Element currentElement;
  /**
   * A null condition gives an unconditional link.
   */
  private String condition = null;
  /**
   * Extra source points whose elements are also linked into every node added here, each link using
   * that point's own condition and name.
   */
  private List<AppendPoint> additionalAppendPoints = new ArrayList<AppendPoint>();
  private String name;

  public AppendPoint(Flow flow, Element currentElement) {
    this(flow, currentElement, null, null);
  }

  public AppendPoint(Flow flow, Element currentElement, String condition, String name) {
    this.flow = flow;
    this.currentElement = currentElement;
    this.condition = condition;
    this.name = name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public TaskNode addTask(String name, Class<? extends Task> taskClass) {
    TaskNode node = new TaskNode(flow, flow.buildFullId(name), name, taskClass);
    linkAndAdd(node);
    return node;
  }

  /**
   * @deprecated use {@link #addTask(String, TaskDescriptor)}
   */
  @Deprecated
  public TaskNode addTask(TaskDescriptor<?> taskDescriptor) {
    // Passes an empty name, so the node id carries no name-derived part.
    return addTask("", taskDescriptor);
  }

  public TaskNode addTask(String name, TaskDescriptor<?> taskDescriptor) {
    TaskNode node = new TaskNode(flow, flow.buildFullId(name), name, taskDescriptor.getTaskClass());
    // Descriptor parameters are copied onto the node before it is linked and added.
    taskDescriptor.getParameters().forEach(node::addParam);
    linkAndAdd(node);
    return node;
  }

  public UimaTaskNode addUimaTask(String name, Class<? extends IPipelineBuilder> pipelineBuilderClass) {
    UimaTaskNode node = new UimaTaskNode(flow, flow.buildFullId(name), name, pipelineBuilderClass);
    linkAndAdd(node);
    return node;
  }

  public UimaTaskNode addUimaTask(PipelineDescriptor<?> descriptor) {
    // The descriptor's own name serves both as the node name and as the source of its id.
    return addUimaTask(descriptor.getName(), descriptor);
  }

  public UimaTaskNode addUimaTask(String name, PipelineDescriptor<?> descriptor) {
    UimaTaskNode node = new UimaTaskNode(flow, flow.buildFullId(name), name,
      (Class<? extends IPipelineBuilder>) descriptor.getPipelineClass());
    descriptor.getParams().forEach(node::addParam);
    linkAndAdd(node);
    return node;
  }

  public MultiInstanceSubprocess addMultiInstanceSubprocess(String name, String collectionExpr, String variableName) {
    MultiInstanceSubprocess node = new MultiInstanceSubprocess(flow, flow.buildFullId(name), name, collectionExpr, variableName);
    linkAndAdd(node);
    return node;
  }

  public Subprocess addSubprocess(String name) {
    Subprocess node = new Subprocess(flow, flow.buildFullId(name), name);
    linkAndAdd(node);
    return node;
  }

  public ParallelFlow addParallelSubflow(String name) {
    ParallelFlow node = new ParallelFlow(flow, flow.buildFullId(name), name);
    linkAndAdd(node);
    return node;
  }

  public ParallelFlow addSequentialSubflow(String name) {
    // Uses the same ParallelFlow type with linear set to true. In that mode begin keeps chaining
    // from the current element instead of returning to the split.
    ParallelFlow node = new ParallelFlow(flow, flow.buildFullId(name), name, true);
    linkAndAdd(node);
    return node;
  }

  public Choice addChoice(String name) {
    Choice node = new Choice(flow, flow.buildFullId(name), name);
    linkAndAdd(node);
    return node;
  }

  /**
   * Unlike the other add methods, the id is used as given rather than built by buildFullId, so its
   * uniqueness and length are up to the caller.
   */
  public SignalIntermediateCatchNode addCatchSignalNode(String id, String name, String signalName) {
    SignalIntermediateCatchNode node = new SignalIntermediateCatchNode(flow, id, name, signalName);
    linkAndAdd(node);
    return node;
  }

  public SignalIntermediateThrowNode addThrowSignalNode(String id, String name, String signalName) {
    SignalIntermediateThrowNode node = new SignalIntermediateThrowNode(flow, id, name, signalName);
    linkAndAdd(node);
    return node;
  }

  /**
   * Only creates the link. The target is not added to the flow, the flow's current element does
   * not change, and additional points are not linked.
   */
  public void linkTo(Element element) {
    flow.link(currentElement, element, condition, name);
  }

  public void end() {
    // Flow.end links the flow's current element to the end node, not this point's element.
    flow.end();
  }

  private void linkAdditionalPoints(Element target) {
    additionalAppendPoints.stream()
      .forEach(addPoint -> flow.link(addPoint.currentElement, target, addPoint.condition, addPoint.name));
  }

  /**
   * The link is made while the flow's current element is still the previous one, and only then is
   * the node made current. For example, a flow "main" with 2 elements gets node id "main_3.RD" for
   * the name "Read Docs". The link then also gets number 3 ("main_3.link"), because it is created
   * before the node is added.
   */
  private void linkAndAdd(Element node) {
    flow.link(currentElement, node, condition, name);
    linkAdditionalPoints(node);
    flow.addElement(node);
    flow.setCurrentElement(node);
  }

}
