package com.dorsadex.nlp.uima.util;

import static org.junit.Assert.assertEquals;

import java.util.regex.Pattern;

import org.junit.Test;

public class UtilsTest {

    @Test(timeout = 5000)
    public void skipsARejectedMatchWhoseGroupDidNotTakePart() {
        String value = Utils.extractAndHighlight(null, "b a", Pattern.compile("(a)|b"), 1, null, null, null,
                pair -> pair.getRight().isEmpty() ? null : pair.getRight(), false, null);

        assertEquals("a", value);
    }
}
