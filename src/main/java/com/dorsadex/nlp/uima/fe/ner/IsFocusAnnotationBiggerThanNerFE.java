/*
 * For each annotation of type SEARCH_T, takes the first covering annotation of class focusClass
 * from a shared covering-annotation cache. It then takes the first covered NER mention of nerType
 * and emits one feature when that covering annotation extends strictly past the mention. With
 * isFistNerInDoc set, the feature is emitted only when no mention of the same type lies between
 * offset 0 and the chosen mention's begin, and its name carries a 1stInDoc marker. The class
 * itself keeps no per-document state, so each extract call works alone.
 */
package com.dorsadex.nlp.uima.fe.ner;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.CoveringAnnotationCache;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.ne.type.NamedEntityMention;

public class IsFocusAnnotationBiggerThanNerFE<FOCUS_T extends Annotation, SEARCH_T extends Annotation> extends BaseFeatureExtractor<SEARCH_T> {
  private Class<FOCUS_T> focusClass;
  private String nerType;
  private boolean isFistNerInDoc;
  /**
   * Static, so every instance shares the one cache returned by getCache.
   */
  private static final CoveringAnnotationCache cache = SingleCoveringAnnotationCache.getCache();

  public IsFocusAnnotationBiggerThanNerFE(String nerType, Class<FOCUS_T> focusClass, boolean isFistNerInDoc) {
    super("FBTN");
    this.focusClass = focusClass;
    this.nerType = nerType;
    this.isFistNerInDoc = isFistNerInDoc;
  }

  @Override
  public Collection<Feature> extract(Document document, SEARCH_T token) throws FeatureExtractorException {
    List<Feature> features = new ArrayList<>();
    // Only the first covering annotation is examined. With none, the empty list is returned.
    Optional<FOCUS_T> focusOpt = cache.getCoveringAnnotations(document, focusClass, token).stream().findFirst();
    if (!focusOpt.isPresent()) {
      return features;
    }
    Annotation focusA = focusOpt.get();
    
    // The mention type is matched case-insensitively, and only the first matching covered mention
    // is tested.
    Optional<NamedEntityMention> nerOpt = document.selectCovered(NamedEntityMention.class, focusOpt.get()).stream()
        .filter(ner -> nerType.equalsIgnoreCase(ner.getMentionType()))
        .findFirst();
    if (!nerOpt.isPresent()) {
      return features;
    }
    NamedEntityMention ner = nerOpt.get();
    if (isFistNerInDoc) {
      // Looks for any same-type mention covered by the range from offset 0 to the chosen mention's
      // begin. Finding one means this mention is not the first in the document.
      Optional<NamedEntityMention> prevNerOpt = document.selectCovered(NamedEntityMention.class, 0, ner.getBegin()).stream()
            .filter(n -> nerType.equalsIgnoreCase(n.getMentionType()))
            .findAny();
    
      if (!prevNerOpt.isPresent()) {
        if (isFocusBiggerThanNer((FOCUS_T) focusA, ner)) {
          // For example, nerType PER and focusClass Sentence give the name
          // FBTN_1stInDoc_PER_Sentence.
          features.add(new Feature(getName() + "_1stInDoc_" + nerType + "_" + focusClass.getSimpleName(), "1"));
        }
      }
    } else {
      if (isFocusBiggerThanNer((FOCUS_T) focusA, ner)) {
        features.add(new Feature(getName() + "_" + nerType + "_" + focusClass.getSimpleName(), "1"));
      } 
    }
    return features;
  }
  
  /**
   * True only when focus contains the mention and is longer on at least one side. Focus [0,12]
   * with mention [0,10] gives true, equal spans [0,10] give false, and focus [2,8] with mention
   * [0,10] gives false.
   */
  public boolean isFocusBiggerThanNer(FOCUS_T focus, NamedEntityMention ner) {
    if ((focus.getBegin() < ner.getBegin() && focus.getEnd() >= ner.getEnd())
        || (focus.getEnd() > ner.getEnd() && focus.getBegin() <= ner.getBegin())) {
      return true;
    }
    return false;
  }
}
