/*
 * For a search annotation, finds the covering annotations of the focus type (a cell type) through
 * the shared covering-annotation cache. It counts the search-type annotations inside the first of
 * them and emits that number as a single string feature, which is 0 when nothing covers the search
 * annotation.
 */
package com.dorsadex.nlp.uima.fe.cell.columnFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.CoveringAnnotationCache;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class CountAnnotationsWithinCoveringFE<FOCUS_T extends CellAnnotation, SEARCH_T extends Annotation> extends BaseFeatureExtractor<SEARCH_T> {

    /**
     * Static, so one cache instance serves every extractor of this class.
     */
    private static final CoveringAnnotationCache cache = SingleCoveringAnnotationCache.getCache();
    private Class<FOCUS_T> focusClass;
    private Class<SEARCH_T> searchClass;

    public CountAnnotationsWithinCoveringFE(Class<FOCUS_T> focusClass, Class<SEARCH_T> searchClass) {
        super("CountAnnotationsWithinCovering");
        this.focusClass = focusClass;
        this.searchClass = searchClass;
    }

    @Override
    public Collection<Feature> extract(Document document, SEARCH_T searchAnnotation) throws FeatureExtractorException {

        Collection<FOCUS_T> coveringAnnotations = cache.getCoveringAnnotations(document, focusClass, searchAnnotation);

        int count = 0;

        // Only the first covering annotation the cache returns is counted. Any others are ignored.
        if (coveringAnnotations.iterator().hasNext()) {
            FOCUS_T cell = coveringAnnotations.iterator().next();
            count = JCasUtil.selectCovered(searchClass, cell).size();
        }

        // The count is sent as a string, so it acts as a category value rather than a number.
        return Collections.singletonList(new Feature(getName(), String.valueOf(count)));
    }

}
