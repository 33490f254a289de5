/*
 * Finds clock times such as "10:30" or "10:30 pm" and returns each with its offsets. Three regex
 * chunkers label runs of one or two digits as Number, colons as Mark, and am/pm as AmPm. A graph
 * chunker then joins Number, Mark, Number and an optional AmPm into "Time" chunks. findNERs maps
 * those chunks to ElementDTOs. matchTimes builds the same pipeline and returns the whole chunked
 * text instead.
 */
package com.dorsadex.vds.nlp.uima.annotator.ner;

import com.myml.gexp.chunker.Chunk;
import com.myml.gexp.chunker.Chunker;
import com.myml.gexp.chunker.Chunkers;
import com.myml.gexp.chunker.TextWithChunks;
import com.myml.gexp.chunker.common.GraphExpChunker;
import com.myml.gexp.graph.matcher.GraphRegExp;
import com.myml.gexp.graph.matcher.GraphRegExpMatchers;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.nlp.component.annotator.ner.BaseNerAnnotator;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class TimeNerAnnotator extends BaseNerAnnotator {

    public TimeNerAnnotator(String type) {
        super(type);
    }


    @Override
    protected List<ElementDTO> findNERs(Document doc) {
        final String text = doc.getText();
        final List<Chunk> chuncks = findTimes(text);
        return chuncks.stream().
                map(e -> new ElementDTO(e.getContent(), e.start, e.end))
                .collect(Collectors.toList());
    }

    private List<Chunk> findTimes(String text) {
        // Add deafult value for empty checkings
        final List<Chunk> times = new ArrayList<>();
        // Matchers and pipeline are built only for non-blank text, once per call.
        if (StringUtils.isNotBlank(text)) {

            GraphRegExp.Matcher NUMBER = GraphExpChunker.match("Number");
            GraphRegExp.Matcher MARK = GraphExpChunker.match("Mark");
            GraphRegExp.Matcher AMPM = GraphExpChunker.match("AmPm");

            // The Number regex takes at most two digits, so a longer digit run is broken into
            // several Number chunks. AmPm matches only all-upper or all-lower forms, so "Pm" is
            // not tagged and "10:30 Pm" yields just "10:30".
            final Chunker timeChunker = Chunkers.pipeline(
                    Chunkers.regexp("Number", "\\d{1,2}"),
                    Chunkers.regexp("Mark", "[:]"),
                    Chunkers.regexp("AmPm", "AM|PM|am|pm"),
                    // Match times like 10:30 or 10:30 pm
                    new GraphExpChunker("Time",
                            GraphRegExpMatchers.seq(NUMBER, MARK, NUMBER, GraphRegExpMatchers.opt(AMPM))
                    ).setDebugString(false)
            );

            final TextWithChunks textWithChunks = new TextWithChunks(text);
            Chunkers.execute(timeChunker, textWithChunks);
            // Only the "Time" chunks are kept; the Number, Mark and AmPm chunks are dropped.
            times.addAll(
                    textWithChunks.retrieve("Time")
                            .stream().collect(Collectors.toList())
            );

        }
        return times;
    }

    /**
     * Unlike findTimes, this has no blank-text check. It returns the whole TextWithChunks, which
     * also holds the Number, Mark and AmPm chunks.
     */
    private static TextWithChunks matchTimes(String text) {
        GraphRegExp.Matcher NUMBER = GraphExpChunker.match("Number");
        GraphRegExp.Matcher MARK = GraphExpChunker.match("Mark");
        GraphRegExp.Matcher AMPM = GraphExpChunker.match("AmPm");

        final Chunker timeChunker = Chunkers.pipeline(
                Chunkers.regexp("Number", "\\d{1,2}"),
                Chunkers.regexp("Mark", "[:]"),
                Chunkers.regexp("AmPm", "AM|PM|am|pm"),
                // Match times like 10:30 or 10:30 pm
                new GraphExpChunker("Time",
                        GraphRegExpMatchers.seq(NUMBER, MARK, NUMBER, GraphRegExpMatchers.opt(AMPM))
                ).setDebugString(false)
        );

        final TextWithChunks textWithChunks = new TextWithChunks(text);
        Chunkers.execute(timeChunker, textWithChunks);
        return textWithChunks;
    }
}
