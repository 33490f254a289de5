/*
 * Runs a configurable chain of processors over each CAS as a final annotator step and leaves the
 * conversion between the CAS and a document model to subclasses. initialize reads the optional
 * field list, gets the processors from a system property or the serialized parameter, and builds
 * one composite processor from them. process converts the CAS with fromCas, runs the composite
 * over the document and writes it back with toCas. When no processors are configured nothing is
 * built, and process leaves the CAS untouched. The nested Builder sets the three parameters on a
 * component description.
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
     * Name of the system property that getProcessors checks before the processorsData parameter.
     */
    public static final String DEVELOPMENT_PROCESSING_DATA = "DEVELOPMENT_PROCESSING_DATA";

    @ConfigurationParameter(name = PARAM_PROCESSORS_DATA, description = "Serialized processors", mandatory = false)
    private String processorsData;

    @ConfigurationParameter(name = PARAM_FIELDS, description = "Fields data from request", mandatory = false)
    private String fieldsInfo;

    @ConfigurationParameter(name = PARAM_RESOURCES_DIR, description = "Resources Directory", mandatory = false)
    protected String resourcesDir;

    /**
     * Flat list of field descriptions from fieldsInfo, empty when that parameter is absent. It is
     * handed to fromCas for every document.
     */
    private List<FieldInfo> fields;
    /**
     * Stays null when no processors are configured, and process and destroy then do nothing.
     */
    private CompositeProcessor compositeProcessor;

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);

        fields = fieldsInfo == null ?
                Collections.emptyList() :
                FieldInfoUtils.convertToFlatList(FieldInfoJsonUtils.fromJson(fieldsInfo));

        List<Processor> processors;
        // Deserialization errors, including the ConfigurationException from deserializeProcessors,
        // fail initialization as ResourceInitializationException.
        try {
            processors = getProcessors();
        } catch (Exception e) {
            throw new ResourceInitializationException(e);
        }

        if (!processors.isEmpty()) {
            compositeProcessor = new CompositeProcessor(processors);

            // The resources path goes into the shared component context before the processors are
            // initialized, so processors can read it during their own init.
            if (resourcesDir != null) {
                ComponentContext.getInstance().initParameter("resourcesPath", Paths.get(resourcesDir));
            }
            compositeProcessor.init(Collections.emptyMap());
        } else {
            logger.info("No post-processing was configured.");
        }
    }

    @Override
    public void process(JCas jCas) throws AnalysisEngineProcessException {
        try {
            if (compositeProcessor != null) {
                // The order matters: the document is built from the CAS, changed by the processors
                // and only then written back. An exception at any step is rethrown as
                // AnalysisEngineProcessException, and toCas is not reached if processing fails.
                UimaDocument document = fromCas(jCas, fields);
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

    protected abstract UimaDocument fromCas(JCas cas, List<FieldInfo> fields) throws Exception;

    protected abstract void toCas(UimaDocument document) throws Exception;

    /**
     * The development property wins over processorsData. With neither one set, the list is empty
     * and no post-processing runs.
     */
    protected List<Processor> getProcessors() {
        String devData;

        devData = getDevelopmentPostProcessing();
        if (devData != null) {
            return deserializeProcessors(devData);
        }

        if (processorsData != null) {
            return deserializeProcessors(processorsData);
        } else {
            return Collections.emptyList();
        }
    }

    protected String getDevelopmentPostProcessing() {
        return System.getProperty(DEVELOPMENT_PROCESSING_DATA);
    }

    @SuppressWarnings("unchecked")
    public static List<Processor> deserializeProcessors(String serializedProcessors) {
        try {
            // Read failures are rethrown as ConfigurationException, which is unchecked and so
            // needs no throws clause here.
            return (List<Processor>) JsonSerializationUtil.readObjectFromString(serializedProcessors);
        } catch (IOException e) {
            throw new ConfigurationException(e);
        }
    }

    public static class Builder<T extends BasePostProcessingAnnotator> extends DescriptionBuilder<T> {

        public Builder(Class<T> annotatorClass) {
            super(annotatorClass);
        }

        public Builder(Class<T> annotatorClass, String beanName) {
            super(annotatorClass, beanName);
        }

        /**
         * Each setter stores one configuration parameter and returns the builder for chaining.
         */
        public Builder processorsData(String data) {
            addParam(PARAM_PROCESSORS_DATA, data);
            return this;
        }

        public Builder fieldsInfo(String data) {
            addParam(PARAM_FIELDS, data);
            return this;
        }

        public Builder resourcesDir(String dir) {
            addParam(PARAM_RESOURCES_DIR, dir);
            return this;
        }
    }
}
