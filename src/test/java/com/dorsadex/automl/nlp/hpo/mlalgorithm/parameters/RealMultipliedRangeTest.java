/*
 * Checks that a real multiplied range built from zero holds just 0.0, and the timeout turns a
 * build that never ends into a failure.
 */
package com.dorsadex.automl.nlp.hpo.mlalgorithm.parameters;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

public class RealMultipliedRangeTest {

    @Test(timeout = 5000)
    public void aRealRangeFromZeroHoldsOnlyZero() {
        assertEquals(Collections.singletonList(0.0), new RealMultipliedRange(0, 100, 10).getRange());
    }
}
