package com.dorsadex.nlp.uima.api.component;

import org.apache.uima.analysis_component.AnalysisComponent;
import org.apache.uima.resource.ResourceAccessException;

/**
 * Common interface for components that know about their parents components.
 */
public interface IParentComponentAware {

    /**
     * Initialize reference to parent component
     *
     * @param parentComponent reference to parent component
     * @throws ResourceAccessException in case chaining not allowed
     */
    void setParentComponent(AnalysisComponent parentComponent) throws ResourceAccessException;

}
