/*
 * Finds the first line and first page covering the focus annotation, hands both to the configured
 * value extractor, and returns one numeric feature named from "Coord" and the extractor's name. If
 * no line or no page covers the focus, or the value is NaN, the list is empty.
 */
package com.dorsadex.nlp.uima.fe.ocr;

import com.dorsadex.nlp.uima.types.LineAnnotation;
import com.dorsadex.nlp.uima.types.PageAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.CoveringAnnotationCache;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Extractor for the line coordinates of the processing annotation.
 */
public class OcrCoordinateBasedFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

  /**
   * Cache obtained from a static accessor and shared by all instances of this class.
   */
  private static final CoveringAnnotationCache COVERING_CACHE = SingleCoveringAnnotationCache.getCache();

  public static final String LINE = "line";

  /**
   * FV name
   */
  public static final String FEATURE_NAME = "Coord";

  private final FeatureValueExtractor valueExtractor;

  public OcrCoordinateBasedFE(FeatureValueExtractor valueExtractor) {
		super(FEATURE_NAME);
		this.valueExtractor = valueExtractor;
  }

  @Override
  public Collection<Feature> extract(Document doc, FOCUS_T focus) throws FeatureExtractorException {
		List<Feature> coords = new ArrayList<>();

		Collection<LineAnnotation> lines = COVERING_CACHE.getCoveringAnnotations(doc, LineAnnotation.class, focus);
		Iterator<LineAnnotation> iterator = lines.iterator();

		if (iterator.hasNext()) {
			LineAnnotation line = iterator.next();

      // The page is looked up only after a line is found, and from the focus itself rather than
      // from the line.
      Collection<PageAnnotation> pages = COVERING_CACHE.getCoveringAnnotations(doc, PageAnnotation.class, focus);

      Iterator<PageAnnotation> pageIterator = pages.iterator();
      if (pageIterator.hasNext()) {
        PageAnnotation page = pageIterator.next();
        double value = valueExtractor.extract(line, page);

        // NaN, such as a zero-width page with the line at its left edge, produces no feature;
        // infinite values are still added.
        if (!Double.isNaN(value)) {
          coords.add(new Feature(Feature.createName(getName(), valueExtractor.getName()), value));
        }
      }
		}
		return coords;
  }
}
