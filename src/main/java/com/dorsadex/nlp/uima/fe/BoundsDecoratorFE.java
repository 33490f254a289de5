/*
 * Wraps several extractors that work on a finer element type and exposes them as one extractor for
 * a coarser focus type. For each focus element it walks the outer elements covered by it, then the
 * inner elements covered by each outer one, and gathers every sub-extractor's features into one
 * list. The lifecycle methods pass init, document start, document complete and destroy to every
 * sub-extractor through the shared LifecycleEventExecutor. Sub-extractors that build per-document
 * maps are therefore filled before extract runs and cleared afterwards.
 */
package com.dorsadex.nlp.uima.fe;

import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDestroy;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * SDK form of {@link BoundsDecorator}: runs the sub-extractors on every inner element of every outer element
 * covered by the focus element (e.g. on the tokens of each sentence), so that their contexts stay inside the outer
 * element. Lifecycle events reach the sub-extractors with the inner class as their focus class.
 *
 * @param <F> The focus element type of the per document run.
 */
@FeatureName(BoundsDecoratorFE.FEATURE_NAME)
public class BoundsDecoratorFE<F extends Element, O extends Element, I extends Element> implements FeatureExtractor<F> {

    public static final String FEATURE_NAME = "BND";

    private final Class<O> outerClass;
    private final Class<I> innerClass;
    /**
     * Order is kept: features come out grouped per inner element and, within each, in the order
     * the sub-extractors were given.
     */
    private final FeatureExtractor<I>[] subExtractors;

    @SafeVarargs
    public BoundsDecoratorFE(Class<O> outerClass, Class<I> innerClass, FeatureExtractor<I>... subExtractors) {
        this.outerClass = outerClass;
        this.innerClass = innerClass;
        this.subExtractors = subExtractors;
    }

    @OnInit
    public void init(CacheBuilder cacheBuilder) {
        for (FeatureExtractor<I> extractor : subExtractors) {
            // Each sub-extractor gets a fresh empty map and the inner class as its focus class, so
            // its cache requests cover inner elements rather than F.
            LifecycleEventExecutor.getInstance().executeInit(extractor, new HashMap<>(), cacheBuilder, innerClass);
        }
    }

    @OnDocumentStart
    public void documentStart(Document document) {
        for (FeatureExtractor<I> extractor : subExtractors) {
            LifecycleEventExecutor.getInstance().executeOnDocumentStart(extractor, document, innerClass);
        }
    }

    @Override
    public Collection<Feature> extract(Document document, F element) {
        final List<Feature> features = new ArrayList<>();
        // E.g. a focus paragraph with two sentences of 3 and 4 tokens gives 7 calls per
        // sub-extractor.
        for (O outer : document.findCovered(outerClass, element)) {
            for (I inner : document.findCovered(innerClass, outer)) {
                for (FeatureExtractor<I> extractor : subExtractors) {
                    // Features are appended as returned; the same feature from different inner
                    // elements is kept twice, not merged.
                    features.addAll(extractor.extract(document, inner));
                }
            }
        }
        return features;
    }

    @OnDocumentComplete
    public void documentComplete(Document document) {
        for (FeatureExtractor<I> extractor : subExtractors) {
            // Lets sub-extractors drop per-document state, such as maps filled at document start.
            LifecycleEventExecutor.getInstance().executeOnDocumentComplete(extractor, document, innerClass);
        }
    }

    @OnDestroy
    public void destroy() {
        for (FeatureExtractor<I> extractor : subExtractors) {
            // Destroy takes no focus class, unlike the other events.
            LifecycleEventExecutor.getInstance().executeDestroy(extractor);
        }
    }
}
