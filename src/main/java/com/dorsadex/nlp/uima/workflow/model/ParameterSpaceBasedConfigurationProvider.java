package com.dorsadex.nlp.uima.workflow.model;

import com.google.common.collect.ListMultimap;
import com.dorsadex.nlp.uima.api.component.PipelineStep;
import com.dorsadex.nlp.uima.api.parameter.sweeping.Dimension;
import com.dorsadex.nlp.uima.api.parameter.sweeping.Dimensions;
import com.dorsadex.nlp.uima.api.parameter.sweeping.Parameter;
import com.dorsadex.nlp.uima.api.parameter.sweeping.ParameterSpace;
import com.dorsadex.nlp.uima.api.parameter.sweeping.ParameterSpaceUtil;
import com.dorsadex.nlp.uima.api.wrapper.IMlConfig;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.languageModel.ILanguageModelFE;
import com.dorsadex.nlp.uima.workflow.task.meta.handler.AnnotationMetaDataHandler;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.uima.jcas.tcas.Annotation;

/**
 * Each addX method files a dimension under a fixed key in the parameter space, such as "FE",
 * "mlConfig" or "annotators". Language-model extractors are also collected into their own list.
 */
public abstract class ParameterSpaceBasedConfigurationProvider implements IConfigurationsProvider {

    // provides parameter strategies to be used in configurations
    protected ParameterSpace parameterSpace = new ParameterSpace();

    // a list of language model extractors contained in configurations
    protected List<ILanguageModelFE<Annotation>> languageModelExtractors = new ArrayList<>();

    // parameters that are passed to workflow
    protected Map<String, Object> globalParams = new HashMap<>();

    @Override
    public ConfigurationData getConfigurationData() {
        // Always throws; configuration data must be obtained through the decorator.
        throw new UnsupportedOperationException("Configuration data are provided via ConfigurationProviderDecorator");
    }

    @Override
    public ListMultimap<String, Dimension> getDimensions() {
        return parameterSpace.getDimensions();
    }

    @Override
    public Map<String, Object> getGlobalParameters() {
        // Returns the live map, so changes made by the caller affect this provider.
        return globalParams;
    }

    public void setGlobalParameter(String name, Object value) {
        globalParams.put(name, value);
    }

    public Object getGlobalParameter(String name) {
        return globalParams.get(name);
    }

    /**
     * Set log handlers that will format and write the meta data log about classified document.
     * <p>
     * The meta data about document that were not classified can be provided using {@link #setCompositeResultsAnnotators(Class...)}
     *
     * @param handlers information about document meta data handlers that describes which annotations and on what level are used to annotate documents
     * @throws IOException reports about wrong parameter serialization using JSON
     */
    public void setMetaDataLogHandlers(AnnotationMetaDataHandler... handlers) throws IOException {
        // Handlers are stored as a JSON string rather than as objects, so the workflow receives
        // the serialized form.
        setGlobalParameter("paramMetaDataHandlers", JsonSerializationUtil.writeObjectToString(Arrays.asList(handlers)));
    }

    /**
     * Define a list of annotators that might be used to find the information about annotation in the document.
     * <p>
     * It is needed to generate report about document meta data for all documents (classified or not classified)
     * <p>
     * The meta data about document that were classified can be provided using {@link #setMetaDataLogHandlers(AnnotationMetaDataHandler...)}
     *
     * @param annotators list of classes to execute before all meta data is extracted for document
     * @throws IOException reports about wrong parameter serialization using JSON
     */
    public void setCompositeResultsAnnotators(Class... annotators) throws IOException {
        // Classes are stored as a JSON string, the same way as the meta data handlers.
        setGlobalParameter("compositeResultAnnotators", JsonSerializationUtil.writeObjectToString(Arrays.asList(annotators)));
    }

    public List<ILanguageModelFE<Annotation>> getLanguageModelExtractors() {
        return languageModelExtractors;
    }

    public void addFeatureExtractors(Dimension dimension) {
        addFeatureExtractors(dimension, true);
    }

    public void addFeatureExtractors(FeatureExtractor featureExtractor) {
        addFeatureExtractors(Dimensions.fixedSet(featureExtractor));
    }

    /**
     * With useInConfiguration false the dimension is not added to the space, but its
     * language-model extractors are still registered.
     */
    public void addFeatureExtractors(Dimension dimension, boolean useInConfiguration) {
        if(useInConfiguration) {
            parameterSpace.add("FE", dimension);
        }
        registerLmExtractors(dimension);
    }

    public void addFeatureExtractors(com.dorsadex.vds.nlp.fe.FeatureExtractor<? extends Annotation> featureExtractor) {
        addFeatureExtractors(featureExtractor, true);
    }

    public void addFeatureExtractors(com.dorsadex.vds.nlp.fe.FeatureExtractor<? extends Annotation> featureExtractor, boolean useInConfiguration) {
        // The extractor goes through registration twice: once via the dimension and once directly;
        // registerLmExtractor records it once.
        addFeatureExtractors(Dimensions.fixedSet(featureExtractor), useInConfiguration);
        registerLmExtractors(Arrays.asList(featureExtractor));
    }

    public void addFeatureExtractors(List<com.dorsadex.vds.nlp.fe.FeatureExtractor> values) {
        addFeatureExtractors(values, true);
    }

    public void addFeatureExtractors(List<com.dorsadex.vds.nlp.fe.FeatureExtractor> values, boolean useInConfiguration) {
        // Like the single-extractor overload, this registers through the dimension and then again
        // through the list; each extractor is recorded once.
        addFeatureExtractors(Dimensions.fixedSet(values), useInConfiguration);
        registerLmExtractors(values);
    }

