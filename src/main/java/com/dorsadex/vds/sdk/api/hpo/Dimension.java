/*
 * Describes one named group of component names tagged with a Type. A Dimension is built through
 * the nested Builder: a static factory fixes the type, then name() and components() add data, and
 * build() refuses a group with no components. Component objects are reduced to their names when
 * they are added, so a Dimension holds plain strings only.
 */
package com.dorsadex.vds.sdk.api.hpo;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;
import com.dorsadex.vds.sdk.api.hypermodel.Component;

import java.util.ArrayList;
import java.util.List;

@Api
@Experimental
public class Dimension {

  protected Type type;
  protected String name;
  protected List<String> components;

  /**
   * The constructor keeps the builder's own list rather than a copy, so components added through
   * the same builder after build() also appear in this dimension.
   */
  protected Dimension(Builder builder) {
    this.type = builder.type;
    this.name = builder.name;
    this.components = builder.components;
  }

  public Type getType() {
    return type;
  }

  public String getName() {
    return name;
  }

  public List<String> getComponents() {
    return components;
  }

  /**
   * Each of the four static factories in Builder sets exactly one of these values.
   */
  public enum Type {

    SELECT_ONE,
    REQUIRED,
    OPTIONAL,
    OPTIONAL_ONE
  }

  public static class Builder {

    private Type type;
    private String name;
    private List<String> components;

    protected Builder(Type type) {
      this.type = type;
      this.components = new ArrayList<>();
    }

    public static Builder required() {
      return new Dimension.Builder(Type.REQUIRED);
    }

    public static Builder selectOne() {
      return new Dimension.Builder(Type.SELECT_ONE);
    }

    public static Builder optional() {
      return new Dimension.Builder(Type.OPTIONAL);
    }

    public static Builder optionalOne() {
      return new Dimension.Builder(Type.OPTIONAL_ONE);
    }

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    /**
     * Names are appended in the order given, and duplicates are kept. An empty array adds nothing,
     * which later makes build() throw.
     */
    public Builder components(String... components) {
      for (String component : components) {
        this.components.add(component);
      }
      return this;
    }

    /**
     * Each element's getName() is stored at call time, so a null element throws
     * NullPointerException.
     */
    public Builder components(Component... components) {
      for (Component component : components) {
        this.components.add(component.getName());
      }
      return this;
    }

    /**
     * Only the component list is checked; the name is not validated and stays null unless name()
     * was called.
     */
    public Dimension build() {
      if (components.isEmpty()) {
        throw new IllegalArgumentException("Components is required for build dimension.");
      }
      return new Dimension(this);
    }
  }
}
