/*
 * Engine-neutral matcher contract; implementations forward these calls to an engine's matcher and
 * must also remember the text they match against.
 */
package com.dorsadex.nlp.uima.util.regex;

/**
 * The matching operations of java.util.regex.Matcher, so that other regex engines (re2j) and
 * substring ranges can be used in its place.
 */
public interface RegexMatcher {

    boolean find();

    boolean find(int start);

    boolean matches();

    int start();

    int start(int group);

    int end();

    int end(int group);

    String group();

    String group(int group);

    int groupCount();

    void appendReplacement(StringBuffer sb, String replacement);

    void appendTail(StringBuffer sb);

    /**
     * The text given to matcher, so callers can cut matched substrings by start and end.
     */
    CharSequence getText();
}
