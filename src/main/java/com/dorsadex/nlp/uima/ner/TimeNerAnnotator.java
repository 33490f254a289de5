/*
 * Finds clock times and time ranges in a CAS's document text with a rule-based chunker library and
 * adds them as NamedEntityMention annotations. process runs the range search first and the
 * single-time search second, and each search builds a fresh chunk pipeline over the whole text.
 * That pipeline labels digits, colons, am/pm markers and range words with regular expressions,
 * then combines those labels by a graph pattern. The public static search methods can be called
 * without UIMA and return chunks whose start and end are character offsets into the given string.
 */
package com.dorsadex.nlp.uima.ner;

import com.myml.gexp.chunker.Chunk;
import com.myml.gexp.chunker.Chunker;
import com.myml.gexp.chunker.Chunkers;
import com.myml.gexp.chunker.TextWithChunks;
import com.myml.gexp.chunker.common.GraphExpChunker;
import com.myml.gexp.graph.matcher.GraphRegExp;
import com.myml.gexp.graph.matcher.GraphRegExpMatchers;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.ne.type.NamedEntityMention;

/**
 * Annotator finds Time and Time Range expressions in input text and returns them with labels. <br>
 * Possible formats:<br>
 * <ul>
 * <li>5:15</li>
 * <li>5:15 am</li>
 * <li>5:15 PM</li>
 * <li>9:10-5:15pm</li>
 * </ul>
 */
@Deprecated
public class TimeNerAnnotator extends JCasAnnotator_ImplBase {

  /**
   * {@code time}
   */
  public static final String MENTION_TYPE = "time";
  /**
   * Fixed score given to every mention, since matches are rule-based and carry no probability.
   */
  private static final Double HIGH_CONFIDENCE = 1d;

