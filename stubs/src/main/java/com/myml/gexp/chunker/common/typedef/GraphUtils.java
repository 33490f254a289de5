/*
 * Stand-in for com.myml.gexp.chunker.common.typedef.GraphUtils of the graph-regexp chunker
 * library com.myml.gexp, which no registry serves: regexp conditions on the text of a match.
 */
package com.myml.gexp.chunker.common.typedef;

import com.myml.gexp.chunker.common.GraphExpChunker;
import com.myml.gexp.graph.matcher.GraphRegExp;

import java.util.regex.Pattern;

public final class GraphUtils {

    private GraphUtils() {
    }

    /** The matcher's matches whose text the regexp finds something in. */
    public static GraphRegExp.Matcher regexp(String regexp, GraphRegExp.Matcher matcher) {
        Pattern pattern = Pattern.compile(regexp);
        return GraphExpChunker.match(matcher, match -> pattern.matcher(match.getText()).find());
    }

    /** The matcher's matches whose text the regexp finds nothing in. */
    public static GraphRegExp.Matcher regexpNot(String regexp, GraphRegExp.Matcher matcher) {
        Pattern pattern = Pattern.compile(regexp);
        return GraphExpChunker.match(matcher, match -> !pattern.matcher(match.getText()).find());
    }
}
