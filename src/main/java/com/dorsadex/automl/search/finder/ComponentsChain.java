/*
 * Holds an ordered list of components, compared and hashed by the list's contents, with a readable
 * path built from their class names.
 */
package com.dorsadex.automl.search.finder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class ComponentsChain<T> {
  private List<T> components = new ArrayList<>();

  public ComponentsChain<T> components(List<T> components) {
    // Stores the given list itself, so later changes to that list show up in the chain and in its
    // hash.
    this.components = components;
    return this;
  }

  public List<T> getComponents() {
    return components;
  }

  public String getChainPath() {
    return components.stream()
        .map(c -> c.getClass().getSimpleName())
        .collect(Collectors.joining("->"));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ComponentsChain<?> that = (ComponentsChain<?>) o;
    return Objects.equals(components, that.components);
  }

  @Override
  public int hashCode() {

    return Objects.hash(components);
  }
}
