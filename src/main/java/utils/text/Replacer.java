/*
 * Holds a text that callers rewrite in sequence. The pattern and literal methods all reduce to
 * replaceMatches, which finds matches on the current text and expands each replacement. It then
 * applies them through replace(int, int, String) from last to first.
 */
package utils.text;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites a text step by step with regexp and literal replacements; each call sees the result of
 * the calls before it. Every change goes through {@link #replace(int, int, String)}.
 */
public class Replacer {

    protected String text;

    public Replacer(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /**
     * Replaces the span [start, end) of the current text.
     */
    public Replacer replace(int start, int end, String replacement) {
        // Example: on abcdef, replace(1, 3, X) gives aXdef. start greater than end, or an index
        // outside the text, throws StringIndexOutOfBoundsException.
        text = text.substring(0, start) + replacement + text.substring(end);
        return this;
    }

    /**
     * Replaces every occurrence of target found from fromIndex on.
     */
    public Replacer replace(String target, String replacement, int fromIndex) {
        // Quoting both sides makes characters such as . and $ literal in target and replacement.
        return replaceAll(Pattern.compile(Pattern.quote(target)), Matcher.quoteReplacement(replacement), fromIndex);
    }

    public Replacer replaceAll(String regexp, String replacement) {
        return replaceAll(Pattern.compile(regexp), replacement);
    }

    public Replacer replaceAll(Pattern pattern, String replacement) {
        return replaceAll(pattern, replacement, 0);
    }

    /**
     * Replaces every match found from fromIndex on; the replacement may refer to groups ($1).
     */
    public Replacer replaceAll(Pattern pattern, String replacement, int fromIndex) {
        // Integer.MAX_VALUE acts as no limit, while replaceFirst passes 1.
        return replaceMatches(pattern, replacement, fromIndex, Integer.MAX_VALUE);
    }

    public Replacer replaceFirst(String regexp, String replacement) {
        return replaceMatches(Pattern.compile(regexp), replacement, 0, 1);
    }

    private Replacer replaceMatches(Pattern pattern, String replacement, int fromIndex, int limit) {
        List<int[]> spans = new ArrayList<>();
        List<String> replacements = new ArrayList<>();
        Matcher m = pattern.matcher(text);
        StringBuilder sb = new StringBuilder();
        int appended = 0;
        if (fromIndex > 0) {
            // The region is left as the whole text when fromIndex is 0, and a fromIndex beyond the
            // text length makes region throw IndexOutOfBoundsException.
            m.region(fromIndex, text.length());
        }
        while (spans.size() < limit && m.find()) {
            // appendReplacement copies the text since the previous match, then the replacement
            int before = sb.length() + m.start() - appended;
            m.appendReplacement(sb, replacement);
            appended = m.end();
            spans.add(new int[]{m.start(), m.end()});
            // Keeps only the expanded replacement. For example, on a1b22 with the pattern \d+ and
            // replacement <$0>, the slices are <1> and <22>. The spans [1,2) and [3,5) then turn
            // the text into a<1>b<22>.
            replacements.add(sb.substring(before));
        }
        // right to left, so the offsets of the spans still to replace stay valid
        for (int i = spans.size() - 1; i >= 0; i--) {
            replace(spans.get(i)[0], spans.get(i)[1], replacements.get(i));
        }
        return this;
    }
}
