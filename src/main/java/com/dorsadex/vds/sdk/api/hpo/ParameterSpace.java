/*
 * Groups an ordered list of Dimensions under an optional name. Builder.add appends dimensions, and
 * build() wraps them. The built space keeps the builder's list itself, so dimensions added
 * afterwards through that builder show up in it. No check prevents building a space with no
 * dimensions.
 */
package com.dorsadex.vds.sdk.api.hpo;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

import java.util.ArrayList;
import java.util.List;

@Api
@Experimental
public class ParameterSpace {

  private String name;
  private List<Dimension> dimensions;

  private ParameterSpace(Builder builder) {
    this.name = builder.name;
    this.dimensions = builder.dimensions;
  }

  public String getName() {
    return name;
  }

  public List<Dimension> getDimensions() {
    return dimensions;
  }

  public static class Builder {

    private String name;
    private List<Dimension> dimensions = new ArrayList<>();

    public Builder(String name) {
      this.name = name;
    }

    /**
     * With this constructor the name remains null.
     */
    public Builder() {
    }

    /**
     * Dimensions keep insertion order; nulls and duplicates are accepted as given.
     */
    public Builder add(Dimension dimension) {
      dimensions.add(dimension);
      return this;
    }

    public ParameterSpace build() {
      return new ParameterSpace(this);
    }
  }
}
