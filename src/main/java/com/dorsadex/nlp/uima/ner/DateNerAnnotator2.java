/*
 * Finds dates by splitting text into regex tokens and matching sequences of month, day and year
 * tokens, reporting each match as an NER of type "date". findNERs builds a fresh chunker pipeline
 * on each call, runs it over the text and converts the "date" chunks into NER objects; the base
 * class reads the mention type from getMentionType. A date is a month and day in either order, or
 * a month alone, followed by a year. It may also be a year followed by a month and day in either
 * order.
 */
package com.dorsadex.nlp.uima.ner;

import com.myml.gexp.chunker.Chunk;
import com.myml.gexp.chunker.Chunker;
import com.myml.gexp.chunker.Chunkers;
import com.myml.gexp.chunker.TextWithChunks;
import com.myml.gexp.chunker.common.GraphExpChunker;
import com.myml.gexp.chunker.common.GraphMatchWrapper;
import com.myml.gexp.chunker.common.typedef.GraphUtils;
import com.myml.gexp.graph.matcher.GraphRegExp;
import com.myml.gexp.graph.matcher.GraphRegExpMatchers;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.cleartk.ne.type.NamedEntityMention;

/**
 * The 'date' NER (Non dependent on having model)
 * Current implementation is based on multiple regex matches
 *
 * Algorithm: Match sequences of [month], [day] and [year]
 */

/**
 * @deprecated This annotator is no longer supported
 *
 */
@Deprecated
public class DateNerAnnotator2 extends BaseNerAnnotator {

    public static final String MENTION_TYPE = "date";

    /**
     * Case-insensitive whole-word month names in English or Spanish, or English abbreviations with
     * an optional trailing dot, so "Sept." and "june" both match.
     */
    public static final String monthRegex = "(?i)" +
            "(\\b(?:" +
            "((January)|(February)|(March)|(April)|(May)|(June)|(July)|(August)|(September)|(October)|(November)|(December))" +
            "|" +
            "((Enero)|(Febrero)|(Marzo)|(Abril)|(Mayo)|(Junio)|(Julio)|(Agosto)|(Septiembre)|(Octubre)|(Noviembre)|(Diciembre))" +
            "|" +
            "(((Jan)|(Feb)|(Mar)|(Apr)|(May)|(June)|(July)|(Aug)|(Sept)|(Oct)|(Nov)|(Dec))\\.?)" +
            ")\\b)";

