/*
 * Dimensions.range(0.0, 1.0, 0.1) must give eleven values that include both bounds and equal the
 * decimal literals exactly. Adding 0.1 repeatedly in double arithmetic would drift, for example to
 * 0.30000000000000004, and fail this equality.
 */
package com.dorsadex.nlp.uima.api.parameter.sweeping;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;

public class DoubleRangeDimensionTest {

    @Test
    public void tenthStepsGiveElevenValuesEndingAtTheBound() {
        assertEquals(Arrays.asList(0.0, 0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 0.9, 1.0),
                Dimensions.range(0.0, 1.0, 0.1).getParameters().stream()
                        .map(Parameter::getValue).collect(Collectors.toList()));
    }
}
