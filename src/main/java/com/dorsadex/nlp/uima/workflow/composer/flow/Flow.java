/*
 * Builds a BPMN flow step by step from elements held in one ordered list: nodes, links and nested
 * flows. begin adds a start node, next and nextTo hand out AppendPoints that add and link nodes,
 * and end adds an end node linked from the current element. Generated ids take their number from
 * the list size, so they depend on insertion order. buildFlowElement emits the elements in list
 * order into an Activiti container; subclasses wrap that output in a SubProcess.
 */
package com.dorsadex.nlp.uima.workflow.composer.flow;

import com.dorsadex.nlp.uima.workflow.composer.flow.node.Element;
import com.dorsadex.nlp.uima.workflow.composer.flow.node.EndNode;
import com.dorsadex.nlp.uima.workflow.composer.flow.node.Link;
import com.dorsadex.nlp.uima.workflow.composer.flow.node.StartNode;
import com.dorsadex.nlp.uima.workflow.composer.flow.node.SubprocessBoundaryErrorNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.activiti.bpmn.model.FlowElementsContainer;
import org.apache.commons.lang.WordUtils;
import org.apache.commons.lang3.StringUtils;

public class Flow extends Element {
  private final static char[] ABBR_DELIMITERS = {' ', '.'};
  private final static String ID_NOT_ALLOWED_CHARS_REGEXP = "[^\\d\\w-_]";
  private final static int MAX_ID_SIZE = 64;
  private final static int MAX_CHARS_FROM_NAME_IN_ID = 30;
  protected final static String PROCESS_PREFIX = "eval";

  /**
   * Package visible, so AppendPoint and subclasses such as ParallelFlow change it directly.
   */
  List<Element> elements = new ArrayList<>();

  protected Element startNode;
  protected Element endNode;
  /**
   * The element that next() attaches after. It is moved by AppendPoint.linkAndAdd, addErrorNode
   * and setCurrentElement.
   */
  protected Element currentElement;

  public Flow(Flow parent, String id, String name) {
    super(parent, id, name);
  }

  /**
   * Creates new linked append point
   */
  public AppendPoint next() {
    return next(null);
  }

  /**
   * Creates new linked append point with condition
   */
  public AppendPoint next(String condition) {
    // The current element is captured now, so later moves of the flow do not affect the returned
    // point.
    return new AppendPoint(this, currentElement, condition, null);
  }

  /**
   * Creates new linked append point for specific element
   */
  public AppendPoint nextTo(Element element) {
    return nextTo(element, null);
  }

  /**
   * Adds start node and makes it the current element
   */
  public void begin() {
    // For a flow "p" with no elements yet, the start id is "p_1.start".
    startNode = new StartNode(this, getNextElementId() + ".start");
    elements.add(startNode);
    currentElement = startNode;
  }

  /**
   * Adds end node if missing and links the current element to it
   */
  public void end() {
    // Repeated calls reuse the same end node instead of adding another.
    if (endNode == null) {
      endNode = new EndNode(this, getNextElementId() + ".end");
      elements.add(endNode);
    }
    // Without a current element, for example before begin, only the end node is added.
    if (currentElement != null) {
      link(currentElement, endNode);
    }
  }

  public Link link(Element from, Element to) {
    return link(from, to, null, from.getName() + " -> " + to.getName());
  }

  public Link link(Element from, Element to, String condition, String name) {
    // The id number comes from the size before adding, and a duplicate that is found is never
    // added.
    String id = getNextElementId() + ".link";
    Link link = new Link(this, id, name, from, to, condition);
    Optional<Link> findLink = findLink(link);
    // An existing link equal by Link.equals is returned instead, so linking the same pair twice
    // does not grow the list.
    if (findLink.isPresent()) {
      return findLink.get();
    } else {
      elements.add(link);
      return link;
    }
  }

  private Optional<Link> findLink(Link link) {
    return elements.stream().filter(e -> e instanceof Link).map(e -> (Link) e).filter(l -> l.equals(link)).findAny();

  }

  public List<Element> getElements() {
    return elements;
  }

  public void addErrorNode(SubprocessBoundaryErrorNode errorNode) {
    addElement(errorNode);
    setCurrentElement(errorNode);
  }

  @Override
  public String getId() {
    return this.id;
  }

  @Override
  public void setId(String workflowId) {
    this.id = workflowId;
  }

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public void setName(String workflowName) {
    this.name = workflowName;
  }

  protected String getNextElementId() {
    // For id "main" with 4 elements this gives "main_5". Links count too, so numbers advance on
    // every insertion.
    return id + "_" + getNextElementsCount();
  }

  protected int getNextElementsCount() {
    return elements.size() + 1;
  }

  @Override
  public void buildFlowElement(FlowElementsContainer container) {
    for (Element element : elements) {
      // List order is emission order; nested flows emit their own children here.
      element.buildFlowElement(container);
    }
  }

  public AppendPoint nextTo(Element element, String condition) {
    return new AppendPoint(this, element, condition, null);
  }

  public void addElement(Element element) {
    elements.add(element);
  }

  public Element getCurrentElement() {
    return currentElement;
  }

  public void setCurrentElement(Element currentElement) {
    this.currentElement = currentElement;
  }

  public Element getStart() {
    return startNode;
  }

  public Element getEnd() {
    return endNode;
  }

  public String buildFullId(String name) {
    // Worked example: the name "Load Input Files" in a flow "main" with 4 elements gives the
    // initials "LIF" and the id "main_5.LIF".
    return abbreviateIfNeeded(getNextElementId() + "."
      + cleanUp(name));
  }

  protected String abbreviateIfNeeded(String fullId) {
    // Ids shorter than 64 chars stay as they are. Longer ones keep the first char, then "...",
    // then the last 60 chars, which totals exactly 64.
    if (fullId.length() < MAX_ID_SIZE) {
      return fullId;
    } else {
      return fullId.substring(0, 1)
        + "..."
        + fullId.substring(fullId.length() - MAX_ID_SIZE + 4, fullId.length());
    }
  }

  protected String cleanUp(String name) {
    // Takes the initials split on space and dot, strips characters outside the allowed class, and
    // keeps at most 30 chars. A null name makes initials return null, and replaceAll then throws a
    // NullPointerException.
    return StringUtils
      .substring(
        WordUtils
          .initials(name, ABBR_DELIMITERS)
          .replaceAll(ID_NOT_ALLOWED_CHARS_REGEXP, ""), 0,
        MAX_CHARS_FROM_NAME_IN_ID);
  }
}