    /**
     * Gets the DocumentAnnotatorDescriptor.
     *
     * @return The DocumentAnnotatorDescriptor.
     * @throws ResourceInitializationException the resource initialization exception
     */
    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        // The engine description's type system holds only NamedEntityMention.
        TypeSystemDescription typeSystemDescription =
                TypeSystemDescriptionFactory.createTypeSystemDescription(NamedEntityMention.class.getName());
        return AnalysisEngineFactory.createEngineDescription(DateNerAnnotator2.class, typeSystemDescription);
    }

    @Override
    public void initialize(UimaContext aContext) throws ResourceInitializationException {
        super.initialize(aContext);
    }

    @Override
    protected String getMentionType() {
        return MENTION_TYPE;
    }

    @Override
    public List<NER> findNERs(String text) {
        List<NER> ners = new ArrayList<>();
        // Null or blank text returns an empty list without running the chunker.
        if (StringUtils.isNotBlank(text)) {
            // Chunk the text
            TextWithChunks textWithChunks = createDateChunker(text);
            // Retrieve the 'date' chunks
            List<Chunk> chunks = textWithChunks.retrieve("date");
            // Convert the chunk to an NER entity
            ners.addAll(chunks.stream().map(x ->
                    new NER(x.getContent(), x.start, x.end)).
                    collect(Collectors.toList()));
        }
        return ners;
    }

    /**
     * Create the chunker and apply to {@code text}
     */
    public TextWithChunks createDateChunker(String text) {
        TextWithChunks textWithChunks = new TextWithChunks(text);
        // A new chunker is built for every text, so no matcher state is shared between calls.
        Chunkers.execute(createDateChunker(), textWithChunks);
        return textWithChunks;
    }

    public Chunker createDateChunker() {
        // Every matcher below works on the "token" chunks made by the pipeline's first stage.
        GraphRegExp.Matcher matchToken = GraphExpChunker.match("token");
        // A month is a token matching monthRegex or a one- or two-digit token from 1 to 12, so
        // "04" counts as a month.
        GraphRegExp.Matcher matchMonthName = GraphExpChunker.mark("month",
                GraphRegExpMatchers.or(
                        GraphUtils.regexp(monthRegex, matchToken),
                        matchIntInRange("^\\d{1,2}$", 1, 12)
                ));

        // A year is one of three forms: a four-digit token from 1900 to 2100, a two-character
        // token whose number is 1 to 99, or a three-character token starting with 20 followed by a
        // separate single-digit token.
        GraphRegExp.Matcher matchYear = GraphExpChunker.mark("year",
                GraphRegExpMatchers.or(
                        matchIntInRange("^\\d{4}$", 1900, 2100),
                        GraphUtils.regexp("\\w{2}", matchIntInRange("^\\d{1,2}$", 1, 99)),
                        GraphRegExpMatchers.seq(
                                GraphUtils.regexp("^20\\d$", matchToken),
                                GraphUtils.regexp("^\\d$", matchToken)
                        )
                )
        );

        // A day is one or two digits with an optional suffix such as "rd", valued 1 to 31; "21st"
        // strips to 21 and passes.
        GraphRegExp.Matcher matchDay = GraphExpChunker.mark("day",
                matchIntInRange("^\\d{1,2}(:?st|nd|rd|th)?$", 1, 31));

        // Tokens are runs of word characters plus : $ £ % and parentheses, so "(2)" and "12:30"
        // are each one token.
        return Chunkers.pipeline(
                Chunkers.regexp("token", "(?m)[\\w:$£%)(]+"),
                new GraphExpChunker("date",
                        GraphRegExpMatchers.or(
                        GraphRegExpMatchers.seq(
                                GraphRegExpMatchers.or(
                                        GraphRegExpMatchers.seq(
                                                matchMonthName,
                                                matchDay
                                        ),
                                        GraphRegExpMatchers.seq(
                                                matchDay,
                                                matchMonthName
                                        ),
                                        matchMonthName
                                ),
                                matchYear
                        ),
                        GraphRegExpMatchers.seq(
                                matchYear,
                                GraphRegExpMatchers.or(
                                        GraphRegExpMatchers.seq(
                                                matchMonthName,
                                                matchDay
                                        ),
                                        GraphRegExpMatchers.seq(
                                                matchDay,
                                                matchMonthName
                                        )
                                )
                        )
                )).setDebugString(false)
        );
    }

    /**
     * @return matcher checking if token is in desired range
     */
    private static GraphRegExp.Matcher matchIntInRange(String regExp, int min, int max) {
        // The token must first match regExp. The predicate then removes every non-digit character
        // and checks the number against the inclusive bounds: "1st" gives 1, which is inside
        // 1..31. The digit-requiring regexes passed in keep the stripped string from being empty.
        return GraphExpChunker.match(
                GraphUtils.regexp(regExp, GraphExpChunker.match("token")),
                (GraphMatchWrapper input) -> {
                    // A missing wrapper or text counts as no match.
                    if (input == null || input.getText() == null) return false;
                    // Strip out all non-digit character from this monster
                    //   -1333
                    //   -1'ST
                    //   -(2)
                    //   -1st
                    String stripped = input.getText().replaceAll("\\D", "");
                    int value = Integer.parseInt(stripped);
                    if (value >= min && value <= max) {
                        return true;
                    } else {
                        return false;
                    }
                }
        );
    }
}
