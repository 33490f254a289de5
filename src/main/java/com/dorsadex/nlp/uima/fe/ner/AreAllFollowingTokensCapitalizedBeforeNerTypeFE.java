package com.dorsadex.nlp.uima.fe.ner;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.nlp.uima.types.LineAnnotation;
import com.dorsadex.vds.nlp.Position;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.ne.type.NamedEntityMention;

/**
 * A feature extractor, which checks if all following tokens are capitalized until the NER mention of the given {@code nerType} is reached.
 * <p>
 * The FE implemented using {@link BaseFeatureExtractor#onStart(Document, Class)} and {@link BaseFeatureExtractor#onComplete()} methods.
 * On start of the document processing it groups the annotations in a possible NER mention preceding them by the line.
 * And based on this it finds annotations matching the FE conditions.
 * <p>
 * The class is not thread safe and can be used by one thread at a time.
 * 
 * @param <FOCUS_T> type of annotation focused by the feature extractor
 */
@Deprecated
public class AreAllFollowingTokensCapitalizedBeforeNerTypeFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
  public static final String FEATURE_NAME = "AreAllFollowingTokensCapitalizedBeforeNerType";
  
  private String nerType;
  /**
   * Per-document positions that get the feature. It is filled in onStart, read by extract and
   * cleared in onComplete, so only one document can be in flight at a time.
   */
  private Map<Position, String> featureMap = new TreeMap<>();

  /**
   * Feature extractor constructor.
   * 
   * @param nerType target NER type
   */
  public AreAllFollowingTokensCapitalizedBeforeNerTypeFE(String nerType) {
    super(FEATURE_NAME);
    this.nerType = nerType;
  }

  @Override
  public void onStart(Document document, Class<FOCUS_T> focusClass) {
    super.onStart(document, focusClass);
    
    // Groups focus annotations by the line that covers them, so each search stays inside one line.
    Map<Annotation, Collection<Annotation>> lineIndex = document.indexCovered(LineAnnotation.class, focusClass);

    for (Map.Entry<Annotation, Collection<Annotation>> e: lineIndex.entrySet()) {
      List<NamedEntityMention> nerMentions = document.selectCovered(NamedEntityMention.class, e.getKey()).stream()
          .filter(m -> nerType.equalsIgnoreCase(m.getMentionType())).collect(Collectors.toList());
      
      // Tokens whose span is exactly a mention are skipped as candidates. They still take part in
      // the capitalization check below, because that check reads the whole line.
      List<Annotation> tokens = e.getValue().stream().filter(token -> !hasExactSpanMention(token, nerMentions)).collect(Collectors.toList());
      for (Annotation fa : tokens) {
        // Takes the first mention, in the order selectCovered returns them, that starts at or
        // after this token ends.
        NamedEntityMention mention = nerMentions.stream().filter(m -> m.getBegin() >= fa.getEnd()).findFirst().orElse(null);
        if (mention == null) {
          // No mention follows this token, so the rest of the line is not examined.
          break;
        }

        boolean hasCapitalizedToken = false;
        // Collects tokens from this one up to the mention's begin whose first non-blank character
        // type is neither 'X' nor 'N'. The current token itself falls in this range.
        List<Annotation> tokensBefore = e.getValue().stream().filter(token -> {
	        if (token.getBegin() >= fa.getBegin() && token.getEnd() <= mention.getBegin()) {
	          char c = Utilities.getCharType(token.getCoveredText().trim().charAt(0));
	          return !(c == 'X') && !(c == 'N');
	        }
	        return false;
	      }).collect(Collectors.toList());
        hasCapitalizedToken = !tokensBefore.isEmpty();
        
        // The feature is set only when no such token lies between this token and the mention.
        if (!hasCapitalizedToken) {
          this.featureMap.put(Position.of(fa), "1");
        }
      }
    }
  }
  
@Override
public Collection<Feature> extract(Document document, FOCUS_T focus) throws FeatureExtractorException {
  // Only looks up the map built in onStart; tokens are matched by Position.
  if (this.featureMap.get(Position.of(focus))!=null) {
    return Collections.singletonList(new Feature(getName(), "1"));
  }
  return Collections.emptyList();
}

/**
 * Checks whether given {@code annotation} has exact same mention among the given {@code identifiedMentions}.
 *
 * @param annotation         Annotation to be checked for a mention among {@code identifiedMentions}
 * @param identifiedMentions Mentions identified in this document
 * @return {@code true} if there is a mention with exact span to the given annotation; {@code false} otherwise
 */
  private static boolean hasExactSpanMention(Annotation annotation, Collection<NamedEntityMention> identifiedMentions) {
    return !identifiedMentions
        .stream()
        .filter(m -> m.getBegin() == annotation.getBegin() && m.getEnd() == annotation.getEnd())
        .collect(Collectors.toList())
        .isEmpty();
  }
  
  /**
   * Checks whether a candidate annotation before the given NER mention has a capitalization
   *
   * @param test       Candidate annotation to check for capitalization
   * @param mention    NER mention to run the test against
   * @param candidates Candidate annotations to search in before the NER mention
   * @return {@code true} if there is no capitalized token among the candidate annotation that precede the mention; {@code false} otherwise
   */
  private static boolean hasNoCapitalizedTokenBeforeMention(Annotation test, NamedEntityMention mention, Collection<Annotation> candidates) {
    return candidates.stream().filter(a -> a.getBegin() >= test.getBegin() && a.getEnd() <= mention.getBegin()).filter(a -> {
        char c = Utilities.getCharType(a.getCoveredText().trim().charAt(0));
        return !(c == 'X') && !(c == 'N');
      }).collect(Collectors.toList()).isEmpty();
  }
  
  @Override
  public void onComplete() {
    super.onComplete();
    // Clearing here keeps one document's positions from reaching the next.
    this.featureMap.clear();
  }
}
