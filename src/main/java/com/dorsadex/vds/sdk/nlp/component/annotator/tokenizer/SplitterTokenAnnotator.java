/*
 * findTokens cuts the text at each non-empty match of the split regex and hands every part between
 * separators, including the one after the last, to addPart. Without a separate-token regex a part
 * goes to addTrimmed whole. With one, each match inside the part goes to addTrimmed on its own,
 * along with the pieces before, between and after it.
 */
package com.dorsadex.vds.sdk.nlp.component.annotator.tokenizer;

import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tokenizer that splits the text on the matches of a separator regex; the separators are dropped.
 * An optional second regex marks parts (for example currency signs) that become tokens of their own.
 */
public class SplitterTokenAnnotator extends TokenAnnotator {

    private final String splitRegex;
    private final String separateTokenRegex;
    private transient Pattern splitPattern;
    /**
     * Both are compiled together on the first findTokens call, guarded by splitPattern, and again
     * after deserialization since both are transient.
     */
    private transient Pattern separateTokenPattern;

    public SplitterTokenAnnotator(String splitRegex) {
        this(splitRegex, null);
    }

    public SplitterTokenAnnotator(String splitRegex, String separateTokenRegex) {
        this.splitRegex = splitRegex;
        this.separateTokenRegex = separateTokenRegex;
    }

    public SplitterTokenAnnotator(Class<? extends Element> resultType, Class<? extends Element> containerType, String splitRegex) {
        super(resultType, containerType);
        this.splitRegex = splitRegex;
        this.separateTokenRegex = null;
    }

    @Override
    protected List<int[]> findTokens(String text) {
        if (splitPattern == null) {
            splitPattern = Pattern.compile(splitRegex);
            separateTokenPattern = separateTokenRegex == null ? null : Pattern.compile(separateTokenRegex);
        }
        List<int[]> spans = new ArrayList<>();
        Matcher matcher = splitPattern.matcher(text);
        int begin = 0;
        while (matcher.find()) {
            // Zero-length separators are ignored; find moves past them by itself, so the loop
            // still ends.
            if (matcher.end() == matcher.start()) {
                continue;
            }
            addPart(spans, text, begin, matcher.start());
            begin = matcher.end();
        }
        // With split regex \s+, text "a  b" gives parts [0,1) and [3,4); text with no separator is
        // one part [0, length).
        addPart(spans, text, begin, text.length());
        return spans;
    }

    private void addPart(List<int[]> spans, String text, int begin, int end) {
        if (separateTokenPattern == null) {
            addTrimmed(spans, text, begin, end);
            return;
        }
        // The region limits the search to the current part. With separate-token regex \$, the part
        // "$5" at [0,2) is passed on as [0,0), [0,1) and [1,2).
        Matcher matcher = separateTokenPattern.matcher(text).region(begin, end);
        int from = begin;
        while (matcher.find()) {
            if (matcher.end() == matcher.start()) {
                continue;
            }
            addTrimmed(spans, text, from, matcher.start());
            addTrimmed(spans, text, matcher.start(), matcher.end());
            from = matcher.end();
        }
        addTrimmed(spans, text, from, end);
    }

    public String getSplitRegex() {
        return splitRegex;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + splitRegex + ")";
    }
}
