/*
 * Splits text into tokens at the matches of a configurable regular expression, keeping the text
 * between matches; the matches act as separators and are dropped. The pattern is held twice, as a
 * string used by getTokenTexts and compiled for getTokens, and setRegexPattern updates both
 * together so the two methods agree.
 */
package com.dorsadex.nlp.uima.tokenizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.UimaContext;
import org.apache.uima.fit.factory.initializable.Initializable;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.token.tokenizer.Token;
import org.cleartk.token.tokenizer.Tokenizer_ImplBase;

@Deprecated
public class RegexSplitter extends Tokenizer_ImplBase implements Initializable {
    public static final String PARAM_REGEX_PATTERN = "regexPattern";
    public static final String DEFAULT_REGEX_PATTERN = "";

    /**
     * With the empty default pattern every position matches, so each character becomes its own
     * token.
     */
    private String regexPattern = DEFAULT_REGEX_PATTERN;
    private Pattern compiledPattern;

    public RegexSplitter() {
        this.compiledPattern = Pattern.compile(DEFAULT_REGEX_PATTERN);
    }


    /**
     * Unlike getTokens, pieces that are blank, such as whitespace-only text between separators,
     * are filtered out here.
     */
    public String[] getTokenTexts(String input) {
        return Arrays.stream(input.split(regexPattern))
                .filter(StringUtils::isNotBlank)
                .toArray(String[]::new);
    }

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        Object regexObject = context.getConfigParameterValue(PARAM_REGEX_PATTERN);
        if (regexObject != null) {
            setRegexPattern(regexObject.toString());
        }

    }

    /**
     * Example with pattern "\\s+" and input "a  b": the match spans 1 to 3, giving Token(0,1,"a"),
     * and the tail after the last match gives Token(3,4,"b"). A match at the start, or two
     * adjacent matches, leaves offset equal to begin, so no empty token is added.
     */
    public List<Token> getTokens(String input) {
        Matcher matcher = compiledPattern.matcher(input);
        int offset = 0;
        List<Token> tokens = new ArrayList<>();
        while (matcher.find()) {
            int begin = matcher.start();
            int nextOffset = matcher.end();
            if (offset != begin) {
                tokens.add(new Token(offset, begin, input.substring(offset, begin)));
            }
            offset = nextOffset;
        }

        if (offset != input.length()) {
            tokens.add(new Token(offset, input.length(), input.substring(offset, input.length())));
        }

        return tokens;
    }

    /**
     * An invalid expression throws PatternSyntaxException here, also when reached from initialize.
     */
    public void setRegexPattern(String regexPattern) {
        this.regexPattern = regexPattern;
        this.compiledPattern = Pattern.compile(regexPattern);
    }
}
