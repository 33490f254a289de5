package com.dorsadex.vds.nlp.fe.context;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.ArrayList;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Base class for contexts walking positions from {@code end - 1} down to {@code begin}.
 */
public abstract class RightToLeftContext extends PositionContext {

  public RightToLeftContext(String name, int begin, int end) {
    super(name, begin, end);
  }
  
  public RightToLeftContext(String name, int begin, int end, Class<? extends Annotation> annotationType) {
    super(name, begin, end, annotationType);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <SEARCH_T extends Annotation> List<Feature> extract(
      Document doc,
      Annotation annotation,
      Class<SEARCH_T> searchType,
      BaseFeatureExtractor<SEARCH_T> extractor,
      Annotation scope) throws FeatureExtractorException {

    // extractor name is common for all items -- they have same annotation type
    String extractorName = extractor.getName();
    
    // Up to end items are requested; when fewer come back, offset counts the missing positions,
    // which are the highest ones.
    List<SEARCH_T> preceding = select(doc, annotation, searchType, end);
    int offset = end - preceding.size();

    // count missing positions plus items outside the scope
    List<SEARCH_T> feIn = preceding.subList(0, Math.max(0, preceding.size() - begin));
    int maxDistToEnd = offset;
    for (SEARCH_T item : feIn) {
      boolean covered = contains(scope, item);
      if (!covered) {
        maxDistToEnd++;
      }
    }

    // positions without an item in scope get a distance marker instead of features
    List<Feature> features = new ArrayList<>();

    for (int j = end - 1; j >= begin; j--) {
      // Example: end=3, begin=0, one item in scope: offset=2, so j=2 and j=1 get markers 2 and 1,
      // and j=0 gets the item.
      int index = (end - 1 - j) - offset;
      SEARCH_T item = index >= 0 ? feIn.get(index) : null;
      if (item != null && contains(scope, item)) {
        List<Feature> feExt = new ArrayList<>(extractor.extract(doc, item));
        for (Feature feature : feExt) {
          features.add(new ContextFeature(getName(), j, feature));
        }
      } else {
        features.add(new ContextFeature(getName(), j, maxDistToEnd, extractorName));
        maxDistToEnd--;
      }
    }

    return features;
  }
}
