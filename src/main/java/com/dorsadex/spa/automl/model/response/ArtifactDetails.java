/*
 * Extends Artifact with detail fields for one artifact: an SDK version string, a type, two long
 * minimums and a set of capability names. Fluent setters return this typed as ArtifactDetails, so
 * chains keep the subclass type. equals requires the same runtime class, then the superclass
 * equals, then its own five fields, and hashCode folds in the superclass hash.
 */
package com.dorsadex.spa.automl.model.response;

import java.util.Objects;
import java.util.Set;

public class ArtifactDetails extends Artifact {

  private String autoMlSdkVersion;
  private String type;
  /**
   * minDocs and minDelta are primitives, so they read 0 when never set, while the object fields
   * stay null.
   */
  private long minDocs;
  private long minDelta;
  private Set<String> capabilities;

  public String getAutoMlSdkVersion() {
    return autoMlSdkVersion;
  }

  public ArtifactDetails setAutoMlSdkVersion(String autoMlSdkVersion) {
    this.autoMlSdkVersion = autoMlSdkVersion;
    return this;
  }

  public String getType() {
    return type;
  }

  public ArtifactDetails setType(String type) {
    this.type = type;
    return this;
  }

  public long getMinDocs() {
    return minDocs;
  }

  public ArtifactDetails setMinDocs(long minDocs) {
    this.minDocs = minDocs;
    return this;
  }

  public long getMinDelta() {
    return minDelta;
  }

  public ArtifactDetails setMinDelta(long minDelta) {
    this.minDelta = minDelta;
    return this;
  }

  public Set<String> getCapabilities() {
    return capabilities;
  }

  public ArtifactDetails setCapabilities(Set<String> capabilities) {
    this.capabilities = capabilities;
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // Because of the getClass check above, this method never reports an ArtifactDetails equal to a
    // plain Artifact.
    if (!super.equals(o)) return false;
    ArtifactDetails that = (ArtifactDetails) o;
    return minDocs == that.minDocs &&
        minDelta == that.minDelta &&
        Objects.equals(autoMlSdkVersion, that.autoMlSdkVersion) &&
        Objects.equals(type, that.type) &&
        Objects.equals(capabilities, that.capabilities);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), autoMlSdkVersion, type, minDocs, minDelta, capabilities);
  }
}
