/*
 * Builds candidate hyperparameter strings: every single option first, then each combination that
 * CombinationsGenerator.ofCombinations yields, joined with single spaces. Varargs overloads wrap
 * their arrays and delegate to the list overloads, and zipArgsWithDefinitions pairs separately
 * built args and definition lists.
 */
package com.dorsadex.vds.sdk.api.nlp.util;

import com.google.common.collect.Streams;
import com.dorsadex.automl.nlp.hpo.mlalgorithm.util.CombinationsGenerator;
import com.dorsadex.vds.sdk.api.nlp.classifier.ParametersCombinationDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class HyperparameterCombinationGenerator {
    /**
     * Joins the parts within one combination; trim() later drops the trailing one that the
     * builders leave.
     */
    public static final String ARG_VALUE_SEPARATOR = " ";

    private HyperparameterCombinationGenerator() {
    }

    /**
     * Pairs the i-th args string with the i-th definition; Guava's Streams.zip stops at the
     * shorter stream, so 3 args and 2 definitions give 2 entries.
     */
    public static List<ParametersCombinationDefinition> zipArgsWithDefinitions(final List<String> argsCombinations,
                                                                               final List<String> definitionsCombinations) {
        return Streams
                .zip(
                        argsCombinations.stream(),
                        definitionsCombinations.stream(),
                        ParametersCombinationDefinition::new
                ).collect(Collectors.toList());
    }

    @SafeVarargs
    public static List<String> generateArgsCombinations(List<String>... args) {
        return generateArgsCombinations(Arrays.asList(args));
    }

    @SafeVarargs
    public static List<ParametersCombinationDefinition> generateArgsWithDefinitionCombinations(List<ParametersCombinationDefinition>... parameters) {
        return generateArgsWithDefinitionCombinations(Arrays.asList(parameters));
    }

    /**
     * The result first holds every single entry of each list, in order, then one merged entry per
     * combination, so lone options stay candidates too.
     */
    public static List<ParametersCombinationDefinition> generateArgsWithDefinitionCombinations(List<List<ParametersCombinationDefinition>> paramsCombinations) {
        List<ParametersCombinationDefinition> result = new ArrayList<>();

        paramsCombinations.forEach(result::addAll);

        CombinationsGenerator.ofCombinations(paramsCombinations).forEach(combinations -> {
            StringBuilder argsBuilder = new StringBuilder();
            StringBuilder definitionsBuilder = new StringBuilder();

            // A separator follows every part, leaving one trailing space for trim() to remove;
            // parts "-a 1" and "-b 2" give "-a 1 -b 2".
            combinations.forEach(combination -> {
                argsBuilder.append(combination.getParametersArgs()).append(ARG_VALUE_SEPARATOR);
                definitionsBuilder.append(combination.getParametersDefinition()).append(ARG_VALUE_SEPARATOR);
            });

            result.add(new ParametersCombinationDefinition(argsBuilder.toString().trim(), definitionsBuilder.toString().trim()));
        });

        return result;
    }

    public static List<String> generateArgsCombinations(List<List<String>> argsOfParams) {
        List<String> combinations = new ArrayList<>();
        // Empty lists are dropped before both steps, so a parameter with no values adds no single
        // entries and takes no part in combinations.
        List<List<String>> nonEmptyArgsOfParams = argsOfParams.stream()
                .filter(it -> !it.isEmpty())
                .collect(Collectors.toList());

        //Add separate args to combinations
        nonEmptyArgsOfParams
                .forEach(combinations::addAll);

        //Add all arg and value combinations to list
        List<String> permutations = CombinationsGenerator.ofCombinations(nonEmptyArgsOfParams)
                .map(it -> String.join(ARG_VALUE_SEPARATOR, it))
                .collect(Collectors.toList());

        combinations.addAll(permutations);

        return combinations;
    }

}
