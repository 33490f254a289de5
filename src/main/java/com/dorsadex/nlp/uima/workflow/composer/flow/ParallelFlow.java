/*
 * A Flow bounded by a Split start node and a Join end node. In parallel mode each begin after the
 * first resets the current element to the split, and each end links the branch's last element into
 * the one shared Join. In linear mode begin keeps the current element, and every end creates a new
 * Join chained after it. After each end the parent continues from the latest Join.
 */
package com.dorsadex.nlp.uima.workflow.composer.flow;

import com.dorsadex.nlp.uima.workflow.composer.flow.node.ICompoundElement;
import com.dorsadex.nlp.uima.workflow.composer.flow.node.Join;
import com.dorsadex.nlp.uima.workflow.composer.flow.node.Split;
import com.dorsadex.vds.workflow.semaphore.listener.SemaphoreRegisterListener;

public class ParallelFlow extends Flow implements ICompoundElement {

  private boolean linear = false;
  private int limit = 0;
  private String semaphoreId;

  public ParallelFlow(Flow parent, String id, String name) {
    this(parent, id, name, false);
  }

  public ParallelFlow(Flow parent, String id, String name, boolean linear) {
    super(parent, id, name);
    this.linear = linear;
  }

  public void setLimit(int limit, String semaphoreId) {
    this.limit = limit;
    this.semaphoreId = semaphoreId;
  }

  @Override
  public void begin() {
    if (startNode == null) {
      Split split = new Split(this, getNextElementId() + ".split", "Split");
      // The semaphore listener is attached only when the split is created, so setLimit must come
      // before the first begin.
      if (limit > 0) {
        split.addListener(SemaphoreRegisterListener.class, SemaphoreRegisterListener.buildParams(semaphoreId, limit));
      }
      this.startNode = split;
      elements.add(this.startNode);
      currentElement = startNode;
    } else {
      if (!linear) {
        currentElement = startNode;
      }
    }
  }

  @Override
  public void end() {
    if (endNode != null && !linear) {
      if(!linear) {
        link(currentElement, endNode);
      }
    } else {
      // This path runs on the first end in parallel mode and on every end in linear mode.
      endNode = new Join(this, getNextElementId() + ".join", "Join");
      link(currentElement, endNode);
      elements.add(endNode);
      currentElement = endNode;
    }
    // Makes the parent's next append point start after the join.
    parent.currentElement = endNode;
  }

  @Override
  public String getStartElementId() {
    return startNode.getId();
  }

  @Override
  public String getEndElementId() {
    return endNode.getId();
  }


}
