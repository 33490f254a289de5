/*
 * Abstract UIMA annotator base that builds its list of metadata handlers from a JSON configuration
 * parameter during initialize, for subclasses to use in process.
 */
package com.dorsadex.nlp.uima.workflow.task.meta;

import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.task.meta.handler.AnnotationMetaDataHandler;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.IOException;
import java.util.List;

import org.apache.uima.UimaContext;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.resource.ResourceInitializationException;

public abstract class BaseMetaDataAnnotator extends JCasAnnotator_ImplBase {

    @ConfigurationParameter(name = "metaDataHandlers", description = "meta data handlers")
    private String metaDataHandlersJson;

    protected List<AnnotationMetaDataHandler<?>> handlers;

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);
        try {
            // Unchecked cast: the element types are not verified here. An IOException is rethrown
            // as SdkException, which initialize does not declare.
            this.handlers = (List<AnnotationMetaDataHandler<?>>) JsonSerializationUtil.readObjectFromString(metaDataHandlersJson);
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }
}
