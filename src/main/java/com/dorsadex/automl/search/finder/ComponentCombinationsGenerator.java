/*
 * Enumerates every ordered chain of distinct components, from length one up to a cap that defaults
 * to five, or up to the component count if that is smaller. Index subsets come from Commons Math
 * Combinations. Swap-based recursion expands each subset into all its orderings, and the index
 * chains are then mapped back to components.
 */
package com.dorsadex.automl.search.finder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Combinations;

public class ComponentCombinationsGenerator<T> {

  private static final int MAX_COMPONENTS_CHAIN_LENGTH = 5;

  private int maxComponentsChainLength;

  public ComponentCombinationsGenerator() {
    this(MAX_COMPONENTS_CHAIN_LENGTH);
  }

  public ComponentCombinationsGenerator(int maxComponentsChainLength) {
    this.maxComponentsChainLength = maxComponentsChainLength;
  }

  public List<ComponentsChain<T>> generate(List<T> components) {
    return convertIndexesToComponentsChains(generateIndexesChains(components.size()), components);
  }

  private List<ComponentsChain<Integer>> generateIndexesChains(final int componentsSize) {
    List<ComponentsChain<Integer>> indexesChains = new ArrayList<>();
    // The chain count is the sum of n!/(n-k)! over the lengths k: three components give 3 + 6 + 6
    // = 15, and ten components with the default cap give 36070. A cap or component count of zero
    // yields an empty list.
    for (int chainLength = 1; chainLength <= Math.min(maxComponentsChainLength, componentsSize); chainLength++) {
      Combinations combinations = new Combinations(componentsSize, chainLength);
      for (int[] indexes : combinations) {
        indexesChains.addAll(permute(indexes));
      }
    }

    return indexesChains;
  }

  private List<ComponentsChain<Integer>> permute(int[] indexes) {
    List<ComponentsChain<Integer>> chains = new ArrayList<>();
    generatePermutations(0, indexes, chains);

    return chains;
  }

  private void generatePermutations(int i, int[] indexes,
                                    List<ComponentsChain<Integer>> chains) {
    // Base case at the last position: the array holds one complete ordering, which is copied into
    // a new boxed list so later swaps do not change it.
    if (i == indexes.length - 1) {
      chains.add(createIndexesChain(indexes));
      return;
    }
    for (int j = i; j < indexes.length; j++) {
      swap(indexes, i, j);
      generatePermutations(i + 1, indexes, chains);
      // Swapping back restores the array before the next j, so each position takes every remaining
      // element once; [0, 1] yields [0, 1] and then [1, 0].
      swap(indexes, i, j);
    }
  }

  private void swap(int[] indexes, int i, int j) {
    int temporary;
    temporary = indexes[i];
    indexes[i] = indexes[j];
    indexes[j] = temporary;
  }

  private ComponentsChain<Integer> createIndexesChain(int[] indexes) {
    ComponentsChain<Integer> indexesChain = new ComponentsChain<>();
    List<Integer> componentsInChain = Arrays.stream(indexes).boxed().collect(Collectors.toList());

    return indexesChain.components(componentsInChain);
  }

  private List<ComponentsChain<T>> convertIndexesToComponentsChains(List<ComponentsChain<Integer>> indexesChains,
                                                                    List<T> components) {
    List<ComponentsChain<T>> componentsChains = new ArrayList<>();
    indexesChains.forEach(indexesChain -> {
      ComponentsChain<T> chain = new ComponentsChain<>();
      // Indexes map back by position, so equal components at different positions still produce
      // separate chains.
      chain.components(indexesChain.getComponents()
          .stream()
          .map(components::get)
          .collect(Collectors.toList()));

      componentsChains.add(chain);
    });

    return componentsChains;
  }

}
