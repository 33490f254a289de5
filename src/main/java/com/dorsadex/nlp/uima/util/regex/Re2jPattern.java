/*
 * Adapts a re2j Pattern to the RegexPattern interface, mirroring JavaPattern. matcher wraps a
 * fresh re2j Matcher in Re2jMatcher, which forwards each call and keeps the input text for
 * getText. re2j matches in linear time but accepts no backreferences or lookaround, so an
 * expression that java.util.regex compiles may be rejected when the re2j Pattern is built.
 */
package com.dorsadex.nlp.uima.util.regex;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;

/**
 * {@link RegexPattern} backed by {@link com.google.re2j.Pattern}.
 */
public class Re2jPattern implements RegexPattern {

    private final Pattern pattern;

    public Re2jPattern(Pattern pattern) {
        this.pattern = pattern;
    }

    @Override
    public RegexMatcher matcher(CharSequence text) {
        // Each call builds a new re2j Matcher, so matchers over one pattern keep separate state.
        return new Re2jMatcher(pattern.matcher(text), text);
    }

    @Override
    public String pattern() {
        return pattern.pattern();
    }

    /**
     * Gives back the re2j Pattern itself, for callers that need re2j-specific calls.
     */
    public Pattern getPattern() {
        return pattern;
    }

    @Override
    public String toString() {
        return pattern.toString();
    }

    /**
     * Calls pass straight to the re2j Matcher, so its rules for calls made before a successful
     * find or matches hold here unchanged.
     */
    private static class Re2jMatcher implements RegexMatcher {
        private final Matcher matcher;
        private final CharSequence text;

        Re2jMatcher(Matcher matcher, CharSequence text) {
            this.matcher = matcher;
            this.text = text;
        }

        @Override
        public boolean find() {
            return matcher.find();
        }

        @Override
        public boolean find(int start) {
            // Resets the matcher and restarts the search at start, discarding earlier match state.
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
