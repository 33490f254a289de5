/*
 * A Following context that is built with its own feature extractor and uses it in place of the
 * extractor the caller passes to extract. The window bounds, focus, scope and scoping annotation
 * still drive selection through Following.
 */
package com.dorsadex.vds.nlp.fe.context;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class ExtraFollowing<SEARCH_T extends Annotation> extends Following {

    private final BaseFeatureExtractor<SEARCH_T> extractor;


    public ExtraFollowing(BaseFeatureExtractor<SEARCH_T> extractor, int maxWindowSize) {
        super(maxWindowSize);
        this.extractor = extractor;
    }

    public ExtraFollowing(BaseFeatureExtractor<SEARCH_T> extractor, int minWindowSize, int maxWindowSize) {
        super(minWindowSize, maxWindowSize);
        this.extractor = extractor;
    }

    @Override
    public <SEARCH_T extends Annotation> List<Feature> extract(Document document, Annotation focusAnnotation, Class<SEARCH_T> scope, BaseFeatureExtractor<SEARCH_T> extractor, Annotation scopingAnnotation) throws FeatureExtractorException {

        // The raw cast is needed because the stored extractor is typed by the class's SEARCH_T,
        // which is distinct from this method's own SEARCH_T.
        return super.extract(document, focusAnnotation, scope, (BaseFeatureExtractor) this.extractor, scopingAnnotation);
    }
}
