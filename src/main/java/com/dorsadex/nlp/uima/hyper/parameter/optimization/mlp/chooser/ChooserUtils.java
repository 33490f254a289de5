/*
 * Static helpers that build sets of hyperparameter assignments (Parameters) from integer-ranged
 * Variables. Each variable takes values from getMin() to getMax() inclusive. The three set
 * generators first compare countCombinations with the requested size. If the space fits, they
 * enumerate every combination through generateAllParametersSet and forEachCombination. Otherwise
 * they sample randomly, build corner points, or build grouped max/min patterns. One static Random,
 * seeded from RandomSeed.get(), is shared by every sampling call, and generateInitialParametersSet
 * builds its pool with generateRandomParametersSet.
 */
package com.dorsadex.nlp.uima.hyper.parameter.optimization.mlp.chooser;

import com.google.common.collect.Sets;
import com.dorsadex.nlp.uima.api.hpo.model.Parameters;
import com.dorsadex.nlp.uima.api.hpo.model.Value;
import com.dorsadex.nlp.uima.api.hpo.model.Variable;
import com.dorsadex.nlp.uima.util.random.RandomSeed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class ChooserUtils {

  private static final Random random = new Random(RandomSeed.get());

  private ChooserUtils() {

  }

  /**
   * Draws numOfRandomParameterSets independent samples, giving each variable a uniform value, and
   * collects them in a set, so at most that many entries come back.
   */
  public static Set<Parameters> generateRandomParametersSet(final List<Variable> variables,
      final int numOfRandomParameterSets) {

    // when there are few enough combinations, generate all of them
    if (countCombinations(variables) <= numOfRandomParameterSets) {
      return generateAllParametersSet(variables);
    }

    final Set<Parameters> parametersSet = Sets.newHashSetWithExpectedSize(numOfRandomParameterSets);

    IntStream.range(0, numOfRandomParameterSets).forEach(i -> {
      final List<Value> values = new ArrayList<>();
      for (final Variable v : variables) {
        // The range is inclusive: for min 2 and max 5, nextInt(4) yields 0..3, which is shifted to
        // 2..5.
        final int rand = random.nextInt(v.getMax() + 1 - v.getMin()) + v.getMin();
        values.add(new Value(v, rand));
      }
      parametersSet.add(new Parameters(values));
    });

    return parametersSet;
  }

  /**
   * Adds three corner points to a pool of ten times numOfInitialPoints random samples. The corners
   * are all variables at max, even indices at max with odd at min, and the reverse. The pool is
   * then cut to numOfInitialPoints in the set's iteration order.
   */
  public static Set<Parameters> generateInitialParametersSet(final List<Variable> variables,
      final int numOfInitialPoints) {

    // when there are few enough combinations, generate all of them
    if (countCombinations(variables) <= numOfInitialPoints) {
      return generateAllParametersSet(variables);
    }

    final List<Value> values = new ArrayList<>();
    Parameters parameters;
    for (int i = 0; i < variables.size(); i++) {
      final Variable v = variables.get(i);
      final Value value = new Value(v, v.getMax());
      values.add(value);
    }
    parameters = new Parameters(values);

    // generate initial points
    final List<Value> values2 = new ArrayList<>();
    Parameters parameters2;
    for (int i = 0; i < variables.size(); i++) {
      final Variable v = variables.get(i);
      final Value value;
      // With four variables this loop gives max, min, max, min, and the next loop gives min, max,
      // min, max.
      if (i%2 == 0) {
        value = new Value(v, v.getMax());
      } else {
        value = new Value(v, v.getMin());
      }
      values2.add(value);
    }
    parameters2 = new Parameters(values2);

    // generate initial points
    final List<Value> values3 = new ArrayList<>();
    Parameters parameters3;
    for (int i = 0; i < variables.size(); i++) {
      final Variable v = variables.get(i);
      final Value value;
      if (i%2 == 1) {
        value = new Value(v, v.getMax());
      } else {
        value = new Value(v, v.getMin());
      }
      values3.add(value);
    }
    parameters3 = new Parameters(values3);

    final Set<Parameters> parametersSet = ChooserUtils.generateRandomParametersSet(variables,
        numOfInitialPoints * 10);
    parametersSet.add(parameters);
    parametersSet.add(parameters2);
    parametersSet.add(parameters3);

    return parametersSet.stream().limit(numOfInitialPoints).collect(Collectors.toSet());
  }

  /**
   * Splits variable indices into groups by index modulo numOfInitialPoints; point i sets the
   * variables of group i to max and all others to min. With five variables and three points the
   * groups are 0,1,2,0,1, so point 0 raises variables 0 and 3, point 1 raises 1 and 4, and point 2
   * raises 2. When points outnumber variables, the extra points have every variable at min.
   */
  public static Set<Parameters> generatePremutialParametersSet(final List<Variable> variables,
      final int numOfInitialPoints) {

    // when there are few enough combinations, generate all of them
    if (countCombinations(variables) <= numOfInitialPoints) {
      return generateAllParametersSet(variables);
    }

    final Set<Parameters> parametersSet = new LinkedHashSet<>();

    final Map<Integer, Integer> groups = IntStream.range(0, variables.size()).boxed()
        .collect(Collectors.toMap(k -> k, v -> v % numOfInitialPoints));

    for (int i = 0; i < numOfInitialPoints; i++) {
      final int point = i;
      final List<Value> values = groups.entrySet().stream().map(e -> {
        final Variable var = variables.get(e.getKey());
        final int val = e.getValue() == point ? var.getMax() : var.getMin();
        return new Value(var, val);
      }).collect(Collectors.toList());

      parametersSet.add(new Parameters(values));
    }

    return parametersSet;
  }

  /**
   * Builds a single assignment with every variable at its maximum; generateMinParameters does the
   * same with minimums.
   */
  public static Parameters generateMaxParameters(final List<Variable> variables) {
    final List<Value> values = variables.stream().map(v -> new Value(v, v.getMax())).collect(Collectors.toList());
    return new Parameters(values);
  }

  public static Parameters generateMinParameters(final List<Variable> variables) {
    final List<Value> values = variables.stream().map(v -> new Value(v, v.getMin())).collect(Collectors.toList());
    return new Parameters(values);
  }

  /**
   * Generate all possible combinations of parameters
   *
   * @param variables - list of variables
   * @return parameters set
   */
  private static Set<Parameters> generateAllParametersSet(final List<Variable> variables) {
    final List<List<Integer>> sets = new ArrayList<>();
    // Builds one list per variable holding min through max inclusive, so min 1 and max 3 give [1,
    // 2, 3]; forEachCombination then walks their Cartesian product.
    variables.forEach(v -> sets.add( IntStream.range(v.getMin(), v.getMax()+1).boxed().collect(Collectors.toList()) ));

    final Set<Parameters> parametersSet = new HashSet<>();
    forEachCombination(sets, list -> {
      // A fresh Value list is built for each combination because forEachCombination passes the
      // same buffer on every call.
      final List<Value> values = new ArrayList<>();

      for (int j = 0; j < list.size(); j++) {
        values.add(new Value(variables.get(j), list.get(j)) );
      }

      parametersSet.add( new Parameters(values) );
    });

    return parametersSet;
  }

  /**
   * Generate all possible combinations of parameters
   *
   * @param variables - list of variables
   * @return parameters set
   */
  private static Set<Parameters> generateAllParametersSetFromList(final List<Variable> variables) {
    final List<List<Integer>> sets = new ArrayList<>();
    variables.forEach(v -> sets.add( IntStream.range(v.getMin(), v.getMax()+1).boxed()
        .collect(Collectors.toList()) ));

    final Set<Parameters> parametersSet = new HashSet<>();
    forEachCombination(sets, list -> {
      final List<Value> values = new ArrayList<>();

      for (int j = 0; j < list.size(); j++) {
        values.add(new Value(variables.get(j), list.get(j)) );
      }

      parametersSet.add( new Parameters(values) );
    });

    return parametersSet;
  }

  /**
   * Count possible of combinations of parameters
   *
   * @param variables - list of variables
   * @return number of combinations
   */
  private static long countCombinations(final List<Variable> variables) {
    // if there are more than 2^k combinations, do random search
    final long n = Math.round(Math.pow(2, variables.stream().mapToInt(v -> isBinary(v) ? 1 : v.getMax() + 1 - v.getMin()).sum()));
    // The result is 2 raised to the summed range widths, with a binary variable counting 1. One
    // binary variable plus one spanning 1..4 gives 2^(1+4) = 32, which is at most 10000, so that
    // space is fully enumerated.
    return n;
  }

  /**
   * Check if parameter has bimodal distribution, only 2 possibilities [0,1]
   *
   * @param v - parameter, variable
   * @return true if binary variable
   */
  private static boolean isBinary(final Variable v) {
    return v.getMin() == 0 && v.getMax() == 1;
  }

  /**
   * Walks the Cartesian product like an odometer, with index 0 turning fastest. For
   * [[0,1],[5,6,7]] the consumer sees (0,5), (1,5), (0,6), (1,6), (0,7), (1,7). The same buffer is
   * overwritten and passed each time, so a consumer must copy anything it keeps.
   */
  private static <T> void forEachCombination(final List<List<T>> collection,
      final Consumer<List<T>> consumer) {
    final int[] indices = new int[collection.size()];
    final int top = collection.size() - 1;
    final List<T> buffer = new ArrayList<>(collection.size());

    for (int i = 0; i < collection.size(); i++) {
      buffer.add(null);
    }

    // The walk ends when the last index has run past its list, because the carry loop breaks there
    // instead of wrapping it to 0.
    while (indices[top] < collection.get(top).size()) {
      for (int i = 0; i < collection.size(); i++) {
        buffer.set(i, collection.get(i).get(indices[i]));
      }

      consumer.accept(buffer);

      for (int i = 0; i < collection.size(); i++) {
        // Increments with carry: an index that overflows resets to 0 and carries into the next
        // one, and the first index that does not overflow stops the carry.
        if (++indices[i] >= collection.get(i).size()) {
          if (i < top) {
            indices[i] = 0;
          } else {
            break;
          }
        } else {
          break;
        }
      }
    }
  }


}
