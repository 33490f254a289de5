/*
 * Checks that SmartReplacer rewrites text while mapping positions in the rewritten text back to
 * the original.
 */
package utils.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SmartReplacerTest {

    @Test
    public void offsetsInTheRewrittenTextMapBackToTheOriginal() {
        String original = "Pay  ACME, Inc.  now";
        SmartReplacer replacer = new SmartReplacer(original);
        replacer.replaceAll("[\\s\\p{Punct}]+", " ");
        assertEquals("Pay ACME Inc now", replacer.getText());

        // "Inc" is at 9..11 (inclusive) in the rewritten text
        int start = replacer.getOffsetStart(9);
        // getOffsetEnd gives an inclusive end, so 1 is added for substring's exclusive end.
        int end = replacer.getOffsetEnd(11) + 1;
        assertEquals("Inc", original.substring(start, end));
        // a replaced span maps back to everything it replaced
        assertEquals(", ", replacer.substring(8, 9));
    }

    @Test
    public void groupsInReplacementAndReplacementsSeeEarlierOnes() {
        SmartReplacer replacer = new SmartReplacer("27 June 2016 1 2");
        replacer.replaceFirst("(1) (2)", "$2-$1");
        replacer.replace("2016", "14", 0);
        // This matches the "14" written by the previous call, so replacements act on the current
        // text.
        replacer.replace("14", "2014", 0);
        assertEquals("27 June 2014 2-1", replacer.getText());
        // Positions 8 to 12 cover "2014" in the rewritten text and map back to "2016".
        assertEquals("2016", replacer.substring(8, 12));
    }
}
