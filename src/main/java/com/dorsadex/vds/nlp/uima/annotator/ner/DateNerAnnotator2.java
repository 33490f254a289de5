/*
 * Finds dates in a document's text and returns each one with its start and end offsets. findNERs
 * passes non-blank text to buildChunks, which runs a freshly built pipeline over it. The pipeline
 * first splits the text into "token" chunks with a regex. A graph-expression chunker then matches
 * month, day and year tokens in allowed orders and labels each whole run "date". Nothing is shared
 * between calls.
 */
package com.dorsadex.vds.nlp.uima.annotator.ner;

import com.myml.gexp.chunker.Chunker;
import com.myml.gexp.chunker.Chunkers;
import com.myml.gexp.chunker.TextWithChunks;
import com.myml.gexp.chunker.common.GraphExpChunker;
import com.myml.gexp.chunker.common.typedef.GraphUtils;
import com.myml.gexp.graph.matcher.GraphRegExp;
import com.myml.gexp.graph.matcher.GraphRegExpMatchers;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.nlp.component.annotator.ner.BaseNerAnnotator;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class DateNerAnnotator2 extends BaseNerAnnotator {

    // English and Spanish month names, plus English abbreviations
    public static final String monthRegex =
            "(?i)(\\b(" +
                    "January|February|March|April|May|June|July|August|September|October|November|December|" +
                    "Enero|Febrero|Marzo|Abril|Mayo|Junio|Julio|Agosto|Septiembre|Octubre|Noviembre|Diciembre|" +
                    "(Jan|Feb|Mar|Apr|May|June|July|Aug|Sept|Oct|Nov|Dec)\\.?" +
                    ")\\b)";

    public DateNerAnnotator2(String type) {
        super(type);
    }

    @Override
    public List<ElementDTO> findNERs(Document document) {
        final String text = document.getText();
        // Add deafult value for empty checkings
        final List<ElementDTO> dates = new ArrayList<>();
        // Blank or whitespace-only text skips chunking, so the result is the empty list rather
        // than null.
        if (StringUtils.isNotBlank(text)) {
            TextWithChunks textWithChunks = buildChunks(text);
            // Only chunks labelled "date" are kept; the intermediate "token", "month", "day" and
            // "year" marks are dropped.
            final List<ElementDTO> elements = textWithChunks.retrieve("date").stream().map(e -> new ElementDTO(e.getContent(), e.start, e.end)).collect(Collectors.toList());
            dates.addAll(elements);
        }
        return dates;
    }

    private TextWithChunks buildChunks(String text) {
        TextWithChunks textWithChunks = new TextWithChunks(text);
        // The chunker is rebuilt on every call rather than cached.
        final Chunker dateChunker = buildPipeline();
        Chunkers.execute(dateChunker, textWithChunks);
        return textWithChunks;
    }

    private Chunker buildPipeline() {
        // Refers to the chunks produced by the tokenizer stage, so the marks below can only match
        // whole tokens.
        GraphRegExp.Matcher TOKEN = GraphExpChunker.match("token");

        // A month is a month-name token or a numeric token from 1 to 12: "05" parses to 5 and is
        // accepted, while "13" is rejected.
        GraphExpChunker.MarkMatcher MONTH = GraphExpChunker.mark("month",
                GraphRegExpMatchers.or(
                        GraphUtils.regexp(monthRegex, TOKEN),
                        numericRangeMatcher("^\\d{1,2}$", 1, 12) // 1-12
                )
        );

        // A year is one of three forms: a four-digit token from 1900 to 2100; a one- or two-digit
        // token from 1 to 99 that also satisfies \w{2}; or two tokens, a three-digit one starting
        // with 20 followed by a single digit.
        GraphExpChunker.MarkMatcher YEAR = GraphExpChunker.mark("year",
                GraphRegExpMatchers.or(
                        numericRangeMatcher("^\\d{4}$", 1900, 2100), // from 1900 to 2100
                        GraphUtils.regexp("\\w{2}", numericRangeMatcher("^\\d{1,2}$", 1, 99)), // from 01 to 99
                        GraphRegExpMatchers.seq(
                                GraphUtils.regexp("^20\\d$", TOKEN),
                                GraphUtils.regexp("^\\d$", TOKEN)
                        )
                )
        );

        // Non-digits are stripped before the range check, so "21st" is read as 21 and accepted,
        // while "32nd" is rejected.
        GraphExpChunker.MarkMatcher DAY = GraphExpChunker.mark("day", numericRangeMatcher("^\\d{1,2}(:?st|nd|rd|th)?$", 1, 31));

        // The tokenizer must run first because the date matcher works over its chunks. Commas are
        // not in the token class, so "May 1, 2016" yields tokens "May", "1" and "2016" and matches
        // as MONTH DAY YEAR. "March 2016" also matches, but "2016 March" does not, since a leading
        // year requires both a month and a day.
        return Chunkers.pipeline(
                Chunkers.regexp("token", "(?m)[\\w:$£%)(]+"),
                new GraphExpChunker("date",
                        GraphRegExpMatchers.or(
                                GraphRegExpMatchers.seq(
                                        GraphRegExpMatchers.or(
                                                GraphRegExpMatchers.seq(MONTH, DAY),
                                                GraphRegExpMatchers.seq(DAY, MONTH),
                                                MONTH
                                        ),
                                        YEAR
                                ), // usual format (May 1 2016)
                                GraphRegExpMatchers.seq(
                                        YEAR,
                                        GraphRegExpMatchers.or(
                                                GraphRegExpMatchers.seq(MONTH, DAY),
                                                GraphRegExpMatchers.seq(DAY, MONTH)
                                        )
                                ) // usual format (2016 May 1)
                        )
                )
                        .setDebugString(false)
        );
    }


    /**
     * Builds a matcher for a token that fits the regex and whose digits, once every non-digit is
     * removed, form an integer in min..max inclusive. A null match or text fails.
     */
    private static GraphRegExp.Matcher numericRangeMatcher(String regex, int min, int max) {
        return GraphExpChunker.match(GraphUtils.regexp(regex, GraphExpChunker.match("token")), m -> {
            if (m != null && m.getText() != null) {
                Integer value = Integer.parseInt(m.getText().replaceAll("\\D", ""));
                return value >= min && value <= max;
            }
            return false;
        });
    }

}
