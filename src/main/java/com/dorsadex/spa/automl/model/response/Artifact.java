/*
 * Response entity identified only by its id: equals and hashCode use just the id, so two artifacts
 * with the same id, or both null, are equal.
 */
package com.dorsadex.spa.automl.model.response;

import java.util.Objects;

public class Artifact {

  private String id;

  public String getId() {
    return id;
  }

  public Artifact setId(String id) {
    this.id = id;
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Artifact artifact = (Artifact) o;
    return Objects.equals(id, artifact.id);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id);
  }
}
