/*
 * Wraps a list of SDK annotators so that a UIMA pipeline can run them on each CAS. initialize
 * registers the optional resources directory, then loads the annotators from a serialized
 * configuration file or from inline JSON and sorts them. It fires each annotator's init event and
 * builds a TimeLimitComponentExecutor over the sorted list. process converts the CAS into a
 * UimaDocument, lets the executor hand out annotators one at a time until none remain, and then
 * flushes the document back. destroy fires the destroy events and shuts the executor down, so
 * initialize must have run first.
 */
package com.dorsadex.nlp.uima.annotator.adapter;

import com.dorsadex.nlp.uima.annotator.AnnotatorProcessingType;
import com.dorsadex.nlp.uima.annotator.AnnotatorSorter;
import com.dorsadex.nlp.uima.annotator.util.AnnotatorProcessingUtils;
import com.dorsadex.nlp.uima.api.component.DescriptionBuilder;
import com.dorsadex.nlp.uima.api.parameter.sweeping.ParameterSpaceUtil;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.util.ParameterSerializationUtil;
import com.dorsadex.nlp.uima.util.timeout.TimeLimitComponentExecutor;
import com.dorsadex.vds.nlp.uima.model.UimaDocument;
import com.dorsadex.vds.nlp.uima.model.lifecycle.ComponentContext;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SdkAnnotatorAdapter extends JCasAnnotator_ImplBase {
    private static final Logger logger = LoggerFactory.getLogger(SdkAnnotatorAdapter.class);

    private static final String PARAM_PROCESSORS_TYPE = "processorsType";
    private static final String PARAM_FIELDS_JSON = "fieldsJson";
    private static final String PARAM_ANNOTATORS_JSON = "annotatorsJson";
    private static final String PARAM_RESOURCES_DIR = "resourcesDir";
    private static final String PARAM_INTERRUPT_ON_TIMEOUT = "interruptOnTimeout";
    @ConfigurationParameter(name = "configurationFilePath", description = "File with serialized configuration", mandatory = false)
    protected String configurationFilePath;
    @ConfigurationParameter(name = "resourcesDir", description = "Resources Directory", mandatory = false)
    protected String resourcesDir;
    @ConfigurationParameter(name = PARAM_ANNOTATORS_JSON, description = "Annotators json, used if configuration file is not provided", mandatory = false)
    protected String annotatorsJson;
    @ConfigurationParameter(name = PARAM_PROCESSORS_TYPE, description = "FQN for processors configuration class")
    protected AnnotatorProcessingType type;
    @ConfigurationParameter(name = PARAM_FIELDS_JSON, description = "Fields data from request", mandatory = false)
    protected String fieldsJson = FieldInfoJsonUtils.DEFAULT_FIELD_INFO_LIST_JSON;
    /**
     * Shared lifecycle executor that sends the init events in initialize and the destroy events in
     * destroy to the same annotator list.
     */
    private LifecycleEventExecutor eventExecutor = LifecycleEventExecutor.getInstance();
    /**
     * Replaced in initialize by the sorted result of getAnnotators, and read again in destroy.
     */
    private List<Annotator> annotators = new ArrayList<>();

    /**
     * Passed as the executor's check period in seconds. The default is the constant "60", used
     * when the parameter is absent.
     */
    @ConfigurationParameter(name = "annotatorTimeLimit", mandatory = false, description = "Annotator timeout (seconds)", defaultValue = ANNOTATOR_TIME_LIMIT_DEFAULT)
    private int timeout;
    @ConfigurationParameter(name = "numberOfAnnotatorTimeoutsToBan", mandatory = false, description = "num timeouts to ban", defaultValue = "3")
    private int numOfTimeoutsToBan;
    @ConfigurationParameter(name = PARAM_INTERRUPT_ON_TIMEOUT, mandatory = false, description = "interrupt on timeout", defaultValue = "false")
    private boolean interruptOnTimeout;

    private static final String ANNOTATOR_TIME_LIMIT_DEFAULT = "60";
    private TimeLimitComponentExecutor<Annotator> componentExecutor;

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);

        // The path is registered before the annotators are loaded and their init events fire, so
        // it is already in the ComponentContext during those steps.
        if (resourcesDir != null) {
            ComponentContext.getInstance().initParameter("resourcesPath", Paths.get(resourcesDir));
        }

        try {
            this.annotators = getAnnotators();
            // Every annotator receives its init event with an empty parameter map, in the sorted
            // order, before the executor is built.
            this.annotators.forEach(tagger -> this.eventExecutor.executeInit(tagger, Collections.emptyMap()));
        } catch (IOException e) {
            // A failure to read the annotator JSON is wrapped, so the engine fails to initialize.
            throw new ResourceInitializationException(e);
        }

        // The executor is built after the list is final, because it takes the list as given. The
        // timeout, the ban count and the interrupt flag all come from the configuration
        // parameters.
        componentExecutor = new TimeLimitComponentExecutor.Builder<>(annotators)
                .checkPeriod(timeout, TimeUnit.SECONDS)
                .numOfTimeoutsToBan(numOfTimeoutsToBan)
                .interruptOnTimeout(interruptOnTimeout)
                .build();
    }

    @Override
    public void process(JCas cas) throws AnalysisEngineProcessException {
        try {
            // The processing type and the request field data decide how the CAS is turned into the
            // document that every annotator shares.
            UimaDocument uimaDocument = AnnotatorProcessingUtils.getUimaDocument(type, cas, fieldsJson);

            componentExecutor.execute(taskProvider -> {
                Optional<Annotator> connected = taskProvider.poll();
                // The loop pulls annotators until the provider returns an empty Optional. The
                // provider decides which annotators it still hands out.
                while (connected.isPresent()) {
                    Annotator annotator = connected.get();
                    try {
                        annotator.process(uimaDocument);
                        taskProvider.onCompleted(annotator);
                    } catch (Exception e) {
                        logger.error("Error during annotator usage:", e);
                        taskProvider.onError(annotator);
                    }
                    connected = taskProvider.poll();
                }
            });

            // The flush runs only after execute returns, so the CAS receives the combined output
            // of all annotators.
            AnnotatorProcessingUtils.flushUimaDocument(type, uimaDocument);
        } catch (Exception e) {
            // Failures in building, executing or flushing the document are rethrown as a process
            // exception. onDocumentCompleted below is then skipped for this document.
            throw new AnalysisEngineProcessException(e);
        }

        componentExecutor.onDocumentCompleted();
    }

    @Override
    public void destroy() {
        super.destroy();
        // Destroy events go to the same sorted list that received the init events, before the
        // executor itself is destroyed.
        this.annotators.forEach(tagger -> this.eventExecutor.executeDestroy(tagger, Collections.emptyMap()));
        componentExecutor.destroy();
    }

    protected List<Annotator> getAnnotators() throws IOException {
        // A non-blank configuration file path wins. Only when it is blank is annotatorsJson read
        // instead.
        if (StringUtils.isNotBlank(configurationFilePath)) {
            // read list of annotators from file
            annotators = loadAnnotatorsFromFile();
        } else {
            // try read list of annotators as JSON
            annotators = loadAnnotatorsFromJson();
        }

        // A null load result becomes an empty list, so the sorter, the init loop and the executor
        // all get a non-null list.
        if (annotators == null) {
            annotators = Collections.emptyList();
        }
        return new AnnotatorSorter(annotators).sort();
    }

    private List<Annotator> loadAnnotatorsFromFile() {
        // Loads the serialized parameter map and takes its "annotators" entry.
        Map params = ParameterSerializationUtil.loadParameters(new File(configurationFilePath));
        return ParameterSpaceUtil.wrapAsList(params.get("annotators"));
    }

    private List<Annotator> loadAnnotatorsFromJson() throws IOException {
        return ParameterSpaceUtil.wrapAsList(JsonSerializationUtil.readObjectFromString(annotatorsJson));
    }

    /**
     * Entry point for building a description of this adapter. Each setter stores one configuration
     * parameter under its declared name.
     */
    public static Builder builder(String description) {
        return new Builder(description);
    }

    public static class Builder extends DescriptionBuilder<SdkAnnotatorAdapter> {
        private Builder(String description) {
            super(SdkAnnotatorAdapter.class, description);
        }

        public Builder configurationFilePath(String path) {
            addParam("configurationFilePath", path);
            return this;
        }

        public Builder annotatorsJson(String json) {
            addParam(PARAM_ANNOTATORS_JSON, json);
            return this;
        }

        public Builder processorsType(AnnotatorProcessingType type) {
            addParam(PARAM_PROCESSORS_TYPE, type);
            return this;
        }

        public Builder fieldsJson(String json) {
            addParam(PARAM_FIELDS_JSON, json);
            return this;
        }

        public Builder resourcesDir(String dir) {
            addParam(PARAM_RESOURCES_DIR, dir);
            return this;
        }

        /**
         * A null value adds no parameter, so the declared default of "60" seconds applies.
         */
        public Builder timeout(Integer timeout) {
            if (timeout != null) {
                addParam("annotatorTimeLimit", timeout);
            }
            return this;
        }

        /**
         * A null value adds no parameter, so the declared default of 3 applies.
         */
        public Builder numTimeoutsToBan(Integer numOfTimeoutsToBan) {
            if (numOfTimeoutsToBan != null) {
                addParam("numberOfAnnotatorTimeoutsToBan", numOfTimeoutsToBan);
            }
            return this;
        }

        public Builder interruptOnTimeout(boolean interruptOnTimeout) {
            addParam(PARAM_INTERRUPT_ON_TIMEOUT, interruptOnTimeout);
            return this;
        }
    }
}
