/*
 * Finds date mentions by cutting the text into tokens with a regex chunker and then running a
 * token-level graph pattern that combines month, day and year marks into "date" chunks. findNERs
 * builds the chunks and drops any whose content matches NOT_VALID_DATES_REGEX. It turns the rest
 * into ElementDTOs that keep the chunk text and its start and end offsets. buildChunker assembles
 * a new pipeline on every call, so no matcher state is shared between documents.
 */
package com.dorsadex.vds.nlp.uima.annotator.ner;

import static com.myml.gexp.chunker.Chunkers.pipeline;
import static com.myml.gexp.chunker.common.GraphExpChunker.match;
import static com.myml.gexp.chunker.common.typedef.GraphUtils.regexp;
import static com.myml.gexp.graph.matcher.GraphRegExpMatchers.or;
import static com.myml.gexp.graph.matcher.GraphRegExpMatchers.seq;

import com.myml.gexp.chunker.Chunker;
import com.myml.gexp.chunker.Chunkers;
import com.myml.gexp.chunker.TextWithChunks;
import com.myml.gexp.chunker.common.GraphExpChunker;
import com.myml.gexp.chunker.common.GraphMatchWrapper;
import com.myml.gexp.graph.matcher.GraphRegExp;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.nlp.component.annotator.ner.BaseNerAnnotator;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class DateNerAnnotator2 extends BaseNerAnnotator {

    // number.number just doesn't look like date
    private static final String NOT_VALID_DATES_REGEX = "\\d{1,2}[. \\-]\\d{2}";
    /**
     * Case-insensitive and bounded by word breaks, this matches English and Spanish full month
     * names and English short forms with an optional trailing dot.
     */
    public static final String monthRegex = "(?i)(\\b(January|February|March|April|May|June|July|August|September|October|November|December|Enero|Febrero|Marzo|Abril|Mayo|Junio|Julio|Agosto|Septiembre|Octubre|Noviembre|Diciembre|(Jan|Feb|Mar|Apr|May|June|July|Aug|Sept|Oct|Nov|Dec)\\.?)\\b)";


    public DateNerAnnotator2(String mentionType) {
        super(mentionType);
    }

    @Override
    public List<ElementDTO> findNERs(Document document) {
        final String text = document.getText();
        List<ElementDTO> result = new ArrayList<>();

        // Null, empty or whitespace-only text returns the empty list before any chunking runs.
        if (!StringUtils.isNotBlank(text)) {
            return result;
        }

        TextWithChunks twc = buildChunks(text);

        // String.matches must cover the whole chunk, so "12.05" is dropped while "12.05.2020"
        // fails the pattern and is kept.
        result.addAll(twc.retrieve("date").stream()
                .filter(chunk -> !chunk.getContent().matches(NOT_VALID_DATES_REGEX))
                .map(chunk -> new ElementDTO(chunk.getContent(), chunk.start, chunk.end))
                .collect(Collectors.toList()));
        return result;
    }

    private TextWithChunks buildChunks(String text) {
        TextWithChunks twc = new TextWithChunks(text);
        Chunkers.execute(buildChunker(), twc);
        return twc;
    }

    private Chunker buildChunker() {
        GraphRegExp.Matcher token = GraphExpChunker.match("token");
        // A month is either a token matching monthRegex or a number token from 1 to 12, so "7"
        // qualifies and "13" does not.
        GraphExpChunker.MarkMatcher month = GraphExpChunker.mark("month", or(
                regexp(monthRegex, token),
                numberRangeMatcher("^\\d{1,2}$", 1, 12)
        ));
        // A year is a four-digit token from 1900 to 2100, or a token numbered 1 to 99 that is also
        // checked against \w{2}, or a three-digit token starting with 20 followed by a one-digit
        // token.
        GraphExpChunker.MarkMatcher year = GraphExpChunker.mark("year", or(
                numberRangeMatcher("^\\d{4}$", 1900, 2100),
                regexp("\\w{2}", numberRangeMatcher("^\\d{1,2}$", 1, 99)),
                seq(regexp("^20\\d$", token), regexp("^\\d$", token))
        ));
        // The day's optional suffix is removed by numberRangeMatcher before the range check, so
        // "21st" is read as 21 and "32nd" is rejected.
        GraphExpChunker.MarkMatcher day = GraphExpChunker.mark("day",
                numberRangeMatcher("^\\d{1,2}(:?st|nd|rd|th)?$", 1, 31)
        );

        // Tokens are runs of word characters plus : $ £ % ( ), so "12/05/2020" becomes the three
        // tokens "12", "05" and "2020".
        String regexToken = "(?m)[\\w:$£%)(]+";
        // A date is month-day, day-month or a bare month followed by a year, or a year followed by
        // month-day or day-month. For example, "March 5 2021" yields month "March", day "5" and
        // year "2021".
        return pipeline(
                Chunkers.regexp("token", regexToken),
                new GraphExpChunker("date", or(
                        seq(
                                or(
                                        seq(month, day),
                                        seq(day, month),
                                        month
                                ),
                                year
                        ),
                        seq(
                                year,
                                or(
                                        seq(month, day),
                                        seq(day, month)
                                )
                        )
                ))
                        .setDebugString(false)
        );
    }

    private static GraphRegExp.Matcher numberRangeMatcher(String digitRegex, int min, int max) {
        return match(regexp(digitRegex, match("token")), given -> {
            GraphMatchWrapper w = (GraphMatchWrapper) given;
            if (w == null || w.getText() == null) {
                return false;
            }
            // The token is first filtered by digitRegex, and then every non-digit is removed, so
            // "3rd" becomes "3" and is compared inclusively against min and max.
            String string = w.getText().replaceAll("\\D", "");
            int number = Integer.parseInt(string);
            return number >= min && number <= max;
        });
    }

}
