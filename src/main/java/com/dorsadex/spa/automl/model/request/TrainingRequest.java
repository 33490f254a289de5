/*
 * Holds the JSON body sent to start a training: a training id, the artifact to train from and a
 * parameter map, named for Jackson by the JsonProperty annotations. Setters return this for
 * chaining. equals, hashCode and toString all use the same three fields, so two requests built
 * with equal values compare equal and print alike.
 */
package com.dorsadex.spa.automl.model.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class TrainingRequest {
  @JsonProperty("id")
  private String id;

  @JsonProperty("artifactId")
  private String artifactId;

  @JsonProperty("parameters")
  private Map<String, Object> parameters = new HashMap<>();

  public String getId() {
    return id;
  }

  public TrainingRequest setId(String id) {
    this.id = id;
    return this;
  }

  public String getArtifactId() {
    return artifactId;
  }

  public TrainingRequest setArtifactId(String artifactId) {
    this.artifactId = artifactId;
    return this;
  }

  public Map<String, Object> getParameters() {
    return parameters;
  }

  public TrainingRequest setParameters(Map<String, Object> parameters) {
    this.parameters = parameters;
    return this;
  }

  /**
   * Values added here are strings even though the map holds Object, so non-string values have to
   * come in through setParameters. A repeated name replaces the earlier value.
   */
  public TrainingRequest addParameter(String name, String value) {
    this.parameters.put(name, value);
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    TrainingRequest that = (TrainingRequest) o;
    return Objects.equals(id, that.id) &&
        Objects.equals(artifactId, that.artifactId) &&
        Objects.equals(parameters, that.parameters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, artifactId, parameters);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("id", id)
        .add("artifactId", artifactId)
        .add("parameters", parameters)
        .toString();
  }
}
