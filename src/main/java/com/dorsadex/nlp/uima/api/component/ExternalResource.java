/*
 * Holds what a shared resource needs: its key, implementing class, URL and extra parameters. bind
 * attaches a dependency on that resource to a given description through uimaFIT. Nothing is
 * created at construction time, and the same instance can be bound to several descriptions.
 */
package com.dorsadex.nlp.uima.api.component;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.factory.ExternalResourceFactory;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.SharedResourceObject;
import org.apache.uima.util.InvalidXMLException;

/**
 * Wrapper class for external resources. It handles creating of resource and binding it to a description.
 */
public class ExternalResource {
    private final String key;
    private final Class<? extends SharedResourceObject> resourceClass;
    private final String url;
    /**
     * The varargs array is stored as given and passed unchanged to the factory on each bind.
     */
    private final Object[] parameters;

    public ExternalResource(String key, Class<? extends SharedResourceObject> resourceClass, String url, Object... parameters) {
        this.key = key;
        this.resourceClass = resourceClass;
        this.url = url;
        this.parameters = parameters;
    }

    public void bind(AnalysisEngineDescription description) throws ResourceInitializationException {
        try {
            ExternalResourceFactory.createDependencyAndBind(description, key, resourceClass, url, parameters);
        } catch (InvalidXMLException e) {
            throw new ResourceInitializationException(e);
        }
    }
}
