/*
 * Builds one regular expression from a JSON list of word-like patterns, framed by left and right
 * context patterns, and runs it through the regexp-based candidate annotator. The same regex is
 * built twice. getDescription builds it from the parsed list when the description is created.
 * compileRegexp builds it again from the JSON, context and list parameters stored in that
 * description, and installs it before the parent compiles it.
 */
package com.dorsadex.nlp.uima.annotator.candidates;

import com.dorsadex.nlp.uima.util.GsonUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.resource.ResourceInitializationException;

public class ListBasedCandidatesAnnotator extends RegexpBasedCandidatesAnnotator {

    /**
     * Parsed from listOfWordLikePatternsStr only when still null. A subclass that sets it
     * beforehand skips the JSON.
     */
    protected Collection<String> listOfWordLikePatterns;

    /**
     * Default contexts: the start or end of the input, whitespace, or one punctuation character,
     * matched case-insensitively.
     */
    private static final String LEFT_CONTEXT_PATTERN = "(?is:^|\\s|[!\"#$%&'()*+,.:;<=>?@\\[\\]^_`{|}~]|[()<>])";
    private static final String RIGHT_CONTEXT_PATTERN = "(?is:$|\\s|[!\"#$%&'()*+,.:;<=>?@\\[\\]^_`{|}~]|[()<>])";

    public static final String LEFT_CONTEXT = "lbcaLeftContext";
    public static final String RIGHT_CONTEXT = "lbcaRightContext";
    public static final String LIST_OF_PATTERNS = "lbcaPatterns";

    @ConfigurationParameter(name = LEFT_CONTEXT, mandatory = false,
            defaultValue = LEFT_CONTEXT_PATTERN,
            description = "left context RE for list-based candidates annotations"
    )
    private String leftContext;

    @ConfigurationParameter(name = RIGHT_CONTEXT, mandatory = false,
            defaultValue = RIGHT_CONTEXT_PATTERN,
            description = "right context RE for list-based candidates annotations"
    )
    private String rightContext;

    @ConfigurationParameter(name = LIST_OF_PATTERNS, mandatory = true,
            description = "list of word-like patterns as a JSON"
    )
    private String listOfWordLikePatternsStr;

    public static AnalysisEngineDescription getDescription(Class annotatorClass, String listOfPatternsJson,
                                                           String candidateType, String leftContext, String rightContext,
                                                           Object... otherParams) throws ResourceInitializationException {

        // The JSON is parsed here only to build the regex for the description. The raw JSON string
        // is also stored as a parameter, below.
        List<String> listOfPatterns = GsonUtils.GSON.fromJson(listOfPatternsJson, GsonUtils.TYPE_LIST_STRING);

        List<Object> params = new LinkedList<>();

        // The list JSON and both contexts are stored as parameters, so compileRegexp can rebuild
        // the same regex after initialization. The caller's extra name/value pairs follow them.
        params.add(LIST_OF_PATTERNS);
        params.add(listOfPatternsJson);

        params.add(LEFT_CONTEXT);
        params.add(leftContext);

        params.add(RIGHT_CONTEXT);
        params.add(rightContext);

        params.addAll(Arrays.asList(otherParams));

        return RegexpBasedCandidatesAnnotator.getDescription(annotatorClass,
                buildContextPattern(listOfPatterns, leftContext, rightContext),
                candidateType, params.toArray()
        );
    }

    public static AnalysisEngineDescription getDescription(Class annotatorClass, String listOfPatternsJson,
                                                           String candidateType, Object... otherParams)
            throws ResourceInitializationException {

        // Uses the default context patterns on both sides.
        return getDescription(annotatorClass, listOfPatternsJson, candidateType, LEFT_CONTEXT_PATTERN, RIGHT_CONTEXT_PATTERN,
                otherParams
        );
    }

    @Override
    protected void compileRegexp() {
        if (listOfWordLikePatterns == null) {
            listOfWordLikePatterns = GsonUtils.GSON.fromJson(listOfWordLikePatternsStr, GsonUtils.TYPE_LIST_STRING);
        }
        // The regex is set before the parent's compileRegexp runs, because that method compiles
        // whatever getRegexp returns.
        super.setRegexp(buildContextPattern(listOfWordLikePatterns, leftContext, rightContext));
        super.compileRegexp();
    }

    /**
     * Orders by length, then lexicographically. Reversed, it puts longer alternatives first.
     */
    private static final Comparator<String> VALUES_COMPARATOR = (v1, v2) -> {
        int comparison = Integer.compare(v1.length(), v2.length());

        if (comparison == 0) {
            comparison = v1.compareTo(v2);
        }

        return comparison;
    };

    private static String buildAlternation(Collection<String> listOfValues) {
        // Each space in an entry becomes "\s*", which matches any run of whitespace, including
        // none. Entries that become equal after this are kept once. Example: "new" and "new york"
        // give "new\s*york|new". Java tries alternatives from left to right, so the longer entry
        // is tried first. The entries are not escaped, so they act as regex fragments.
        return listOfValues.stream()
                .map(value -> value.replaceAll(" ", "\\\\s*"))
                .distinct()
                .sorted(VALUES_COMPARATOR.reversed())
                .collect(Collectors.joining("|"));
    }

    private static String buildContextPattern(Collection<String> listOfPatterns, String leftContext, String rightContext) {
        // Gives (?:LEFT)(?is:(ALTERNATION))(?:RIGHT). The contexts are non-capturing, so the
        // alternation is capture group 1. Inside it, (?is) makes matching case-insensitive and
        // lets dot match line breaks.
        return
                new StringBuilder("(?:")
                        .append(leftContext)
                        .append(")(?is:(")
                        .append(buildAlternation(listOfPatterns))
                        .append("))(?:")
                        .append(rightContext)
                        .append(")").toString();
    }

}
