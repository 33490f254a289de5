/*
 * Defines a gold field element holding a name, a string value and string attributes, with a
 * chainable descriptor to set them before adding to a document. Unlike Field it has no score and
 * its attribute map starts empty.
 */
package com.dorsadex.vds.sdk.api.nlp.model;

import com.google.common.base.Preconditions;
import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

import java.util.HashMap;
import java.util.Map;

/**
 * Gold field element contains field name and corresponding field value.
 */
@Api
@Experimental
public interface GoldField extends Element {

  /**
   * @return field name
   */
  String getName();

  /**
   * @return field value
   */
  String getValue();

  /**
   * @return attributes of the field
   */
  Map<String, String> getAttributes();

  static Descriptor descriptor() {
    return new Descriptor();
  }

  /**
   * Has no explicit constructor, so the implicit public one allows new Descriptor() as well as
   * descriptor().
   */
  class Descriptor extends ElementDescriptor<GoldField, Descriptor> {

    private String name;
    private String value;
    private Map<String, String> attributes = new HashMap<>();

    public String getName() {
      return name;
    }

    public Descriptor setName(String name) {
      this.name = name;
      return this;
    }

    public String getValue() {
      return value;
    }

    public Descriptor setValue(String value) {
      this.value = value;
      return this;
    }

    /**
     * Returns the live map, so direct puts skip the null checks.
     */
    public Map<String, String> getAttributes() {
      return attributes;
    }

    /**
     * Throws NullPointerException for a null name or value; a repeated name replaces the earlier
     * value.
     */
    public Descriptor setAttribute(String attributeName, String attributeValue) {
      Preconditions.checkNotNull(attributeName, "Attribute's name must not be null.");
      Preconditions.checkNotNull(attributeValue, "Attribute's value must not be null.");

      attributes.put(attributeName, attributeValue);
      return this;
    }
  }
}
