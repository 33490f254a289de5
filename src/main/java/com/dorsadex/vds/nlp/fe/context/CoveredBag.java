/*
 * Gathers features from every annotation of the search type lying inside the focus annotation. It
 * applies the extractor to each one in the order selectCovered returns them and concatenates the
 * results.
 */
package com.dorsadex.vds.nlp.fe.context;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class CoveredBag extends BaseContext {

    public CoveredBag() {
        super(ShortContextName.COVERED_BAG);
    }

    @Override
    public <SEARCH_T extends Annotation> List<Feature> extract(Document document, Annotation focusAnnotation, Class<SEARCH_T> scope, BaseFeatureExtractor<SEARCH_T> extractor, Annotation scopingAnnotation) throws FeatureExtractorException {
        List<Feature> allFeatures = new ArrayList<>();
        List<SEARCH_T> actual = document.selectCovered(scope, focusAnnotation);

        for (SEARCH_T s : actual) {
            // Features are added as the extractor produced them, with no position index or context
            // wrapper; if nothing is covered, the result is an empty list.
            allFeatures.addAll(extractor.extract(document, s));
        }

        return allFeatures;
    }
}
