/*
 * Marks focus elements tied to the single named entity of the configured type inside a search
 * element. onStart scans every search element with its covered entities and skips those with zero
 * or several matches. For each focus element covered by or covering a remaining element, it checks
 * that exactly one matching entity covers or is covered by the focus element and that it is the
 * same entity. Qualifying focus elements go into a per-document map that extract reads and
 * onComplete clears.
 */
package com.dorsadex.nlp.uima.fe.ner;

import com.dorsadex.nlp.uima.util.ElementExtractorUtil;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Feature extractor for checking, if there is only one Ner covering or covered by focus element in the element.
 * <p/>
 * Feature format:
 * - <b>IsOnlyNerInF_&lt;NER_TYPE&gt;_&lt;S_CLASS_NAME&gt;:</b>
 * <ul>
 * <li>1 - only Ner with {@code NER_TYPE} type is covering or covered by focus element in the {@code S_CLASS_NAME} element</li>
 * </ul>
 */
@DependsOn(NamedEntity.class)
@FeatureName(IsTheOnlyNerInFocusElementFE.FEATURE_NAME)
public class IsTheOnlyNerInFocusElementFE<S extends Element, F extends Element> implements FeatureExtractor<F> {

  public static final String FEATURE_NAME = "IsOnlyNerInF";
  private static final String UNDERSCORE = "_";

  private String nerType;
  private Class<S> searchClass;
  private Map<F, List<Feature>> features = new HashMap<>();

  public IsTheOnlyNerInFocusElementFE(String nerType, Class<S> searchClass) {
    this.nerType = nerType;
    this.searchClass = searchClass;
  }

  /**
   * Registers covered lookups from search elements to entities and two-way lookups between focus
   * elements and entities, matching the two kinds of query onStart makes.
   */
  @OnInit
  public void init(CacheBuilder builder, Class<F> focusClass) {
    builder.covered(searchClass, NamedEntity.class);
    builder.bidirectional(focusClass, NamedEntity.class);
  }

  @OnDocumentStart
  public void onStart(Document document, Class<F> focusClass) {
    // One feature instance with value 1 is shared by every stored entry.
    Feature feature = new Feature(buildFeatureName(), 1D);
    document.findAllCovered(searchClass, NamedEntity.class).forEach((element, coveringNers) -> {
      // Two matches are enough to tell exactly one from more than one, so limit(2) stops
      // collecting after the second.
      List<NamedEntity> nersInSearchClassElement = coveringNers
          .stream()
          .filter(ner -> nerType.equalsIgnoreCase(ner.getType()))
          .limit(2)
          .collect(Collectors.toList());
      if (nersInSearchClassElement.size() != 1) {
        return;
      }

      List<F> focusElements = ElementExtractorUtil.findFocusElementsCoveredOrCoveringByElement(document, focusClass, element);
      focusElements.forEach(focusElement -> {

        List<NamedEntity> nersInFocusElement = ElementExtractorUtil
            .findFocusElementsCoveringOrCoveredByElement(document, NamedEntity.class, focusElement)
            .stream()
            .filter(ner -> nerType.equalsIgnoreCase(ner.getType()))
            .limit(2)
            .collect(Collectors.toList());

        // containsAll on a one-element list checks that the focus element's entity is the one the
        // search element holds; a different entity of the same type fails.
        if (nersInFocusElement.size() == 1 && nersInFocusElement.containsAll(nersInSearchClassElement)) {
          // When a focus element qualifies through several search elements, the later put replaces
          // the entry with an identical singleton list.
          features.put(focusElement, Collections.singletonList(feature));
        }
      });
    });
  }

  @Override
  public Collection<Feature> extract(Document document, F element) {
    return features.getOrDefault(element, Collections.emptyList());
  }

  @OnDocumentComplete
  public void onComplete() {
    features.clear();
  }

  private String buildFeatureName() {
    // Joined with no separator, so the underscores come from the array; for example, type "person"
    // and class Line give IsOnlyNerInF_person_Line.
    return StringUtils.join(new String[]{FEATURE_NAME, UNDERSCORE, nerType, UNDERSCORE, searchClass.getSimpleName()});
  }
}
