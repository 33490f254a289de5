/*
 * Finds time ranges in a document's text and returns them as elements with their text and offsets.
 * findNERs keeps the TimeRange chunks from findTimeRangeChunks, which runs a fresh chunker
 * pipeline built by chunkTimeRangeText on each call, so nothing is shared between calls.
 */
package com.dorsadex.vds.nlp.uima.annotator.ner;

import static com.myml.gexp.chunker.Chunkers.pipeline;
import static com.myml.gexp.chunker.Chunkers.regexp;
import static com.myml.gexp.graph.matcher.GraphRegExpMatchers.opt;
import static com.myml.gexp.graph.matcher.GraphRegExpMatchers.or;
import static com.myml.gexp.graph.matcher.GraphRegExpMatchers.seq;

import com.myml.gexp.chunker.Chunk;
import com.myml.gexp.chunker.Chunker;
import com.myml.gexp.chunker.Chunkers;
import com.myml.gexp.chunker.TextWithChunks;
import com.myml.gexp.chunker.common.GraphExpChunker;
import com.myml.gexp.graph.matcher.GraphRegExp.Matcher;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.nlp.component.annotator.ner.BaseNerAnnotator;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class TimeRangeNerAnnotator extends BaseNerAnnotator {
    public TimeRangeNerAnnotator(String mentionType) {
        super(mentionType);
    }

    @Override
    protected List<ElementDTO> findNERs(final Document sourceDocument) {
        // Each TimeRange chunk becomes one element with its content and its start and end offsets.
        return findTimeRangeChunks(sourceDocument.getText())
                .stream()
                .map(c -> new ElementDTO(c.getContent(), c.start, c.end))
                .collect(Collectors.toList());
    }

    /**
     * @param text text input.
     * @return the list of {@link Chunk}.
     */
    private List<Chunk> findTimeRangeChunks(String text) {
        List<Chunk> tagged = new ArrayList<>();
        // Blank or null text returns the empty list without chunking.
        if (StringUtils.isNotBlank(text)) {
            TextWithChunks tc = chunkTimeRangeText(text);
            List<Chunk> ret = tc.retrieve("TimeRange");
            tagged.addAll(ret.stream().collect(Collectors.toList()));
        }
        return tagged;
    }

    /**
     * Tags time ranges such as "9:00 to 17:30", "Open until 22:00" or "24 hours" in the text.
     *
     * @param text input.
     * @return the text with its chunks.
     */
    private static TextWithChunks chunkTimeRangeText(String text) {
        // The TimeRange grammar has three alternatives. The first is a start time or Open, then To
        // and an end time with an optional AmPm, so "Open until 22:00" reads as Open, To, Number,
        // Mark, Number. The second is a single GtcRange chunk: two date-times and two numbers
        // joined by semicolons. The third is a single 24Hours chunk such as "24 hours".
        Matcher numMarker = GraphExpChunker.match("Number");
        Matcher markMarker = GraphExpChunker.match("Mark");
        Matcher amPmMarker = GraphExpChunker.match("AmPm");
        Matcher openMarker = GraphExpChunker.match("Open");
        Matcher toMarker = GraphExpChunker.match("To");
        Matcher gtcRangeMarker = GraphExpChunker.match("GtcRange");
        Matcher hours24Marker = GraphExpChunker.match("24Hours");
        // Seven regexp taggers run first and the TimeRange graph chunker runs last, matching their
        // tags. To covers until and to in the listed casings plus a hyphen, so "9:00-17:30" reads
        // as Number, Mark, Number, To, Number, Mark, Number.
        Chunker c = pipeline(
                regexp("Number","\\d{1,2}"),
                regexp("Mark","[:]"),
                regexp("AmPm","AM|PM|am|pm"),
                regexp("Open","[oO]pen"),
                regexp("To","Until|until|UNTIL|To|to|TO|[\\-]"),
                regexp("GtcRange","\\d{4}-\\d{2}-\\d{2}\\s*\\d{2}:\\d{2}:\\d{2};\\d{4}-\\d{2}-\\d{2}\\s*\\d{2}:\\d{2}:\\d{2};\\d+;\\d+"),
                regexp("24Hours","24 [hH]ours"),
                new GraphExpChunker(
                        "TimeRange",
                        or(
                                seq(
                                        or(
                                                seq(numMarker,markMarker,numMarker,opt(amPmMarker)),
                                                seq(openMarker) ),
                                        toMarker,numMarker,markMarker,numMarker,opt(amPmMarker)),
                                seq(gtcRangeMarker),seq(hours24Marker) ),
                        new String[] { } )
                        .setDebugString(false) );
        // A new TextWithChunks is built per call, so the returned chunks belong only to this text.
        TextWithChunks tc = new TextWithChunks(text);
        Chunkers.execute(c,tc);
        return tc;
    }
}
