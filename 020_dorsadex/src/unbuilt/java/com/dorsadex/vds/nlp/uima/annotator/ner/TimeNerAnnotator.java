/*
 * Finds clock times such as "9:30" or "9:30 PM" in a document's text and returns them as elements
 * with their text and offsets. findNERs keeps the Time chunks from findTimeChunks, which runs a
 * fresh chunker pipeline from chunkTimeText on each call, so no state is kept between calls.
 */
package com.dorsadex.vds.nlp.uima.annotator.ner;

import static com.myml.gexp.chunker.Chunkers.pipeline;
import static com.myml.gexp.chunker.Chunkers.regexp;
import static com.myml.gexp.graph.matcher.GraphRegExpMatchers.opt;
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

public class TimeNerAnnotator extends BaseNerAnnotator {
    public TimeNerAnnotator(String mentionType) {
        super(mentionType);
    }

    @Override
    protected List<ElementDTO> findNERs(final Document sourceDocument) {
        // Each Time chunk becomes one element carrying its content and its start and end offsets
        // in the text.
        return findTimeChunks(sourceDocument.getText())
                .stream()
                .map(c -> new ElementDTO(c.getContent(), c.start, c.end))
                .collect(Collectors.toList());
    }

    /**
     * @param text text input.
     * @return the list of {@link Chunk}.
     */
    private List<Chunk> findTimeChunks(String text) {
        List<Chunk> tagged = new ArrayList<>();
        // Blank or null text skips chunking and returns the empty list.
        if (StringUtils.isNotBlank(text)) {
            TextWithChunks tc = chunkTimeText(text);
            // Only the Time chunks are kept; the Number, Mark and AmPm chunks that built them are
            // dropped.
            List<Chunk> ret = tc.retrieve("Time");
            tagged.addAll(ret.stream().collect(Collectors.toList()));
        }
        return tagged;
    }

    /**
     * Tags times such as "9:30" or "9:30 PM" in the text.
     *
     * @param text input.
     * @return the text with its chunks.
     */
    private static TextWithChunks chunkTimeText(String text) {
        Matcher numMarker = GraphExpChunker.match("Number");
        Matcher markMarker = GraphExpChunker.match("Mark");
        Matcher amPmMarker = GraphExpChunker.match("AmPm");
        // The graph chunker comes after the three regexp taggers and matches their tags. For "9:30
        // PM" it sees Number "9", Mark ":", Number "30" and AmPm "PM", and tags the whole span
        // Time. The last step is optional, so "9:30" on its own matches too.
        Chunker c = pipeline(
                regexp("Number","\\d{1,2}"),
                regexp("Mark","[:]"),
                regexp("AmPm","AM|PM|am|pm"),
                new GraphExpChunker(
                        "Time",
                        seq(numMarker,markMarker,numMarker,opt(amPmMarker)),
                        new String[] { } )
                        .setDebugString(false) );
        TextWithChunks tc = new TextWithChunks(text);
        Chunkers.execute(c,tc);
        return tc;
    }


}
