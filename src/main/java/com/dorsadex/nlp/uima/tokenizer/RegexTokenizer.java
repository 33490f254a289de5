/*
 * Tokenizes text by repeatedly finding the configured pattern and taking its first capture group
 * as each token, so the pattern itself, not the gaps between matches, defines the tokens. The
 * default pattern tries its alternatives in order: dotted abbreviations such as "U.S.", numbers
 * with thousands separators and a decimal part such as "1,234.56", slash- or dot-separated digit
 * triples, plain integers and floats such as ".5", letter runs with hyphens such as "well-known",
 * and finally any single non-word character. The outer \s* absorbs surrounding whitespace, which
 * stays out of the group.
 */
package com.dorsadex.nlp.uima.tokenizer;

import com.dorsadex.nlp.uima.util.RegexpUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.UimaContext;
import org.apache.uima.fit.factory.initializable.Initializable;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.token.tokenizer.Tokenizer_ImplBase;

@Deprecated
public class RegexTokenizer extends Tokenizer_ImplBase implements Initializable {
    public static final String PARAM_REGEX_PATTERN = "regexPattern";
    //words and digits groups that are connected with punctuation, or digits that delimited with punctuation - are single tokens
    public static final String DEFAULT_REGEX_PATTERN = "\\s*((?:\\w[.]){2,}\\w?" +
            "|[0-9]+(?:,[0-9]{3})*[.][0-9]+" +   //decimal
            "|[0-9]+[./][0-9]+[./][0-9]+" +      //dates
            "|[0-9]*[.]?[0-9]+" +                //integers and floats
            "|[a-zA-Z-]+" +                      //words with hyphens
            "|\\W)\\s*";
    private String regexPattern = DEFAULT_REGEX_PATTERN;

    @Override
    public String[] getTokenTexts(String input) {
        if (StringUtils.isEmpty(input)) {
            return new String[0];
        }

        List<String> tokens = new ArrayList<>();
        // Characters that no alternative matches, such as "_", are skipped by find() and appear in
        // no token; a custom pattern needs a group 1, otherwise group(1) throws.
        Pattern pattern = RegexpUtils.pattern(regexPattern);
        Matcher matcher = pattern.matcher(input);
        while (matcher.find()) {
            tokens.add(matcher.group(1));
        }

        return tokens.toArray(new String[tokens.size()]);
    }

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        Object regexObject = context.getConfigParameterValue(PARAM_REGEX_PATTERN);
        if (regexObject != null) {
            this.regexPattern = regexObject.toString();
        }

    }
}
