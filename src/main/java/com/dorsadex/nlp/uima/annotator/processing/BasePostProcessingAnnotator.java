/*
 * Base UIMA annotator that runs a configurable chain of post-processors over each CAS. During
 * initialization it parses the field descriptions and deserializes the processor list, from a
 * system property if that is set, or else from a configuration parameter. A non-empty list is
 * wrapped in one composite processor and initialized. For each CAS, subclasses convert the CAS to
 * a document, the composite processes it, and subclasses write the result back. When no processors
 * are configured, processing and destroy do nothing.
 */
package com.dorsadex.nlp.uima.annotator.processing;

import com.dorsadex.nlp.uima.api.component.DescriptionBuilder;
import com.dorsadex.nlp.uima.processing.CompositeProcessor;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.vds.nlp.uima.model.UimaDocument;
import com.dorsadex.vds.nlp.uima.model.lifecycle.ComponentContext;
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.codehaus.groovy.control.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BasePostProcessingAnnotator extends JCasAnnotator_ImplBase {
    private static final Logger logger = LoggerFactory.getLogger(BasePostProcessingAnnotator.class);

    public static final String PARAM_PROCESSORS_DATA = "processorsData";
    public static final String PARAM_FIELDS = "fields";
    public static final String PARAM_RESOURCES_DIR = "resourcesDir";

    /**
     * System property whose value, when set, replaces the processorsData parameter.
     */
    public static final String DEVELOPMENT_PROCESSING_DATA = "DEVELOPMENT_PROCESSING_DATA";

    @ConfigurationParameter(
            name = PARAM_PROCESSORS_DATA,
            description = "Serialized processors",
            mandatory = false)
    private String processorsData;

    @ConfigurationParameter(
            name = PARAM_FIELDS,
            description = "Fields data from request",
            mandatory = false)
    private String fieldsInfo;

    @ConfigurationParameter(
            name = PARAM_RESOURCES_DIR,
            description = "Resources Directory",
            mandatory = false)
    protected String  resourcesDir;


    private List<FieldInfo> fields;

    /**
     * Stays null when no processors are configured; process and destroy check it to skip all work.
     */
    private CompositeProcessor compositeProcessor;

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);
        // Without a fields parameter the list is empty; otherwise the JSON is parsed and flattened
        // into a single list.
        fields = fieldsInfo == null ?
                Collections.emptyList() :
                FieldInfoUtils.convertToFlatList(FieldInfoJsonUtils.fromJson(fieldsInfo));

        List<Processor> processors;
        try {
            // Deserialization errors, including the ConfigurationException from
            // deserializeProcessors, are wrapped here so initialization fails with a UIMA
            // exception.
            processors = getProcessors();
        } catch (Exception e) {
            throw new ResourceInitializationException(e);
        }

        if (!processors.isEmpty()) {
            compositeProcessor = new CompositeProcessor(processors);

            // The resources directory goes into the shared ComponentContext before init is called,
            // so it is already in place while the processors initialize.
            if(resourcesDir!=null) {
                ComponentContext.getInstance().setParameter("resourcesPath",
                        Paths.get(resourcesDir));
            }
            compositeProcessor.init(Collections.emptyMap());
        } else {
            logger.info("No post-processing was configured.");
        }
    }

    @Override
    public void process(JCas aJCas) throws AnalysisEngineProcessException {
        try {
            if (compositeProcessor != null) {
                UimaDocument document = fromCas(aJCas, fields);
                compositeProcessor.process(document);
                toCas(document);
            }
        } catch (Exception e) {
            throw new AnalysisEngineProcessException(e);
        }
    }

    @Override
    public void destroy() {
        if (compositeProcessor != null) {
            compositeProcessor.destroy();
        }
    }

    /**
     * The system property takes precedence. If both it and processorsData are set, only the
     * property is used, and with neither set the list is empty. An empty list disables
     * post-processing.
     */
    protected List<Processor> getProcessors() {
        String developmentPostProcessing = getDevelopmentPostProcessing();
        if (developmentPostProcessing != null) {
            return deserializeProcessors(developmentPostProcessing);
        } else if (processorsData != null) {
            return deserializeProcessors(processorsData);
        }
        return Collections.emptyList();
    }

    /**
     * The JSON must deserialize to a list of processors; an IOException is rethrown as the
     * unchecked Groovy ConfigurationException.
     */
    public static List<Processor> deserializeProcessors(String processorsData) {
        try {
            return (List<Processor>) JsonSerializationUtil.readObjectFromString(processorsData);
        } catch (IOException e) {
            throw new ConfigurationException(e);
        }
    }

    /**
     * Subclass builds the working document from the CAS, given the flattened field list.
     */
    protected abstract UimaDocument fromCas(JCas jCas, List<FieldInfo> fields) throws Exception;

    /**
     * Subclass writes the processed document back; it is called only after every processor has run
     * on it.
     */
    protected abstract void toCas(UimaDocument document) throws Exception;

    /**
     * Overridable source of the development processor JSON; returns null when the system property
     * is unset.
     */
    protected String getDevelopmentPostProcessing() {
        return System.getProperty(DEVELOPMENT_PROCESSING_DATA);
    }

    /**
     * Each setter records its value under the matching configuration parameter name and returns
     * the raw Builder type for chaining.
     */
    public static class Builder<T extends BasePostProcessingAnnotator> extends DescriptionBuilder<T> {
        public Builder(Class<T> clazz) {
            super(clazz);
        }

        public Builder(Class<T> clazz, String annotatorName) {
            super(clazz, annotatorName);
        }

        public Builder processorsData(String processorsData) {
            addParam(PARAM_PROCESSORS_DATA, processorsData);
            return this;
        }

        public Builder fieldsInfo(String fieldsInfo) {
            addParam(PARAM_FIELDS, fieldsInfo);
            return this;
        }
        public Builder resourcesDir(String resourcesPath) {
            addParam(PARAM_RESOURCES_DIR, resourcesPath);
            return this;
        }
    }
}
