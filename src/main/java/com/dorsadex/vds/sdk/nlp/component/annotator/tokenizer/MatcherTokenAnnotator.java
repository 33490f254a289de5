/*
 * Tokenizes every container element of the document with one regex. process copies the containers,
 * and buildTokens turns each container's text into spans via findTokens. addToken then adds one
 * result-type element per span, shifted by the container's begin. Subclasses may override
 * buildTokens or addToken to change what is added.
 */
package com.dorsadex.vds.sdk.nlp.component.annotator.tokenizer;

import com.dorsadex.vds.sdk.api.nlp.model.Document;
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
    /**
     * Compiled from tokenRegex on first use and, being transient, again after deserialization.
     */
    private transient Pattern tokenPattern;

    /**
     * Keeps the result and container types that TokenAnnotator's no-argument constructor sets.
     */
    public MatcherTokenAnnotator(String tokenRegex) {
        this.tokenRegex = tokenRegex;
    }

    public MatcherTokenAnnotator(Class<? extends Element> resultType, Class<? extends Element> containerType, String tokenRegex) {
        super(resultType, containerType);
        this.tokenRegex = tokenRegex;
    }

    @Override
    public void process(Document document) {
        // copied first: adding elements while iterating the document's own collection is not safe
        List<Element> containers = new ArrayList<>(document.findAll(containerType));
        for (Element container : containers) {
            if (container.getText() != null) {
                buildTokens(document, container.getText(), container.getBegin());
            }
        }
    }

    /**
     * Adds the tokens of one container element: by default one per regex match.
     *
     * @param document  document to add the tokens to
     * @param tokenText container text
     * @param begin     document offset of the container text
     */
    protected void buildTokens(Document document, String tokenText, int begin) {
        for (int[] span : findTokens(tokenText)) {
            addToken(document, begin + span[0], begin + span[1]);
        }
    }

    /**
     * Adds an element of the result type over {@code [begin, end)} of the document.
     */
    protected void addToken(Document document, int begin, int end) {
        document.add(descriptor().setBegin(begin).setEnd(end));
    }

    @Override
    protected List<int[]> findTokens(String text) {
        if (tokenPattern == null) {
            tokenPattern = Pattern.compile(tokenRegex);
        }
        List<int[]> spans = new ArrayList<>();
        Matcher matcher = tokenPattern.matcher(text);
        while (matcher.find()) {
            // Zero-length matches are skipped: regex \w* on "Hi, you" yields spans [0,2) and [4,7)
            // and no empty tokens. A container at 100 turns them into tokens [100,102) and
            // [104,107).
            if (matcher.end() > matcher.start()) {
                spans.add(new int[]{matcher.start(), matcher.end()});
            }
        }
        return spans;
    }

    @Override
    public String toString() {
        // getSimpleName gives a subclass its own name, for example "MatcherTokenAnnotator(\w+)".
        return getClass().getSimpleName() + "(" + tokenRegex + ")";
    }
}
