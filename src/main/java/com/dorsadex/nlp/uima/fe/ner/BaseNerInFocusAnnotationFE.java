package com.dorsadex.nlp.uima.fe.ner;

import com.google.common.collect.Sets;
import com.dorsadex.vds.nlp.Position;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.ne.type.NamedEntityMention;

/**
 * A feature extractor-based class to inject in the feature space one feature per NER mention searched into focus annotation space.
 * <p>
 * The FE implemented using {@link BaseFeatureExtractor#onStart(Document, Class)} and {@link BaseFeatureExtractor#onComplete()} methods.
 * On start of the document processing it groups the annotations to a type using the method {@link #getSearchAnnotationNers(Document, Annotation)}. 
 * And based on this it finds annotations matching the FE conditions.
 * <p>
 * The class is not thread safe and can be used by one thread at a time.
 * 
 * @param <SEARCH_T> type of the annotations used to group the target NER 
 * @param <FOCUS_T> type of the annotations to check (should be easily find within {@link #searchClass} annotations
 */
@Deprecated
public abstract class BaseNerInFocusAnnotationFE<SEARCH_T extends Annotation, FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
  private Class<SEARCH_T> searchClass;
  /**
   * Per-document map from focus position to mention types. It is filled in onStart and cleared in
   * onComplete.
   */
  private Map<Position, Set<String>> featureMap = new TreeMap<>();
  
  /**
   * Constructor method defining a prefix string of the feature name
   * and the class of {@code <SEARCH_T>} to group target NERs.
   * 
   * @param name prefix of the feature
   * @param searchClass concrete class of {@code <SEARCH_T>}
   */
  public BaseNerInFocusAnnotationFE(String name, Class<SEARCH_T> searchClass) {
    super(name);
    this.searchClass = searchClass;
  }

  @Override
  public void onStart(Document document, Class<FOCUS_T> focusClass) {
    super.onStart(document, focusClass);
    
    // The covering and covered indexes together give every mention nested with the focus in either
    // direction. Mentions that only partly overlap the focus are in neither.
    Map<Annotation, Collection<NamedEntityMention>> nerIndexCovering = document.indexCovering(focusClass, NamedEntityMention.class);
    Map<Annotation, Collection<NamedEntityMention>> nerIndexCovered = document.indexCovered(focusClass, NamedEntityMention.class);

    Collection<SEARCH_T> searchAnnotations = document.select(searchClass);
    for (Annotation searchA : searchAnnotations) {
      // The subclass decides which mentions of this search annotation count.
      Set<NamedEntityMention> searchNers = getSearchAnnotationNers(document, (SEARCH_T) searchA);
      
      Collection<FOCUS_T> focusAnnotations = document.selectCovered(focusClass, searchA);
      for (FOCUS_T focusA : focusAnnotations) {
        Set<NamedEntityMention> focusNers = new HashSet<>();
        focusNers.addAll(nerIndexCovering.get(focusA));
        focusNers.addAll(nerIndexCovered.get(focusA));
        
        // A mention counts only if it is both selected for the search annotation and nested with
        // the focus. Collecting types into a set means two mentions of one type give one feature.
        Set<String> nerTypes = Sets.intersection(searchNers, focusNers).stream().map(n -> n.getMentionType()).collect(Collectors.toSet());
        if (!nerTypes.isEmpty()) {
          // For a focus inside several search annotations, put replaces the entry, so the last
          // search annotation processed wins.
          this.featureMap.put(Position.of(focusA), nerTypes);
        }
      }
    }
  }
  
  @Override
  public Collection<Feature> extract(Document document, FOCUS_T token) throws FeatureExtractorException {
    Set<String> ners = this.featureMap.get(Position.of(token));
    if (ners != null) {
      // For example, name "FNF", type "ORG" and search class LineAnnotation give the feature
      // "FNF_ORG_LineAnnotation".
      return ners.stream().map(type -> new Feature(getName() + "_" + type + "_" + searchClass.getSimpleName(), "1")).collect(Collectors.toList());
    }
    return Collections.emptyList();
  }
  
  protected abstract Set<NamedEntityMention> getSearchAnnotationNers(Document doc, SEARCH_T searchAnnotation);
  
  @Override
  public void onComplete() {
    super.onComplete();
    this.featureMap.clear();
  }
}