    public void addMLConfiguration(Dimension dimension) {
        parameterSpace.add("mlConfig", dimension);
    }

    public void addMLConfiguration(IMlConfig mlConfig) {
        addMLConfiguration(Dimensions.fixedSet(mlConfig));
    }

    public void addTrainParameters(List<String> args) {
        parameterSpace.add("trainingArguments", Dimensions.fixedSet(args));
    }

    public void addEvalTrainParameters(List<String> args) {
        parameterSpace.add("evalTrainingArguments", Dimensions.fixedSet(args));
    }

    /**
     * The dimension is renamed before it is added. The return value is whatever key the parameter
     * space assigns.
     */
    public String addAnnotators(String dimensionName, Dimension dimension) {
        dimension.setName(dimensionName);
        return parameterSpace.add("annotators", dimension);
    }

    public String addAnnotators(Dimension dimension) {
        return parameterSpace.add("annotators", dimension);
    }

    public String addAnnotators(PipelineStep... annotators) {
        Dimension dimension = Dimensions.fixedSet(annotators);
        return addAnnotators(dimension);
    }

    public String addAnnotators(String name, PipelineStep... annotators) {
        Dimension dimension = Dimensions.fixedSet(annotators);
        dimension.setName(name);
        return addAnnotators(dimension);
    }

    public void addPostAnnotators(PipelineStep... annotators) {
        parameterSpace.add("postAnnotators", Dimensions.fixedSet(annotators));
    }

    public void addParam(String name, Dimension dimension) {
        parameterSpace.add(name, dimension);
    }

    /**
     * Adds a chunking class to the parameter space.
     *
     * @param chunkingClass class used for chunking
     */
    public void addChunkingClass(Class chunkingClass) {
        parameterSpace.add("chunkingClass", Dimensions.fixedSet(chunkingClass));
    }

    /**
     * Must be used to indicate required parameters.
     */
    public void required(String paramName) {
        // Only the parameter space is checked; a value in globalParams does not satisfy this.
        if (!parameterSpace.getDimensions().containsKey(paramName)) {
            throw new IllegalArgumentException("Value for '" + paramName + "' must be provided");
        }
    }

    /**
     * Sets a value for a parameter in case it was not explicitly set.
     */
    public void defaultValue(String paramName, Dimension defaultValue) {
        // Only fills a key that is still absent, so defaults must be applied after any explicit
        // values have been added.
        if (!parameterSpace.getDimensions().containsKey(paramName)) {
            parameterSpace.add(paramName, defaultValue);
        }
    }

    /**
     * All dimensions under the key share one name set, so a repeat across dimensions fails as well
     * as one within a collection. Values that are neither a PipelineStep nor a Collection are not
     * checked.
     */
    protected void verifyComponentNamesUniqueness(String key) throws InvalidConfigurationException {
        Set<String> names = new HashSet<>();
        for (Dimension dimension : this.parameterSpace.getDimensions().get(key)) {
            for (Parameter param : dimension.getParameters()) {
                Object value = param.getValue();
                if (value instanceof PipelineStep) {
                    checkName(names, value, key);
                } else if (value instanceof Collection) {
                    for (Object childValue : ((Collection) value)) {
                        checkName(names, childValue, key);
                    }
                }
            }
        }
    }

    /**
     * Each top-level JSON entry becomes a single-value dimension under its own key. An IOException
     * is rethrown as an unchecked SdkException.
     */
    protected void initParametersFromJson(InputStream inputStream) {
        try {
            Map<String, Object> params = JsonSerializationUtil.readObject(inputStream);
            for(Map.Entry<String, Object> entry : params.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();

                addParam(key, Dimensions.fixedSet(value));

                if("FE".equals(key) && value instanceof List) {
                    // The cast is unchecked; the elements are not verified here. Only the
                    // ILanguageModelFE instances survive the filter in registerLmExtractors.
                    registerLmExtractors((List<com.dorsadex.vds.nlp.fe.FeatureExtractor>)value);
                }
            }
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }

    private void checkName(Set<String> names, Object component, String key) throws InvalidConfigurationException {
        // Collection elements that are not pipeline steps are skipped silently.
        if (component instanceof PipelineStep) {
            String name = ((PipelineStep) component).getName();
            // Set.add returns false for a name already seen. A null name also counts, so two
            // unnamed steps collide.
            if (!names.add(name)) {
                throw new InvalidConfigurationException("Configuration error: multiple components with name '" + name
                        + "' in '" + key + "'");
            }
        }
    }

    protected void registerLmExtractors(List<com.dorsadex.vds.nlp.fe.FeatureExtractor> featureExtractors) {
        featureExtractors.stream()
                .filter(e -> e instanceof ILanguageModelFE)
                .forEach(e -> registerLmExtractor((ILanguageModelFE) e));
    }

    /**
     * Protected so that subclasses can change how an extractor is recorded. An extractor already
     * recorded is not added again.
     */
    protected boolean registerLmExtractor(ILanguageModelFE e) {
        return !languageModelExtractors.contains(e) && languageModelExtractors.add(e);
    }

    private void registerLmExtractors(Dimension dimension) {
        // Scans every value of the dimension, not only the first, for language-model extractors.
        List<com.dorsadex.vds.nlp.fe.FeatureExtractor> lmExtractors = ParameterSpaceUtil.getAllValues(dimension).stream()
                .filter(v -> v instanceof ILanguageModelFE)
                .map(v -> (com.dorsadex.vds.nlp.fe.FeatureExtractor) v)
                .collect(Collectors.toList());
        registerLmExtractors(lmExtractors);
    }
}
