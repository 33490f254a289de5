package com.dorsadex.nlp.uima.fe.ner;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.nlp.uima.types.LineAnnotation;
import com.dorsadex.vds.nlp.Position;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.CoveringAnnotationCache;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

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
 * A feature extractor, which is checking that the focus token is the 1st capitalized token before the NER mention.
 * <p>
 * The FE implemented using {@link BaseFeatureExtractor#onStart(Document, Class)} and {@link BaseFeatureExtractor#onComplete()} methods.
 * On start of the document processing it groups the annotations in a possible NER mention preceding them by the line.
 * And based on this it finds annotations matching the FE conditions.
 * <p>
 * The class is not thread safe and can be used by one thread at a time.
 * 
 * @param <FOCUS_T> type of annotation focused by the feature extractor
 */
public class IsFirstCapitalizedTokenBeforeNerTypeFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
  private String nerType;
  private static final CoveringAnnotationCache cache = SingleCoveringAnnotationCache.getCache();
  private Map<Position, String> featureMap = new TreeMap<>();

  /**
   * Feature extractor constructor.
   * 
   * @param nerType target NER type
   */
  public IsFirstCapitalizedTokenBeforeNerTypeFE(String nerType) {
    super("FCTBN");
    this.nerType = nerType;
  }

  @Override
  public void onStart(Document document, Class<FOCUS_T> focusClass) {
    super.onStart(document, focusClass);
    
    // Groups focus annotations by line, so a token is only ever paired with a mention on its own
    // line.
    Map<Annotation, Collection<Annotation>> lineIndex = document.indexCovered(LineAnnotation.class, focusClass);

    for (Map.Entry<Annotation, Collection<Annotation>> e: lineIndex.entrySet()) {
      Collection<NamedEntityMention> nerMentions = document.selectCovered(NamedEntityMention.class, e.getKey())
          .stream().filter(m -> nerType.equalsIgnoreCase(m.getMentionType())).collect(Collectors.toList());
      
      // A line without mentions cannot produce the feature.
      if (nerMentions.isEmpty()) {
    	  continue;
      }
      // Together with mention, this tracks whether a token has already been marked for the current
      // following mention. At most one token is marked per mention: the first, in line order, that
      // passes the check.
      boolean isFirstCapitalized = true;
      NamedEntityMention mention = null;
      for (Annotation fa : e.getValue()) {
        // Tokens that are exactly a mention are not candidates. They are still seen by the
        // capitalization check.
        if (hasExactSpanMention(fa, nerMentions)) {
          continue;
        }
        // The first mention, in selectCovered order, that starts at or after this token ends.
        NamedEntityMention nextMention = nerMentions.stream().filter(m -> m.getBegin() >= fa.getEnd()).findFirst().orElse(null);
        // Once a token has been marked, later tokens aiming at the same mention are skipped. A
        // different next mention starts a fresh search.
        if (!isFirstCapitalized && (nextMention == null || nextMention.equals(mention))) {
        	continue;
        }
        isFirstCapitalized = true;
        mention = nextMention;
        if (nextMention == null) {
        	// No mention follows, so nothing later on this line can be marked.
        	break;
        }
          
        boolean hasCapitalizedToken = false;
        // Tokens from this one up to the mention's begin whose first non-blank character type is
        // neither 'X' nor 'N'. The current token is included.
        List<Annotation> tokensBefore = e.getValue().stream().filter(token -> {
	        if (token.getBegin() >= fa.getBegin() && token.getEnd() <= nextMention.getBegin()) {
	          char c = Utilities.getCharType(token.getCoveredText().trim().charAt(0));
	          return !(c == 'X') && !(c == 'N');
	        }
	        return false;
	      }).collect(Collectors.toList());
        hasCapitalizedToken = !tokensBefore.isEmpty();
        
        // Marking a token also closes the search for this mention.
        if (!hasCapitalizedToken) {
          isFirstCapitalized = false;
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
