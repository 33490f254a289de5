/*
 * Picks, inside each search annotation, the earliest mention of each NER type. The base class
 * intersects these picks with the mentions that cover, or are covered by, each focus annotation,
 * and emits features prefixed FNF.
 */
package com.dorsadex.nlp.uima.fe.ner;

import com.dorsadex.vds.nlp.fe.Document;

import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ne.type.NamedEntityMention;

@Deprecated
public class IsFirstNerInFocusAnnotationFE<SEARCH_T extends Annotation, FOCUS_T extends Annotation> extends BaseNerInFocusAnnotationFE<SEARCH_T, FOCUS_T> {

  public IsFirstNerInFocusAnnotationFE(Class<SEARCH_T> searchClass) {
    super("FNF", searchClass);
  }

  @Override
  protected Set<NamedEntityMention> getSearchAnnotationNers(Document doc, SEARCH_T searchAnnotation) {
    // Mentions are grouped by type and the smallest begin offset wins. For example, PER@5, PER@20
    // and LOC@12 give PER→PER@5 and LOC→LOC@12.
    Map<String, Optional<NamedEntityMention>> topPerLabel = doc.selectCovered(NamedEntityMention.class, searchAnnotation)
               .stream()
               .collect(Collectors.groupingBy(NamedEntityMention::getMentionType, 
                            Collectors.minBy(Comparator.comparingInt(NamedEntityMention::getBegin))));
    
    // groupingBy creates only non-empty groups, so every Optional from minBy is present and get
    // cannot fail.
    return topPerLabel.values().stream().map(o -> o.get()).collect(Collectors.toSet());
  }
}