  /**
   * Returns UIMA description for annotator.
   */
  public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
    // The description carries no configuration parameters.
    return AnalysisEngineFactory.createEngineDescription(TimeNerAnnotator.class);
  }

  /**
   * Adds annotation for found time and time range expressions.
   */
  @Override
  public void process(JCas aJCas) throws AnalysisEngineProcessException {
    // Null or blank text makes both searches return empty lists, so no mentions are added.
    String valueToAnalyse = aJCas.getDocumentText();

    List<Chunk> chunks = findTimeRangeChunks(valueToAnalyse);
    // A time inside a range can also be found by the single-time search, so overlapping time_range
    // and time mentions can result.
    for (Chunk chunk : chunks) {
      NamedEntityMention mention = new NamedEntityMention(aJCas);
      // Chunk offsets can be used directly because the chunker ran on this same document text.
      mention.setBegin(chunk.start);
      mention.setEnd(chunk.end);
      mention.setMentionType("time_range");
      mention.setScore(HIGH_CONFIDENCE);
      mention.addToIndexes();
    }

    chunks = findTimeChunks(valueToAnalyse);
    for (Chunk chunk : chunks) {
      NamedEntityMention mention = new NamedEntityMention(aJCas);
      mention.setBegin(chunk.start);
      mention.setEnd(chunk.end);
      mention.setMentionType("time");
      mention.setScore(HIGH_CONFIDENCE);
      mention.addToIndexes();
    }
  }

  /**
   * Returns an empty list for null or blank input; otherwise it returns only the chunks labelled
   * Time, dropping the intermediate Number, Mark and AmPm chunks.
   */
  public static List<Chunk> findTimeChunks(String value) {
    List<Chunk> res = new ArrayList<>();
    if (StringUtils.isNotBlank(value)) {
      res.addAll(createTimeChunker(value).retrieve(new String[]{"Time"}).stream().collect(Collectors.toList()));
    }
    return res;
  }

  public static TextWithChunks createTimeChunker(String value) {
    // These matchers look up chunks by label, so the strings must equal the labels given by the
    // regexp stages below.
    GraphRegExp.Matcher numberMatcher = GraphExpChunker.match("Number");
    GraphRegExp.Matcher markMatcher = GraphExpChunker.match("Mark");
    GraphRegExp.Matcher amPmMatcher = GraphExpChunker.match("AmPm");

    // The regexp stages must come before the graph stage, which only sees labels already produced.
    // Numbers are not range-checked, so 27:80 fits the pattern as well as 5:15.
    Chunker chunker = Chunkers.pipeline(
            Chunkers.regexp("Number", "\\d{1,2}"),
            Chunkers.regexp("Mark", "[:]"),
            Chunkers.regexp("AmPm", "AM|PM|am|pm"),
            new GraphExpChunker("Time",
                    GraphRegExpMatchers.seq(
                            numberMatcher, markMatcher, numberMatcher,
                            GraphRegExpMatchers.opt(amPmMatcher))
            ).setDebugString(false));

    TextWithChunks chunkedValue = new TextWithChunks(value);
    // Runs the pipeline, adding labelled chunks to chunkedValue in place, which is then returned
    // for retrieval by label.
    Chunkers.execute(chunker, chunkedValue);
    return chunkedValue;
  }

  /**
   * Same contract as findTimeChunks, but keeps only TimeRange chunks.
   */
  public static List<Chunk> findTimeRangeChunks(String value) {
    List<Chunk> res = new ArrayList<>();
    if (StringUtils.isNotBlank(value)) {
      res.addAll(createTimeRangeChunker(value).retrieve(new String[]{"TimeRange"}).stream().collect(Collectors.toList()));
    }
    return res;
  }

  public static TextWithChunks createTimeRangeChunker(String value) {
    GraphRegExp.Matcher numberMatcher = GraphExpChunker.match("Number");
    GraphRegExp.Matcher markMatcher = GraphExpChunker.match("Mark");
    GraphRegExp.Matcher amPmMatcher = GraphExpChunker.match("AmPm");
    GraphRegExp.Matcher openMatcher = GraphExpChunker.match("Open");
    GraphRegExp.Matcher toMatcher = GraphExpChunker.match("To");
    GraphRegExp.Matcher gtcRangeMatcher = GraphExpChunker.match("GtcRange");
    GraphRegExp.Matcher hours24Matcher = GraphExpChunker.match("24Hours");

    // A TimeRange is a time or the word Open, then a To word or hyphen, then a time; or one whole
    // GtcRange token; or 24 Hours with exactly one space. For 9:10-5:15pm the labels run Number
    // Mark Number To Number Mark Number AmPm, giving a single range chunk.
    Chunker chunker = Chunkers.pipeline(
            Chunkers.regexp("Number", "\\d{1,2}"),
            Chunkers.regexp("Mark", "[:]"),
            Chunkers.regexp("AmPm", "AM|PM|am|pm"),
            Chunkers.regexp("Open", "[oO]pen"),
            Chunkers.regexp("To", "Until|until|UNTIL|To|to|TO|[\\-]"),
            // two date-times followed by two numbers, separated by semicolons
            Chunkers.regexp("GtcRange", "\\d{4}-\\d{2}-\\d{2}\\s*\\d{2}:\\d{2}:\\d{2};\\d{4}-\\d{2}-\\d{2}\\s*\\d{2}:\\d{2}:\\d{2};\\d+;\\d+"),
            // 24 hours
            Chunkers.regexp("24Hours", "24 [hH]ours"),
            new GraphExpChunker("TimeRange", GraphRegExpMatchers.or(
                    GraphRegExpMatchers.seq(
                            GraphRegExpMatchers.or(
                                    GraphRegExpMatchers.seq(numberMatcher, markMatcher, numberMatcher, GraphRegExpMatchers.opt(amPmMatcher)),
                                    GraphRegExpMatchers.seq(openMatcher)),
                            toMatcher,
                            numberMatcher, markMatcher, numberMatcher, GraphRegExpMatchers.opt(amPmMatcher)
                    ),
                    GraphRegExpMatchers.seq(gtcRangeMatcher),
                    GraphRegExpMatchers.seq(hours24Matcher)))
                    .setDebugString(false));

    TextWithChunks chunkedValue = new TextWithChunks(value);
    Chunkers.execute(chunker, chunkedValue);
    return chunkedValue;
  }

}
