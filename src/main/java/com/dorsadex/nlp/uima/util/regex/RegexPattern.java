/*
 * Factory of matchers, plus access to the source expression through pattern().
 */
package com.dorsadex.nlp.uima.util.regex;

/**
 * A compiled regular expression of some engine; see {@link JavaPattern} and {@link Re2jPattern}.
 */
public interface RegexPattern {

    RegexMatcher matcher(CharSequence text);

    String pattern();
}
