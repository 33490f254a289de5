/*
 * Wraps an inner extractor that works on context-class elements. For each input element, every
 * Context returns context elements, each tagged with one or more prefixes. The inner extractor's
 * features for each such element are returned again, once per prefix, with that prefix put in
 * front of the name. Lifecycle events are passed on to the inner extractor using the context
 * class. Instances are made through Builder or through subclasses, which set the protected fields
 * directly.
 */
package com.dorsadex.nlp.uima.fe.context;

import com.google.common.collect.ListMultimap;
import com.dorsadex.nlp.uima.fe.context.operation.Operation;
import com.dorsadex.vds.nlp.uima.model.cache.DefaultCacheBuilder;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDestroy;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContextFeatureExtractor<F extends Element, S extends Element> implements FeatureExtractor<F> {

    /**
     * These fields are protected so that subclass constructors can assign them, since the
     * builder-taking constructor here is private.
     */
    protected Class<S> contextClass;
    protected FeatureExtractor<S> extractor;
    protected List<Context<F, S>> contexts;

    protected ContextFeatureExtractor() {
    }

    private ContextFeatureExtractor(Builder<F, S> builder) {
        this();
        contextClass = builder.contextClass;
        extractor = builder.extractor;
        contexts = builder.contexts;
    }

    @OnInit
    public void init(CacheBuilder cacheBuilder, Class<F> inputClass) {
        LifecycleEventExecutor eventExecutor = LifecycleEventExecutor.getInstance();
        Map<String, Object> properties = new HashMap<>();
        // The inner extractor is initialised against the context class with an empty property map,
        // not against the input class.
        eventExecutor.executeInit(extractor, properties, cacheBuilder, contextClass);

        // Operations are initialised in order, each taking the previous operation's output type as
        // input; the first of each context starts from the input class.
        for (Context<F, S> context : contexts) {
            Class<? extends Element> prevType = inputClass;
            for (Operation operation : context.getOperations()) {
                Set indexes = eventExecutor.findIndexes(operation);
                ((DefaultCacheBuilder) cacheBuilder).addIndexData(indexes, inputClass);
                eventExecutor.executeInit(operation, cacheBuilder, prevType);
                prevType = operation.getOutputType();
            }
        }
    }

    @OnDocumentStart
    public void documentStart(Document document) {
        // Only the inner extractor receives document start and complete events. Operations get
        // nothing here.
        LifecycleEventExecutor.getInstance().executeOnDocumentStart(extractor, document, contextClass);
    }

    public FeatureExtractor<S> getExtractor() {
        return extractor;
    }

    @Override
    public Collection<Feature> extract(Document document, F inputElement) {
        final List<Feature> features = new ArrayList<>();
        for (Context<F, S> context : contexts) {
            // A context element can map to several prefixes. asMap groups them so the inner
            // extractor runs once per element.
            ListMultimap<S, String> contextElements = context.execute(document, inputElement);
            contextElements.asMap().entrySet().forEach(entry -> {
                S contextElement = entry.getKey();
                Collection<String> contextPrefixes = entry.getValue();

                List<Feature> prefixedFeatures = prefixFeatures(document, contextElement, contextPrefixes);
                features.addAll(prefixedFeatures);
            });
        }
        return features;
    }

    @OnDocumentComplete
    public void documentComplete(Document document) {
        LifecycleEventExecutor.getInstance().executeOnDocumentComplete(extractor, document, contextClass);
    }

    @OnDestroy
    public void destroy() {
        LifecycleEventExecutor.getInstance().executeDestroy(extractor);
    }

    /**
     * Produces every combination of feature and prefix, keeping each feature's value. For example,
     * features {POS} with prefixes [L1, R1] give L1_POS and R1_POS. An empty prefix collection
     * gives no features.
     */
    private List<Feature> prefixFeatures(Document document, S contextElement, Collection<String> contextPrefixes) {
        final List<Feature> prefixedFeatures = new ArrayList<>();
        Collection<Feature> features = extractor.extract(document, contextElement);

        for (Feature feature : features) {
            for (String contextPrefix : contextPrefixes) {
                Feature prefixedFeature = new Feature(String.join("_", contextPrefix, feature.getName()), feature.getValue());
                prefixedFeatures.add(prefixedFeature);
            }
        }
        return prefixedFeatures;
    }

    /**
     * Collects the constructor arguments. Contexts are kept in the order they were added, and that
     * order is the order extract runs them in.
     */
    public static class Builder<F1 extends Element, S1 extends Element> {

        protected Class<S1> contextClass;
        protected FeatureExtractor<S1> extractor;
        protected List<Context<F1, S1>> contexts;

        public Builder() {
            contexts = new ArrayList<>();
        }

        public Builder<F1, S1> contextClass(Class<S1> val) {
            contextClass = val;
            return this;
        }

        public Builder featureExtractor(FeatureExtractor<S1> val) {
            extractor = val;
            return this;
        }

        public Builder addContext(Context<F1, S1> val) {
            contexts.add(val);
            return this;
        }

        public ContextFeatureExtractor<F1, S1> build() {
            // The contexts list is handed over, not copied, so adding contexts to this builder
            // after build also changes the built extractor.
            return new ContextFeatureExtractor<>(this);
        }
    }

}
