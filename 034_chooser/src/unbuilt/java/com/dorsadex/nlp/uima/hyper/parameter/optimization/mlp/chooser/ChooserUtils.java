/*
 * Builds sets of Parameters, each holding one Value per Variable with an integer in that
 * variable's min-to-max range. Each of the three set generators first compares countCombinations
 * with the requested size and, when the estimate does not exceed it, returns the full cartesian
 * product built by enumerateParameters through forEachCombination. Otherwise the generators draw
 * uniform random values, mix three corner points into extra random draws, or set one group of
 * variables to max per entry. All random draws come from one class-wide generator, so results
 * depend on its seed and on the order of calls.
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
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class ChooserUtils {
    /**
     * Shared by every call, so each draw advances one sequence seeded once from RandomSeed.get().
     */
    private final static Random random = new Random(RandomSeed.get());

    private ChooserUtils() {
    }

    /**
     * Draws numberOfParameters sets independently; draws the set treats as equal collapse, so the
     * result can hold fewer entries than requested.
     */
    public static Set<Parameters> generateRandomParametersSet(List<Variable> variables, int numberOfParameters) {
        if (countCombinations(variables) <= numberOfParameters) {
            return allParameters(variables);
        }
        Set<Parameters> parametersSet = Sets.newHashSetWithExpectedSize(numberOfParameters);
        IntStream.range(0, numberOfParameters).forEach(i -> {
            List<Value> values = new ArrayList<>();
            for (Variable variable : variables) {
                // Inclusive width: min 2, max 5 gives 4, nextInt yields 0..3, and adding min gives
                // 2..5; max below min makes nextInt throw IllegalArgumentException.
                int interval = variable.getMax() - variable.getMin() + 1;
                Integer randomIntValue = random.nextInt(interval) + variable.getMin();
                values.add(new Value(variable, randomIntValue));
            }
            parametersSet.add(new Parameters(values));
        });
        return parametersSet;
    }

    public static Set<Parameters> generateInitialParametersSet(List<Variable> variables, int numberOfParameters) {
        if (countCombinations(variables) <= numberOfParameters) {
            return allParameters(variables);
        }

        // Corner point with every variable at its max, for example [max, max, max] for three
        // variables.
        Parameters everyMax = new Parameters(IntStream.range(0, variables.size()).mapToObj(i -> {
            Variable variable = variables.get(i);
            return new Value(variable, variable.getMax());
        }).collect(Collectors.toList()));
        // Even indices at max and odd at min, so three variables give [max, min, max]; the next
        // block gives the mirror [min, max, min].
        Parameters halfOfMaxParameters = new Parameters(IntStream.range(0, variables.size()).mapToObj(i -> {
            Variable variable = variables.get(i);
            if (i % 2 == 0) {
                return new Value(variable, variable.getMax());
            } else {
                return new Value(variable, variable.getMin());
            }
        }).collect(Collectors.toList()));
        Parameters anotherHalfOfMaxParameters = new Parameters(IntStream.range(0, variables.size()).mapToObj(i -> {
            Variable variable = variables.get(i);
            if (i % 2 == 1) {
                return new Value(variable, variable.getMax());
            } else {
                return new Value(variable, variable.getMin());
            }
        }).collect(Collectors.toList()));

        // Oversamples tenfold; this call can itself return the full enumeration when the estimate
        // is at most ten times the request.
        Set<Parameters> parameters = generateRandomParametersSet(variables, numberOfParameters * 10);
        parameters.add(everyMax);
        parameters.add(halfOfMaxParameters);
        parameters.add(anotherHalfOfMaxParameters);
        // Keeps the first numberOfParameters entries in the HashSet's iteration order, which need
        // not match insertion order.
        return parameters.stream().limit(numberOfParameters).collect(Collectors.toSet());
    }

    public static Set<Parameters> generatePremutialParametersSet(List<Variable> variables, int numberOfParameters) {
        if (countCombinations(variables) <= numberOfParameters) {
            return allParameters(variables);
        }
        Set<Parameters> parameters = new LinkedHashSet<>();
        // variable index -> group; each group gets one parameter set where its variables are at max
        Map<Integer, Integer> groups = IntStream.range(0, variables.size()).boxed().collect(Collectors.toMap(Function.identity(),
                i -> i % numberOfParameters));
        // A group with no members yields an all-min set; the LinkedHashSet keeps group order.
        for (int i = 0; i < numberOfParameters; i++) {
            final int currentGroup = i;
            parameters.add(new Parameters(groups.entrySet().stream().map(entry -> {
                Variable variable = variables.get(entry.getKey());
                // The Value order follows the map's entry order.
                return new Value(variable, entry.getValue() == currentGroup ? variable.getMax() : variable.getMin());
            }).collect(Collectors.toList())));
        }
        return parameters;
    }

    public static Parameters generateMaxParameters(List<Variable> variables) {
        List<Value> values = variables.stream().map(v -> new Value(v, v.getMax())).collect(Collectors.toList());
        return new Parameters(values);
    }

    public static Parameters generateMinParameters(List<Variable> variables) {
        List<Value> values = variables.stream().map(v -> new Value(v, v.getMin())).collect(Collectors.toList());
        return new Parameters(values);
    }

    private static Set<Parameters> allParameters(List<Variable> variables) {
        return enumerateParameters(variables);
    }

    private static Set<Parameters> enumerateParameters(List<Variable> variables) {
        List<List<Integer>> combinations = new ArrayList<>();
        // Each variable becomes its inclusive range of candidate integers, min through max.
        variables.forEach(v -> combinations.add(IntStream.range(v.getMin(), v.getMax() + 1).boxed()
                .collect(Collectors.toList())));
        Set<Parameters> parameters = new HashSet<>();
        forEachCombination(combinations, combination -> {
            // A new list per combination is required because forEachCombination hands over the
            // same reused list each time.
            List<Value> items = new ArrayList<>();
            for (int i = 0; i < combination.size(); i++) {
                items.add(new Value(variables.get(i), combination.get(i)));
            }
            parameters.add(new Parameters(items));
        });
        return parameters;
    }

    // 2 to the power of the summed range widths, a binary variable counting as one
    private static long countCombinations(List<Variable> variables) {
        // Variables [0,1] and [1,3] give 1 + 3 = 4, so 16; Math.round saturates at Long.MAX_VALUE
        // once the power exceeds the long range.
        return Math.round(Math.pow(2, variables.stream().mapToInt(v -> isBinary(v) ? 1 : (v.getMax() + 1 - v.getMin())).sum()));
    }

    private static boolean isBinary(Variable v) {
        if (v.getMin() == 0 && v.getMax() == 1) {
            return true;
        }
        return false;
    }

    // Passes every combination of one element per list to the consumer, reusing the same list instance
    private static <T> void forEachCombination(List<List<T>> list,
                                               Consumer<List<T>> consumer) {
        // Odometer counters, index 0 advancing fastest.
        int[] indices = new int[list.size()];
        // An empty outer list makes this -1, and the first indices read throws
        // ArrayIndexOutOfBoundsException.
        int offset = list.size() - 1;
        List<T> values = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            values.add(null);
        }
        // Ends when the last counter runs past its list, since that counter is never reset.
        while (indices[offset] < list.get(offset).size()) {
            for (int i = 0; i < list.size(); i++) {
                values.set(i, list.get(i).get(indices[i]));
            }
            consumer.accept(values);
            // For [[a,b],[x,y,z]] the order is (a,x),(b,x),(a,y),(b,y),(a,z),(b,z); a counter that
            // overflows resets to 0 and carries into the next one.
            for (int j = 0; j < list.size(); j++) {
                indices[j]++;
                if (indices[j] < list.get(j).size()) {
                    break;
                } else if (j < offset) {
                    indices[j] = 0;
                }
            }
        }
    }
}
