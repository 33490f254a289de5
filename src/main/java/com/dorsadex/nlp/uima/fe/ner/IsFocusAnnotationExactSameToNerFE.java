package com.dorsadex.nlp.uima.fe.ner;

import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;
import com.dorsadex.vds.nlp.Position;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.ne.type.NamedEntityMention;

/**
 * A feature extractor-based class to check is search annotation mentions with some the same span as named entity mentions.
 * <p>
 * The FE implemented using {@link BaseFeatureExtractor#onStart(Document, Class)} and {@link BaseFeatureExtractor#onComplete()} methods.
 * On start of the document processing it indexes the named entity mentions covered by the search annotations.
 * And based on this it finds annotations matching the FE conditions.
 * <p>
 * The class is not thread safe and can be used by one thread at a time.
 * 
 * @param <SEARCH_T> type of the annotations used to group the target NER 
 * @param <FOCUS_T> type of the annotations to check (should be easily find within {@link #searchClass} annotations
 */
@Deprecated
public class IsFocusAnnotationExactSameToNerFE<SEARCH_T extends Annotation, FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
  private Class<SEARCH_T> searchClass;
  private boolean isFistNerInDoc;
  /**
   * Per position it holds sorted, distinct type strings, so repeated mentions of one type yield
   * one feature.
   */
  private Multimap<Position, String> featureMap = TreeMultimap.create();
  
  /**
   * Constructor method defining the class of {@code <SEARCH_T>} to group target NERs.
   * 
   * @param searchClass concrete class of {@code <SEARCH_T>}
   * @param isFistNerInDoc whether the first mention of each NER type in the document is marked separately
   */
  public IsFocusAnnotationExactSameToNerFE(Class<SEARCH_T> searchClass, boolean isFistNerInDoc) {
    super("FSTN");
    this.searchClass = searchClass;
    this.isFistNerInDoc = isFistNerInDoc;
  }

  @Override
  public void onStart(Document document, Class<FOCUS_T> focusClass) {
    super.onStart(document, focusClass);
    
    // Stays empty when first-in-document marking is off, so the contains check below never
    // matches.
    Set<NamedEntityMention> firstOccNers = new HashSet<>();
    if (isFistNerInDoc) {
      firstOccNers = getFirstNers(document);
    }
    
    // Mentions covered by each search annotation.
    Map<Annotation, Collection<NamedEntityMention>> nerIndex = document.indexCovered(searchClass, NamedEntityMention.class);

    for (Map.Entry<Annotation, Collection<NamedEntityMention>> entry: nerIndex.entrySet()) {
      Annotation searchA = entry.getKey();
      Collection<NamedEntityMention> searchNers = entry.getValue();
      List<FOCUS_T> focusAnnotations = document.selectCovered(focusClass, searchA);
      // Trimmed covered text is compared rather than offsets. A search annotation that differs
      // from the mention only by surrounding whitespace still matches.
      String scString = searchA.getCoveredText().trim();
      for (NamedEntityMention nerMention : searchNers) {
        if (Objects.equals(scString, nerMention.getCoveredText().trim())) {
          // The earliest mention of its type in the document is recorded with a "1stInDoc_" prefix
          // instead of the plain type.
          if (isFistNerInDoc && firstOccNers.contains(nerMention)) {
            // Every focus annotation inside the search annotation gets the type, not only the ones
            // that overlap the mention.
            focusAnnotations.forEach(fa -> this.featureMap.put(Position.of(fa), "1stInDoc_" + nerMention.getMentionType()));
          } else {
            focusAnnotations.forEach(fa -> this.featureMap.put(Position.of(fa), nerMention.getMentionType()));
          }
        }
      }
    }
  }
  
  @Override
  public Collection<Feature> extract(Document document, FOCUS_T token) throws FeatureExtractorException {
    // Multimap.get returns an empty collection for an absent key, so an unmarked token yields no
    // features.
    Collection<String> types = this.featureMap.get(Position.of(token));
    if (types != null) {
      // For example, "1stInDoc_ORG" on LineAnnotation gives "FSTN_1stInDoc_ORG_LineAnnotation".
      return types.stream().map(type -> new Feature(getName() + "_" + type + "_" + searchClass.getSimpleName(), "1")).collect(Collectors.toList());
    }
    return Collections.emptyList();
  }
  
  @Override
  public void onComplete() {
    super.onComplete();
    this.featureMap.clear();
  }
  
  /**
   * The earliest mention of each type across the whole document. The sort is stable, so on a tie
   * in begin the one selected first is kept.
   */
  protected Set<NamedEntityMention> getFirstNers(Document doc) {

    Collection<NamedEntityMention> nerMentions = doc.select(NamedEntityMention.class);
    return nerMentions.stream()
                      .collect(Collectors.groupingBy(NamedEntityMention::getMentionType))
                      .values()
                      .stream()
                      .flatMap(list -> list.stream().sorted(Comparator.comparingInt(NamedEntityMention::getBegin)).limit(1))
                      .collect(Collectors.toSet());
  }
}
