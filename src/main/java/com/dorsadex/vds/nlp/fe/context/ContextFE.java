/*
 * Wraps an extractor of context annotations and runs it once for each configured Context around
 * every search annotation, gathering all resulting features in one list. Per document, onStart
 * starts the inner extractor with the context type and builds, for each distinct bound class named
 * by a context, a map from search annotation to the annotations of that class that cover it.
 * During extract each context gets the first such covering annotation as its bound annotation.
 * onComplete clears those maps, so onStart must run again before the next document is extracted.
 */
package com.dorsadex.vds.nlp.fe.context;

import com.google.common.collect.Iterables;
import com.dorsadex.automl.register.ComponentRegisterUtils;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.FeatureExtractorInitializationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Feature extractor which collects and re-calculates features from different contexts.
 *
 * @param <F> search type
 * @param <C> Context type
 */
public class ContextFE<F extends Annotation, C extends Annotation> extends BaseFeatureExtractor<F> {

    private final Class<C> annotationClass;
    private final BaseFeatureExtractor<C> extractor;
    private final Context[] contexts;

    /**
     * Keyed by bound class, so contexts that share a bound class share one covering index; valid
     * only between onStart and onComplete of the same document.
     */
    private final Map<Class<? extends Annotation>, Map<F, Collection<Annotation>>> indexes;

    public ContextFE(Class<C> annotationClass, BaseFeatureExtractor<C> extractor, Context... contexts) {
        this(UUID.randomUUID().toString(), annotationClass, extractor, contexts);
    }

    public ContextFE(String id, Class<C> annotationClass, BaseFeatureExtractor<C> extractor, Context... contexts) {
        // The name joins a hash of the wrapped extractor with its name, so two wrappers around
        // equal extractors get the same name; a null extractor gives an empty name.
        super(extractor == null ? "" : Feature.createName(
                String.valueOf(ComponentRegisterUtils.generateHash(extractor))
                , extractor.getName()));

        this.indexes = new HashMap<>();
        this.annotationClass = annotationClass;
        this.extractor = extractor;
        this.contexts = contexts;
        this.id = id;
    }

    /**
     * Initialize internal extractors.
     *
     * @param params initialization parameters
     */
    @Override
    public void init(Map<String, String> params) throws FeatureExtractorInitializationException {
        extractor.init(params);
    }

    @Override
    public void onStart(Document document, Class<F> annotationClass) {
        super.onStart(document, annotationClass);
        // The inner extractor is started with the context annotation type held in the field, not
        // the search type passed to this method.
        extractor.onStart(document, this.annotationClass);
        for (Context c : contexts) {
            Class<? extends Annotation> boundClass = c.getBoundClass();
            // A bound class already indexed is skipped, so the document is scanned once per
            // distinct class rather than once per context.
            if (boundClass != null && !indexes.containsKey(boundClass)) {
                indexes.put(boundClass, document.indexCovering(annotationClass, boundClass));
            }
        }
    }


    @Override
    public void onComplete() {
        super.onComplete();
        extractor.onComplete();
        // Dropping the indexes frees the document's annotations and forces a rebuild on the next
        // onStart.
        indexes.clear();
    }

    /**
     * Extracts feature for all {@link Context}s.
     *
     * @param document  source document
     * @param annotation search annotation (phrase)
     * @return extracted feature list.
     * @throws FeatureExtractorException
     */
    @Override
    public List<Feature> extract(Document document, F annotation) throws FeatureExtractorException {
        List<Feature> features = new ArrayList<>();
        for (Context c : contexts) {
            // Features are appended in the order of the contexts array, so the same configuration
            // always produces the same feature ordering.
            features.addAll(c.extract(document, annotation, annotationClass, extractor, selectBoundAnnotation(annotation, c)));
        }
        return features;
    }

    @Override
    public void destroy() {
        super.destroy();
        extractor.destroy();
    }

    public BaseFeatureExtractor<C> getExtractor() {
        return extractor;
    }

    /**
     * Returns the first covering annotation in the index's iteration order, or null when the
     * context has no bound class or nothing covers the annotation.
     */
    private Annotation selectBoundAnnotation(F annotation, Context context) {
        Annotation boundAnn = null;
        if (context.getBoundClass() != null) {
            Collection<Annotation> annotations = indexes.get(context.getBoundClass()).get(annotation);
            boundAnn = Iterables.getFirst(annotations, null);
        }
        return boundAnn;
    }
}
