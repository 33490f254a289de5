/*
 * Covers two text utilities: extracting a regex group when an earlier match has no such group, and
 * collecting tab-numbered tags from HTML.
 */
package com.dorsadex.nlp.uima.util;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;

public class UtilsTest {

    @Test(timeout = 5000)
    public void skipsARejectedMatchWhoseGroupDidNotTakePart() {
        // On "b a" the first match is "b", where group 1 does not take part. The function returns
        // null for an empty right value, which rejects that match, so extraction goes on to "a".
        String value = Utils.extractAndHighlight(null, "b a", Pattern.compile("(a)|b"), 1, null, null, null,
                pair -> pair.getRight().isEmpty() ? null : pair.getRight(), false, null);

        assertEquals("a", value);
    }

    @Test(timeout = 5000)
    public void tabNumberTagWithoutBeginAttributeSpansItsText() {
        List<Tag> tabNumbers = TaggedTextUtils.collectTabNumbers(
                "<html><body><p>ab <total class=\"extraction-tag\" tabnumber=\"2\">cd</total></p></body></html>");

        assertEquals(1, tabNumbers.size());
        // The tag has no begin attribute, so its span comes from its text: two characters for
        // "cd".
        assertEquals("cd".length(), tabNumbers.get(0).getEndIndex() - tabNumbers.get(0).getStartIndex());
    }
}
