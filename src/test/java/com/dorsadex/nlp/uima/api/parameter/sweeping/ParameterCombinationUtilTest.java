/*
 * Checks that a fixed set for x with a related dimension c expands to the full cross product, with
 * every combination map carrying both keys.
 */
package com.dorsadex.nlp.uima.api.parameter.sweeping;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ListMultimap;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

public class ParameterCombinationUtilTest {

    @Test
    public void nestedValuesCarryTheRelatedValues() {
        ListMultimap<String, Dimension> space = ArrayListMultimap.create();
        // Two values for x times two values for c give four maps. The maps are compared as sets,
        // so the order of the combinations does not matter.
        space.put("x", Dimensions.fixedSet(Dimensions.selectOne("a", "b"))
                .addRelatedDimension("c", Dimensions.selectOne(1, 2)));

        assertEquals(new HashSet<Map<String, Object>>(Arrays.asList(
                ImmutableMap.of("x", "a", "c", 1), ImmutableMap.of("x", "b", "c", 1),
                ImmutableMap.of("x", "a", "c", 2), ImmutableMap.of("x", "b", "c", 2))),
                new HashSet<>(ParameterCombinationUtil.getAllParameterCombinations(space)));
    }
}
