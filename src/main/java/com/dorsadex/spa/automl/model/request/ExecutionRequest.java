/*
 * Holds the JSON body for a model execution: the document to process and a name-to-value parameter
 * map, which Jackson writes under the annotated property names. Setters return this, so a request
 * can be built in one chained expression.
 */
package com.dorsadex.spa.automl.model.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ExecutionRequest {

  @JsonProperty("document")
  private String document;

  @JsonProperty("parameters")
  private Map<String, Object> parameters = new HashMap<>();

  public String getDocument() {
    return document;
  }

  public ExecutionRequest setDocument(String document) {
    this.document = document;
    return this;
  }

  public Map<String, Object> getParameters() {
    return parameters;
  }

  public ExecutionRequest setParameters(Map<String, Object> parameters) {
    this.parameters = parameters;
    return this;
  }

  /**
   * Puts into whichever map the field currently holds, the default one or the one given to
   * setParameters. A repeated name overwrites the earlier value.
   */
  public ExecutionRequest addParameter(String name, String value) {
    parameters.put(name, value);
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ExecutionRequest that = (ExecutionRequest) o;
    return Objects.equals(document, that.document) &&
        Objects.equals(parameters, that.parameters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(document, parameters);
  }
}
