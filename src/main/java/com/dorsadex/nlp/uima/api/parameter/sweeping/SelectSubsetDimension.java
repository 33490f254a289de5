/*
 * Builds a dimension whose variations are all non-empty subsets of the given values, each stored
 * as one Parameter holding a list. Plain values become Parameters directly, while nested
 * Dimensions are first expanded into their parameters; the power set of the result is then taken
 * and the empty subset skipped.
 */
package com.dorsadex.nlp.uima.api.parameter.sweeping;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

// Dimension that sweeps over all possible non-empty subsets of the input parameters
class SelectSubsetDimension extends Dimension {

    public SelectSubsetDimension(final Object... parameters) {
        super();
        final Set<Parameter> parameterValues = toParameters(parameters);

        // With n distinct parameters this gives 2^n subsets; for example three values give eight,
        // which is seven once the empty one is dropped.
        Set<Set<Parameter>> parameterValuesPowerSet = Sets.powerSet(parameterValues);
        for (final Set<Parameter> combination : parameterValuesPowerSet) {
            addCombination(combination);
        }
    }

    private static Set<Parameter> toParameters(final Object[] values) {
        // A HashSet, so parameters equal under Parameter's equals collapse into one, and the order
        // of values inside each subset's list is unspecified.
        Set<Parameter> res = new HashSet<>();
        for (final Object value : values) {
            if (value instanceof Dimension) {
                res.addAll((ParameterCombinationUtil.expand((Dimension) value).stream().collect(Collectors.toList())));
            } else {
                res.add(new Parameter(value));
            }
        }
        return res;
    }


    private void addCombination(final Set<Parameter> combination) {
        List<Object> values = new ArrayList<>();
        for (Parameter parameter : combination) {
            values.add(parameter.getValue());
        }
        // Skips the empty subset.
        if (!values.isEmpty()) {
            parameters.add(new Parameter(values));
        }
    }
}
