/*
 * Parses a Vowpal Wabbit line whose token text "[1]" contains brackets itself, and checks that the
 * text and the offsets 10 and 13 still come out separately.
 */
package com.dorsadex.nlp.uima.vowpal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VowpalUtilsTest {

    @Test
    public void tokenTextWithBracketKeepsItsOffsets() {
        VWInstance instance = VowpalUtils.getVWInstance("2 1.0 [1][10_13]| f1 f2:0.5");

        assertEquals("[1]", instance.getText());
        assertEquals(Integer.valueOf(10), instance.getBegin());
        assertEquals(Integer.valueOf(13), instance.getEnd());
    }
}
