/*
 * Runs SmartReplacer through a sequence of edits on a sample sentence, prints the resulting text,
 * then looks up several substrings in that result and prints what the replacer's substring method
 * returns for each.
 */
package utils.text;

import java.util.regex.Pattern;

public class RunSmartReplacer
{
    private static void substring(SmartReplacer replacer, String substring)
    {
        // Only the first occurrence is used; its start and end offsets go to the replacer, and
        // indexOf returning -1 prints a not-found line instead.
        int start = replacer.getText().indexOf(substring);
        if (start == -1)
        {
            System.out.println("not found: " + substring);
            return;
        }
        System.out.println(replacer.substring(start, start + substring.length()));
    }

    public static void main(String[] args)
    {
        SmartReplacer replacer = new SmartReplacer("trtrtr lalala 27 June 2016 lalala 2016 1 2");
        replacer.replaceFirst("(1) (2)", "$2-$1");
        replacer.replaceAll(Pattern.compile("trtrtr"), "", 0);
        replacer.replace(0, 0, "zzzzzzzzzzzzzzzzzzzzzzz");

        replacer.replaceAll(Pattern.compile("lalala"), "br", 0);
        replacer.replace("2016", "14", 0);
        // "14" is absent from the starting text, so this call depends on the previous line and
        // must follow it.
        replacer.replace("14", "2014", 0);
        replacer.replace("27", "10th", 0);
        replacer.replace("June", "May", 0);

        System.out.println(replacer.getText());

        substring(replacer, "br");
        substring(replacer, "b");
        substring(replacer, "r");
        substring(replacer, "100");
        substring(replacer, "10th May 2014");
        substring(replacer, "10th May");
        substring(replacer, "May 20");
        substring(replacer, "10");
        substring(replacer, "2016");
    }
}
