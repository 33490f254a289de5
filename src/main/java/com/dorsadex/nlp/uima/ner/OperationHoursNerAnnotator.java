/*
 * Tags operating-hours phrases such as "Mon to Fri 9am to 5pm" with a two-stage chunk pipeline
 * built once in initialize. Seven regular-expression chunkers first label word tokens, times,
 * 24-hour and seven-day phrases, brackets and slash dates. A final graph-expression chunker
 * combines those labels into day periods and hour ranges and emits "OperationHours" chunks.
 * findNERs runs the pipeline on each text and turns every OperationHours chunk into an NER, and a
 * static method rebuilds the same combining grammar without the chunkers.
 */
package com.dorsadex.nlp.uima.ner;

import com.myml.gexp.chunker.Chunker;
import com.myml.gexp.chunker.Chunkers;
import com.myml.gexp.chunker.TextWithChunks;
import com.myml.gexp.chunker.common.GraphExpChunker;
import com.myml.gexp.chunker.common.typedef.GraphUtils;
import com.myml.gexp.graph.matcher.GraphRegExp;
import com.myml.gexp.graph.matcher.GraphRegExpMatchers;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.cleartk.ne.type.NamedEntityMention;

@Deprecated
public class OperationHoursNerAnnotator extends BaseNerAnnotator {
    public static final String MENTION_TYPE = "operationHours";
    /**
     * Built in initialize and reused by every findNERs call; it stays null until initialize has
     * run.
     */
    private Chunker pipeline;

    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        // The engine description declares only the NamedEntityMention type system.
        TypeSystemDescription typeSystemDescription = TypeSystemDescriptionFactory.createTypeSystemDescription(NamedEntityMention.class.getName());
        return AnalysisEngineFactory.createEngineDescription(OperationHoursNerAnnotator.class, typeSystemDescription);
    }

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);
        // Slots 0 to 6 hold the regexp chunkers whose labels the grammar below matches on; slot 7,
        // filled last, holds the grammar chunker itself.
        Chunker[] chunkers = new Chunker[8];
        chunkers[0] = Chunkers.regexp("Token", "\\w+");
        // Hours run from 1 to 24 with an optional leading zero, followed by optional minutes 00 to
        // 59 after a colon, dot, whitespace or plus, then an optional am/pm; "9:30 am", "10 pm"
        // and "9a" all match, and so does any bare number from 1 to 24.
        chunkers[1] = Chunkers.regexp("Time", "(?i)\\b((?:0?[1-9]|1[0-9]|2[0-4])(([:.\\s+])[0-5][0-9])?(( )*((a|p)\\.?m\\.?)|(a|p)\\.?)?)\\b");
        // Matches "24 hours", "24hrs" or "24 h." style phrases, with the space optional.
        chunkers[2] = Chunkers.regexp("24Hours", "(?i)(24\\s*(?:(?:hours|hour|hrs|hr|h)\\.?))");
        // At least one whitespace character is required between the 7 and "day", so "7days" is not
        // matched.
        chunkers[3] = Chunkers.regexp("7Days", "(?i)7\\s+day(s)?");
        chunkers[4] = Chunkers.regexp("LeftBracket", "[\\[\\(]");
        chunkers[5] = Chunkers.regexp("RightBracket", "[\\]\\)]");
        // One or two digits, a slash, one or two digits, a slash, then two or four digits.
        chunkers[6] = Chunkers.regexp("Date", "\\d{1,2}\\/\\d{1,2}\\/(\\d{2}|\\d{4})");
        // Each match(...) matcher here accepts one chunk that carries the given label from the
        // regexp stage.
        GraphRegExp.Matcher tokens = GraphExpChunker.match(new String[]{"Token"});
        // A single Token read as a connector word, which lets ranges such as "Mon to Fri" or "9am
        // through 5pm" join up.
        GraphRegExp.Matcher conj = GraphUtils.regexp("(?i)(to|and|from|through)", tokens);
        GraphRegExp.Matcher leftBracket = GraphExpChunker.match(new String[]{"LeftBracket"});
        GraphRegExp.Matcher rightBracket = GraphExpChunker.match(new String[]{"RightBracket"});
        GraphRegExp.Matcher time = GraphExpChunker.match(new String[]{"Time"});
        GraphRegExp.Matcher date = GraphExpChunker.match(new String[]{"Date"});
        // A date, bare or in brackets, that may follow a day name.
        GraphRegExp.Matcher timeWithDate = GraphRegExpMatchers.or(date, GraphRegExpMatchers.seq(leftBracket, date, rightBracket));
        GraphRegExp.Matcher sevenDays = GraphExpChunker.match(new String[]{"7Days"});
        GraphRegExp.Matcher _24Hours = GraphExpChunker.match(new String[]{"24Hours"});
        // The pattern is anchored to the whole token, so "midnight" or "Noon" count as an hour but
        // "noontime" does not.
        GraphExpChunker.MarkMatcher hoursAsWord = GraphExpChunker.mark("hoursAsWord", GraphUtils.regexp("(?i)^(midnight|noon)$", tokens));
        GraphExpChunker.MarkMatcher openedClosed = GraphExpChunker.mark("openedClosed", GraphUtils.regexp("(?i)^(closed|open)", tokens));
        // These stand in for a full hour range: "Closed", "Open" or "24 hours".
        GraphRegExp.Matcher openingClosingHours = GraphRegExpMatchers.or(openedClosed, _24Hours);
        // The single-letter forms M, W, F and S are accepted, so a token made of one of those
        // capital letters counts as a day.
        GraphRegExp.Matcher _7dayWeek = GraphUtils.regexp("(?i)^(Monday|Mon|Mo|M|Tuesday|Tue|Tu|Wednesday|Wed|We|W|Thursday|Thu|Thurs|Thur|Th|Friday|Fri|Fr|F|Saturday|Sat|Sa|S|Sunday|Su|Sun|Daily|Everyday)$", tokens);
        // A day name optionally followed by a date; the next matcher lets a "7 days" chunk stand
        // in its place.
        GraphRegExp.Matcher seq = GraphRegExpMatchers.seq(_7dayWeek, GraphRegExpMatchers.opt(timeWithDate));
        GraphRegExp.Matcher or = GraphRegExpMatchers.or(seq, sevenDays);
        // Each single time point, numeric or midnight/noon, is marked "Hour".
        GraphExpChunker.MarkMatcher time2 = GraphExpChunker.mark("Hour", GraphRegExpMatchers.or(time, hoursAsWord));
        // Two Hour marks with an optional connector between them, so "9am to 5pm" and "9am 5pm"
        // both qualify.
        GraphRegExp.Matcher weekHoursMiddle =
                GraphRegExpMatchers.seq(time2,
                GraphRegExpMatchers.opt(conj),
                time2);
        // Either a two-point range or one of the open, closed or 24-hours forms.
        GraphRegExp.Matcher weekHoursMiddleAsWord = GraphRegExpMatchers.seq(GraphRegExpMatchers.or(weekHoursMiddle,
                openingClosingHours));
        // The same, optionally wrapped in brackets; the left and right bracket chunks each accept
        // a round or a square bracket independently of each other.
        GraphRegExp.Matcher hoursSeq = GraphRegExpMatchers.or(weekHoursMiddleAsWord, GraphRegExpMatchers.seq(leftBracket, weekHoursMiddleAsWord, rightBracket));

        GraphExpChunker.MarkMatcher openCloseHours = GraphExpChunker.mark("OpenCloseHour", hoursSeq);
        GraphExpChunker.MarkMatcher weekdayAsWord = GraphExpChunker.mark("Weekday", or);
        // One Weekday, or two joined by an optional connector, is marked "DaysPeriod"; "Mon to
        // Fri" and "Sat Sun" each make one period.
        GraphExpChunker.MarkMatcher weekdays = GraphExpChunker.mark("DaysPeriod", GraphRegExpMatchers.seq(weekdayAsWord, GraphRegExpMatchers.opt(GraphRegExpMatchers.seq(GraphRegExpMatchers.opt(conj), weekdayAsWord))));
        // Day periods, optionally bracketed, are shared by all three final alternatives.
        GraphRegExp.Matcher weekdaysWithBracket = GraphRegExpMatchers.or(weekdays, GraphRegExpMatchers.seq(leftBracket, weekdays, rightBracket));
        // seven day periods in a row followed by seven hour ranges in a row
        GraphExpChunker.MarkMatcher daysInRowHoursInRow = GraphExpChunker.mark("DaysInRowHoursInRow",
                GraphRegExpMatchers.seq(
                        GraphRegExpMatchers.seq(GraphRegExpMatchers.times(GraphRegExpMatchers.seq(weekdaysWithBracket, GraphRegExpMatchers.opt(conj)), 6, 6), weekdaysWithBracket),
                        GraphRegExpMatchers.opt(conj),
                        GraphRegExpMatchers.seq(GraphRegExpMatchers.times(GraphRegExpMatchers.seq(openCloseHours, GraphRegExpMatchers.opt(conj)), 6, 6), openCloseHours)));
        // Accepts days then hours ("Mon to Fri 9am to 5pm"), hours then days ("Closed Sunday"), or
        // seven day periods followed by seven hour ranges, each joined by an optional connector;
        // times(..., 6, 6) plus one more copy makes up each seven.
        chunkers[7] = (new GraphExpChunker("OperationHours",
                GraphRegExpMatchers.or(GraphRegExpMatchers.seq(weekdaysWithBracket, GraphRegExpMatchers.opt(conj), openCloseHours),
                        GraphRegExpMatchers.seq(openCloseHours, GraphRegExpMatchers.opt(conj), weekdaysWithBracket),
                        daysInRowHoursInRow),
                new String[0])).setDebugString(false);
        // The combined pipeline is stored once and reused for every text.
        this.pipeline = Chunkers.pipeline(chunkers);
    }

    @Override
    protected String getMentionType() {
        return MENTION_TYPE;
    }

    @Override
    protected List<BaseNerAnnotator.NER> findNERs(String text) {
        // A fresh chunk container for each call keeps one text's chunks out of the next, while the
        // pipeline itself is shared.
        TextWithChunks chunkeds = new TextWithChunks(text);
        Chunkers.execute(this.pipeline, chunkeds);
        // Only chunks labelled OperationHours are returned; intermediate marks such as Hour or
        // DaysPeriod are dropped. Each NER carries the chunk text with its start and end offsets.
        return (List) chunkeds.retrieve(new String[]{"OperationHours"}).stream().map((chunk) -> {
            return new BaseNerAnnotator.NER(chunk.getContent(), chunk.start, chunk.end);
        }).collect(Collectors.toList());
    }

    /**
     * Repeats the grammar from initialize. Editing one copy does not change the other. The SDK
     * annotator com.dorsadex.vds.nlp.uima.annotator.ner.OperationHoursNerAnnotator uses this copy.
     */
    public static GraphRegExp.Matcher buildOperationHoursMatcher() {
        // Only the combining grammar is built here; the Token, Time, Date, 7Days, 24Hours and
        // bracket chunks it matches must come from chunkers that the caller runs first, as
        // initialize does with its seven regexp chunkers.
        GraphRegExp.Matcher tokens = GraphExpChunker.match(new String[]{"Token"});
        GraphRegExp.Matcher conj = GraphUtils.regexp("(?i)(to|and|from|through)", tokens);
        GraphRegExp.Matcher leftBracket = GraphExpChunker.match(new String[]{"LeftBracket"});
        GraphRegExp.Matcher rightBracket = GraphExpChunker.match(new String[]{"RightBracket"});
        GraphRegExp.Matcher time = GraphExpChunker.match(new String[]{"Time"});
        GraphRegExp.Matcher date = GraphExpChunker.match(new String[]{"Date"});
        GraphRegExp.Matcher timeWithDate = GraphRegExpMatchers.or(date, GraphRegExpMatchers.seq(leftBracket, date, rightBracket));
        GraphRegExp.Matcher sevenDays = GraphExpChunker.match(new String[]{"7Days"});
        GraphRegExp.Matcher _24Hours = GraphExpChunker.match(new String[]{"24Hours"});
        GraphExpChunker.MarkMatcher hoursAsWord = GraphExpChunker.mark("hoursAsWord", GraphUtils.regexp("(?i)^(midnight|noon)$", tokens));
        GraphExpChunker.MarkMatcher openedClosed = GraphExpChunker.mark("openedClosed", GraphUtils.regexp("(?i)^(closed|open)", tokens));
        GraphRegExp.Matcher openingClosingHours = GraphRegExpMatchers.or(openedClosed, _24Hours);
        GraphRegExp.Matcher _7dayWeek = GraphUtils.regexp("(?i)^(Monday|Mon|Mo|M|Tuesday|Tue|Tu|Wednesday|Wed|We|W|Thursday|Thu|Thurs|Thur|Th|Friday|Fri|Fr|F|Saturday|Sat|Sa|S|Sunday|Su|Sun|Daily|Everyday)$", tokens);
        GraphRegExp.Matcher seq = GraphRegExpMatchers.seq(_7dayWeek, GraphRegExpMatchers.opt(timeWithDate));
        GraphRegExp.Matcher or = GraphRegExpMatchers.or(seq, sevenDays);
        GraphExpChunker.MarkMatcher time2 = GraphExpChunker.mark("Hour", GraphRegExpMatchers.or(time, hoursAsWord));
        GraphRegExp.Matcher weekHoursMiddle =
                GraphRegExpMatchers.seq(time2,
                        GraphRegExpMatchers.opt(conj),
                        time2);
        GraphRegExp.Matcher weekHoursMiddleAsWord = GraphRegExpMatchers.seq(GraphRegExpMatchers.or(weekHoursMiddle,
                openingClosingHours));
        GraphRegExp.Matcher hoursSeq = GraphRegExpMatchers.or(weekHoursMiddleAsWord, GraphRegExpMatchers.seq(leftBracket, weekHoursMiddleAsWord, rightBracket));

        GraphExpChunker.MarkMatcher openCloseHours = GraphExpChunker.mark("OpenCloseHour", hoursSeq);
        GraphExpChunker.MarkMatcher weekdayAsWord = GraphExpChunker.mark("Weekday", or);
        GraphExpChunker.MarkMatcher weekdays = GraphExpChunker.mark("DaysPeriod", GraphRegExpMatchers.seq(weekdayAsWord, GraphRegExpMatchers.opt(GraphRegExpMatchers.seq(GraphRegExpMatchers.opt(conj), weekdayAsWord))));
        GraphRegExp.Matcher weekdaysWithBracket = GraphRegExpMatchers.or(weekdays, GraphRegExpMatchers.seq(leftBracket, weekdays, rightBracket));

        GraphExpChunker.MarkMatcher daysInRowHoursInRow = GraphExpChunker.mark("DaysInRowHoursInRow",
                GraphRegExpMatchers.seq(
                        GraphRegExpMatchers.seq(GraphRegExpMatchers.times(GraphRegExpMatchers.seq(weekdaysWithBracket, GraphRegExpMatchers.opt(conj)), 6, 6), weekdaysWithBracket),
                        GraphRegExpMatchers.opt(conj),
                        GraphRegExpMatchers.seq(GraphRegExpMatchers.times(GraphRegExpMatchers.seq(openCloseHours, GraphRegExpMatchers.opt(conj)), 6, 6), openCloseHours)));
        // The alternatives are returned bare rather than wrapped in a chunker labelled
        // OperationHours, so the caller chooses the label.
        return GraphRegExpMatchers.or(GraphRegExpMatchers.seq(weekdaysWithBracket, GraphRegExpMatchers.opt(conj), openCloseHours),
                GraphRegExpMatchers.seq(openCloseHours, GraphRegExpMatchers.opt(conj), weekdaysWithBracket),
                daysInRowHoursInRow);
    }
}
