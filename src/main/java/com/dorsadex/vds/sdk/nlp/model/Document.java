/*
 * Holds a text with its tags and filters them by name; equality and hash use only the tags, not
 * the content, and clone makes a deep copy by serializing.
 */
package com.dorsadex.vds.sdk.nlp.model;

import com.google.common.base.Objects;
import com.dorsadex.vds.api.annotation.Api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Class stores document content with its tags and provides methods to search for different type of tags.
 */
@Api
public class Document implements Cloneable, Serializable {
  private String content;
  private List<Tag> tags = new ArrayList<>();

  public Document(String content, List<Tag> tags) {
    this.content = content;
    this.tags = tags;
  }

  public List<Tag> getTags() {
    return tags;
  }

  /**
   * Returns all tags whose name equals the argument, in list order, or an empty list.
   */
  public List<Tag> getTags(String tag) {
    return tags.stream().filter(t -> t.getName().equals(tag)).collect(Collectors.toList());
  }


  public Tag getTag(String tag) {
    // Only the first tag with that name is returned, or null when none match.
    return tags.stream().filter(t -> t.getName().equals(tag)).findFirst().orElse(null);
  }

  public Document setTags(List<Tag> tags) {
    this.tags = tags;
    return this;
  }

  public String getContent() {
    return content;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(tags);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null || getClass() != obj.getClass())
      return false;
    Document other = (Document) obj;
    return Objects.equal(this.tags, other.tags);
  }


  @Override
  public Object clone() throws CloneNotSupportedException {
    // Serialization-based copy, so Tag must be Serializable; the result shares no objects with
    // this document.
    return SerializationUtils.clone(this);
  }

}
