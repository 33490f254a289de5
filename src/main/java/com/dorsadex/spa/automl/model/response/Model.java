/*
 * Response entity holding only an id, with a chaining setter.
 */
package com.dorsadex.spa.automl.model.response;

public class Model {

  private String id;

  public String getId() {
    return id;
  }

  public Model setId(String id) {
    this.id = id;
    return this;
  }
}
