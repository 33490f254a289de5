/*
 * Finds time ranges in a document's text and reports each as an entity holding its text and
 * offsets. findNERs hands the text to extractTimeRanges, which runs chunkText and keeps only
 * chunks labelled TimeRange. chunkText first tags small pieces with regular expressions, then
 * joins sequences of those tags into TimeRange chunks with a graph pattern.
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

public class TimeRangeNerAnnotator extends BaseNerAnnotator {

  public TimeRangeNerAnnotator(final String entityType) {
    super(entityType);
  }

  @Override
  protected List<ElementDTO> findNERs(final Document document) {
    // Each chunk's content and its start and end fields are passed unchanged into the ElementDTO.
    return extractTimeRanges(document.getText()).stream()
        .map(ch -> new ElementDTO(ch.getContent(), ch.start, ch.end))
        .collect(Collectors.toList());
  }

  private List<Chunk> extractTimeRanges(final String str) {
    final List<Chunk> chunks = new ArrayList<Chunk>();

    // Null or blank text skips chunking and yields an empty list.
    if (StringUtils.isNotBlank(str)) {
      TextWithChunks chunkedText = chunkText(str);
      chunks.addAll(chunkedText.retrieve("TimeRange").stream().collect(Collectors.toList()));
    }
    return chunks;
  }

  private static TextWithChunks chunkText(String text) {
    // Each matcher looks up chunks by name, so every name here must equal the first argument of
    // one of the regexp chunkers below.
    GraphRegExp.Matcher number = GraphExpChunker.match("Number");
    GraphRegExp.Matcher mark = GraphExpChunker.match("Mark");
    GraphRegExp.Matcher amPm = GraphExpChunker.match("AmPm");
    GraphRegExp.Matcher open = GraphExpChunker.match("Open");
    GraphRegExp.Matcher to = GraphExpChunker.match("To");
    GraphRegExp.Matcher gtcRange = GraphExpChunker.match("GtcRange");
    GraphRegExp.Matcher twentyFourHours = GraphExpChunker.match("24Hours");
    // For "9:00 am to 5:30 pm" the regexp stage yields Number Mark Number AmPm To Number Mark
    // Number AmPm, which the first graph alternative joins into one TimeRange; "Open until 10:00"
    // takes the Open branch instead.
    Chunker chunker =
        Chunkers.pipeline(
            Chunkers.regexp("Number", "\\d{1,2}"),
            Chunkers.regexp("Mark", "[:]"),
            Chunkers.regexp("AmPm", "AM|PM|am|pm"),
            Chunkers.regexp("Open", "[oO]pen"),
            Chunkers.regexp("To", "Until|until|UNTIL|To|to|TO|[\\-]"),
            Chunkers.regexp("GtcRange",
                    "\\d{4}-\\d{2}-\\d{2}\\s*\\d{2}:\\d{2}:\\d{2};\\d{4}-\\d{2}-\\d{2}\\s*\\d{2}:\\d{2}:\\d{2};\\d+;\\d+"),
            Chunkers.regexp("24Hours", "24 [hH]ours"),
            // (HH:MM [am/pm] | "open") to HH:MM [am/pm], a GTC range, or "24 hours"
            new GraphExpChunker("TimeRange", GraphRegExpMatchers.or(GraphRegExpMatchers.seq(GraphRegExpMatchers.or(GraphRegExpMatchers.seq(number, mark, number, GraphRegExpMatchers.opt(amPm)), GraphRegExpMatchers.seq(open)), to, number, mark, number, GraphRegExpMatchers.opt(amPm)), GraphRegExpMatchers.seq(gtcRange), GraphRegExpMatchers.seq(twentyFourHours))).setDebugString(false));
    TextWithChunks chunkedString = new TextWithChunks(text);
    // execute attaches the found chunks to chunkedString, which is then returned.
    Chunkers.execute(chunker, chunkedString);
    return chunkedString;
  }
}
