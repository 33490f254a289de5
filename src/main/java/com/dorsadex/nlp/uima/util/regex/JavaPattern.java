/*
 * Adapts a java.util.regex Pattern to the engine-neutral RegexPattern interface. matcher wraps a
 * fresh java Matcher in JavaMatcher, which forwards every call unchanged and keeps the input text
 * so callers can read it back. Code written against RegexPattern and RegexMatcher can thus switch
 * engines without change.
 */
package com.dorsadex.nlp.uima.util.regex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@link RegexPattern} backed by {@link java.util.regex.Pattern}.
 */
public class JavaPattern implements RegexPattern {

    private final Pattern pattern;

    public JavaPattern(Pattern pattern) {
        this.pattern = pattern;
    }

    @Override
    public RegexMatcher matcher(CharSequence text) {
        // Each call makes a new Matcher, so two matchers over the same pattern never share
        // position or group state.
        return new JavaMatcher(pattern.matcher(text), text);
    }

    @Override
    public String pattern() {
        return pattern.pattern();
    }

    public Pattern getPattern() {
        return pattern;
    }

    @Override
    public String toString() {
        return pattern.toString();
    }

    /**
     * All match state lives in the wrapped Matcher, so find or matches must succeed before start,
     * end or group is called, else the Matcher throws IllegalStateException.
     */
    private static class JavaMatcher implements RegexMatcher {
        private final Matcher matcher;
        private final CharSequence text;

        JavaMatcher(Matcher matcher, CharSequence text) {
            this.matcher = matcher;
            this.text = text;
        }

        @Override
        public boolean find() {
            return matcher.find();
        }

        @Override
        public boolean find(int start) {
            // Matcher.find(int) resets the matcher and searches from the given index; an index
            // outside the text throws IndexOutOfBoundsException.
            return matcher.find(start);
        }

        @Override
        public boolean matches() {
            return matcher.matches();
        }

        @Override
        public int start() {
            return matcher.start();
        }

        @Override
        public int start(int group) {
            // Returns -1 when the group took no part in the match, while group(int) then returns
            // null.
            return matcher.start(group);
        }

        @Override
        public int end() {
            return matcher.end();
        }

        @Override
        public int end(int group) {
            return matcher.end(group);
        }

        @Override
        public String group() {
            return matcher.group();
        }

        @Override
        public String group(int group) {
            return matcher.group(group);
        }

        @Override
        public int groupCount() {
            return matcher.groupCount();
        }

        @Override
        public void appendReplacement(StringBuffer sb, String replacement) {
            // In the replacement, $n refers to group n and a backslash escapes the next character.
            matcher.appendReplacement(sb, replacement);
        }

        @Override
        public void appendTail(StringBuffer sb) {
            matcher.appendTail(sb);
        }

        @Override
        public CharSequence getText() {
            return text;
        }
    }
}
