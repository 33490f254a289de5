package com.dorsadex.vds.sdk.nlp.component.annotator.tokenizer;

import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tokenizer whose tokens are the matches of a regex.
 */
public class MatcherTokenAnnotator extends TokenAnnotator {

    private final String tokenRegex;
    private transient Pattern tokenPattern;

    public MatcherTokenAnnotator(String tokenRegex) {
        this.tokenRegex = tokenRegex;
    }

    public MatcherTokenAnnotator(Class<? extends Element> resultType, Class<? extends Element> containerType, String tokenRegex) {
        super(resultType, containerType);
        this.tokenRegex = tokenRegex;
    }

    @Override
    protected List<int[]> findTokens(String text) {
        if (tokenPattern == null) {
            tokenPattern = Pattern.compile(tokenRegex);
        }
        List<int[]> spans = new ArrayList<>();
        Matcher matcher = tokenPattern.matcher(text);
        while (matcher.find()) {
            if (matcher.end() > matcher.start()) {
                spans.add(new int[]{matcher.start(), matcher.end()});
            }
        }
        return spans;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + tokenRegex + ")";
    }
}
