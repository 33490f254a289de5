/*
 * Runs a set of sub-extractors on inner annotations found inside outer annotations covered by the
 * focus. For a focus F it selects each outer annotation covered by F, then each inner annotation
 * covered by that outer, and runs every sub-extractor on the inner one. Document start and
 * completion are forwarded, so the sub-extractors keep their per-document state for the inner
 * class.
 */
package com.dorsadex.nlp.uima.fe;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.ContextFE;

import java.util.ArrayList;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Decorator adding features to annotations within covering annotations of a certain type.
 *
 * @param <F> The focus annotation type of the per document run.
 */
public class BoundsDecorator<F extends Annotation, O extends Annotation, I extends Annotation> extends BaseFeatureExtractor<F> {

    private final Class<O> outerClass;
    private final Class<I> innerClass;
    private final ContextFE<I, I>[] subExtractors;


    @SafeVarargs
    public BoundsDecorator(Class<O> outerClass, Class<I> innerClass, ContextFE<I, I>... subExtractors) {
        super("BND");
        this.outerClass = outerClass;
        this.innerClass = innerClass;
        this.subExtractors = subExtractors;
    }


    @Override
    public void onStart(Document document, Class<F> aClass) {
        super.onStart(document, aClass);
        for (ContextFE<I, I> extractor : subExtractors) {
            ((BaseFeatureExtractor) extractor).onStart(document, innerClass);
        }
    }

    @Override
    public void onComplete() {
        super.onComplete();
        for (ContextFE<I, I> extractor : subExtractors) {
            ((BaseFeatureExtractor) extractor).onComplete();
        }
    }

    @Override
    public String getName() {
        // The reported name is the runtime simple class name, such as "BoundsDecorator", not the
        // "BND" given to the superclass.
        return this.getClass().getSimpleName();
    }

    @Override
    public List<Feature> extract(Document document, F annotation) throws FeatureExtractorException {

        final List<Feature> features = new ArrayList<>();
        // Features are concatenated in outer, inner, sub-extractor order with no deduplication. An
        // inner annotation covered by two outers therefore contributes its features twice, and no
        // outer gives an empty list.
        for (O outer : document.selectCovered(outerClass, annotation)) {
            for (I inner : document.selectCovered(innerClass, outer)) {
                for (ContextFE<I, I> extractor : this.subExtractors) {
                    features.addAll(extractor.extract(document, inner));
                }
            }
        }
        return features;

    }


}
