package com.dorsadex.vds.nlp.uima.annotator.ner;

import com.myml.gexp.chunker.Chunker;
import com.myml.gexp.chunker.Chunkers;
import com.myml.gexp.chunker.TextWithChunks;
import com.myml.gexp.chunker.common.GraphExpChunker;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.nlp.component.annotator.ner.BaseNerAnnotator;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Finds opening hours such as "Mon through Fri 9am to 5pm" or "open 24 hours 7 days": weekdays
 * and hour ranges in either order.
 */
public class OperationHoursNerAnnotator extends BaseNerAnnotator {

    private Chunker pipeline;

    public OperationHoursNerAnnotator(String mentionType) {
        super(mentionType);
    }

    @OnInit
    public void initialize() {
        // The chunk names must be those the grammar of buildOperationHoursMatcher refers to.
        pipeline = Chunkers.pipeline(
                Chunkers.regexp("Token", "\\w+"),
                // Hour 1 to 24 with optional minutes and am/pm, e.g. "9", "09:30", "7 p.m.", "5p".
                Chunkers.regexp("Time", "(?i)\\b((?:0?[1-9]|1[0-9]|2[0-4])(([:.\\s+])[0-5][0-9])?(( )*((a|p)\\.?m\\.?)|(a|p)\\.?)?)\\b"),
                Chunkers.regexp("24Hours", "(?i)(24\\s*(?:(?:hours|hour|hrs|hr|h)\\.?))"),
                Chunkers.regexp("7Days", "(?i)7\\s+day(s)?"),
                Chunkers.regexp("LeftBracket", "[\\[\\(]"),
                Chunkers.regexp("RightBracket", "[\\]\\)]"),
                Chunkers.regexp("Date", "\\d{1,2}\\/\\d{1,2}\\/(\\d{2}|\\d{4})"),
                new GraphExpChunker("OperationHours",
                        com.dorsadex.nlp.uima.ner.OperationHoursNerAnnotator.buildOperationHoursMatcher())
                        .setDebugString(false));
    }

    @Override
    protected List<ElementDTO> findNERs(Document document) {
        if (pipeline == null) {
            initialize();
        }
        String text = document.getText();
        if (StringUtils.isBlank(text)) {
            return new ArrayList<>();
        }
        // A fresh TextWithChunks per document keeps chunks of one text out of the next; only the
        // OperationHours spans become entities.
        TextWithChunks chunks = new TextWithChunks(text);
        Chunkers.execute(pipeline, chunks);
        return chunks.retrieve("OperationHours").stream()
                .map(chunk -> new ElementDTO(chunk.getContent(), chunk.start, chunk.end))
                .collect(Collectors.toList());
    }
}
