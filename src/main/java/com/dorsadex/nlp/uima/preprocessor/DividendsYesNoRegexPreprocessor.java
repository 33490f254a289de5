/*
 * Surrounds HTML line breaks, quotes, commas and parentheses with spaces, and adds a space after
 * other punctuation, so each becomes its own token. Invisible characters become spaces. The rules
 * sit in a HashMap, so they run in that map's iteration order, not the written order.
 */
package com.dorsadex.nlp.uima.preprocessor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DividendsYesNoRegexPreprocessor extends BaseRegexPreprocessor {

    @Override
    protected Collection<String> getRegexpReplacements() {
        return null;
    }

    @Override
    protected Map<String, String> getRegexpReplacement() {
        Map<String, String> result = new HashMap<>();

        result.put("<br[\\s]*/>", " ");

        result.put("([\",)(])", " $1 ");
        result.put("([!?;:,.])", "$1 ");

        result.put("\\p{C}", " "); //control and other invisible characters

        return result;
    }
}
