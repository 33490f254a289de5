/*
 * Models a document element that carries a name and a value. Callers obtain a fluent Descriptor
 * only through descriptor(), because its constructor is private, and set the name and value on it.
 */
package com.dorsadex.vds.nlp.document.attribute;

import com.dorsadex.vds.sdk.api.nlp.model.Element;

public interface DocumentAttribute extends Element {

  String getName();

  String getValue();

  static Descriptor descriptor() {
    return new Descriptor();
  }

  class Descriptor extends ElementDescriptor<DocumentAttribute, Descriptor> {

    private String name;

    private String value;

    private Descriptor() {
      super();
    }

    /**
     * Returns this so calls chain, as in descriptor().setName(n).setValue(v); a null argument is
     * stored as given.
     */
    public Descriptor setName(String name) {
      this.name = name;
      return this;
    }

    public String getName() {
      return name;
    }

    public Descriptor setValue(String value) {
      this.value = value;
      return this;
    }

    public String getValue() {
      return value;
    }
  }
}
