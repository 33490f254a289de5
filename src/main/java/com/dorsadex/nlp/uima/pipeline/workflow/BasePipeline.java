/*
 * Abstract IPipeline base that keeps the name given at construction and offers subclasses a
 * mutable resources list.
 */
package com.dorsadex.nlp.uima.pipeline.workflow;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePipeline implements IPipeline {
  private String name;

  protected List<String> resources = new ArrayList<>();

  public BasePipeline(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }
}
