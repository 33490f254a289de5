/*
 * Maps each ResampleClassType to a ResampleCountFunction and picks one for a label by its rank in
 * the counts. A MIN function wins if the label has the lowest count, then a MAX function if it has
 * the highest, then the ALL function, and otherwise a function that keeps the original count.
 * Setter calls chain, and a later call for the same type replaces the earlier one.
 */
package com.dorsadex.nlp.uima.api.balancing.resample;

import com.google.common.collect.Multiset;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.Map;

public class ResampleConfiguration {

    private static final Comparator<Multiset.Entry<String>> COUNT_COMPARATOR = Comparator.comparingInt(Multiset.Entry::getCount);

    private static final ResampleCountFunction DEFAULT_FUNCTION = new ResampleFunctions.KeepOriginalCount();

    private final Map<ResampleClassType, ResampleCountFunction> functionsMap = new EnumMap<>(ResampleClassType.class);

    /**
     * Set selected {@link ResampleCountFunction} for chosen {@link ResampleClassType}
     */
    public ResampleConfiguration setResampleFunction(ResampleClassType classType, ResampleCountFunction function) {
        functionsMap.put(classType, function);
        return this;
    }

    /**
     * Get most suitable {@link ResampleCountFunction} of set of configured functions and given counts dataset
     */
    public ResampleCountFunction getFunction(String label, Multiset<String> counts) {
        // A lone label is both least and most frequent, so MIN, checked first, wins, and empty
        // counts match neither. Example: with {a:5, b:2, c:9}, b gets MIN, c gets MAX, and a gets
        // ALL or the default.
        if (counts.entrySet().stream()
                .min(COUNT_COMPARATOR)
                .map(Multiset.Entry::getElement)
                .filter(label::equals)
                .filter(__ -> functionsMap.containsKey(ResampleClassType.MIN))
                .isPresent()) {
            return functionsMap.get(ResampleClassType.MIN);
        }

        if (counts.entrySet().stream()
                .max(COUNT_COMPARATOR)
                .map(Multiset.Entry::getElement)
                .filter(label::equals)
                .filter(__ -> functionsMap.containsKey(ResampleClassType.MAX))
                .isPresent()) {
            return functionsMap.get(ResampleClassType.MAX);
        }

        if (functionsMap.containsKey(ResampleClassType.ALL)) {
            return functionsMap.get(ResampleClassType.ALL);
        }

        return DEFAULT_FUNCTION;

    }


}
