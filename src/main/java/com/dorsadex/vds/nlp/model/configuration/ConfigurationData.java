/*
 * Mutable result object that ConfigurationBuilder fills through chained setters, each of which
 * stores its argument by reference and returns this. Only fieldInfo is set at construction; every
 * other field stays null or false until its setter runs. A builder may later overwrite a value, as
 * it does with parameterSpace and, temporarily, with classifier. Getters hand out the stored
 * objects themselves, so changes made through a returned list or map are seen by every holder of
 * this instance.
 */
package com.dorsadex.vds.nlp.model.configuration;

import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.uima.api.parameter.sweeping.ParameterSpace;
import com.dorsadex.nlp.uima.api.preprocessor.IPreprocessor;
import com.dorsadex.vds.nlp.processor.ExtractionDocumentProcessor;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.PipelineConfiguration;
import com.dorsadex.vds.sdk.api.ml.Classifier;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.filter.ElementFilter;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;
import com.dorsadex.vds.sdk.api.nlp.statistics.StatisticsCalculator;
import com.dorsadex.vds.sdk.run.config.DatasetSensitivityConfiguration;
import com.dorsadex.vds.sdk.run.config.HyperparametersSensitivityConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigurationData {
    /**
     * Starts null. The builder first sets an empty space and, on the sweeping path, replaces it
     * with the built one.
     */
    private ParameterSpace parameterSpace;
    /**
     * Null unless the classifier was a CompositeClassifier; then it maps each contained
     * algorithm's name to its own space.
     */
    private Map<String, ParameterSpace> alternateParameterSpace;
    private PipelineConfiguration pipelineConfiguration;
    private Classifier classifier;
    /**
     * When true, the builder adds no ML dimensions for the classifier.
     */
    private boolean fixedConfigApplied;
    private FieldInfo fieldInfo;
    /**
     * May be null; getParameter and parameter handle that case.
     */
    private Map<String, Object> parameters;
    private List<Processor> postProcessors;
    private List<StatisticsCalculator> statisticsCalculators;
    private List<IPreprocessor> preProcessors;
    private AutoMLDocumentParser autoMlParser;
    private Class<? extends ExtractionDocumentProcessor> extractionProcessor;
    private List<ElementFilter<Element, Element>> elementFilters;
    private DatasetSensitivityConfiguration datasetSensitivityConfiguration;
    private HyperparametersSensitivityConfiguration hyperparametersSensitivityConfiguration;
    private com.dorsadex.vds.sdk.api.hpo.HpoConfiguration hpoConfiguration;

    public ConfigurationData(FieldInfo fieldInfo) {
        this.fieldInfo = fieldInfo;
    }

    public ParameterSpace getParameterSpace() {
        return parameterSpace;
    }

    public ConfigurationData parameterSpace(ParameterSpace parameterSpace) {
        this.parameterSpace = parameterSpace;
        return this;
    }

    public Map<String, ParameterSpace> getAlternateParameterSpace() {
        return alternateParameterSpace;
    }

    public ConfigurationData alternateParameterSpace(Map<String, ParameterSpace> alternateParameterSpace) {
        this.alternateParameterSpace = alternateParameterSpace;
        return this;
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return pipelineConfiguration;
    }

    public ConfigurationData pipelineConfiguration(PipelineConfiguration pipelineConfiguration) {
        this.pipelineConfiguration = pipelineConfiguration;
        return this;
    }

    public boolean isFixedConfigApplied() {
        return fixedConfigApplied;
    }

    public ConfigurationData fixedConfigApplied(boolean fixedConfigApplied) {
        this.fixedConfigApplied = fixedConfigApplied;
        return this;
    }

    public Classifier getClassifier() {
        return classifier;
    }

    /**
     * Overwrites without checks. ConfigurationBuilder swaps in each composite algorithm and then
     * restores the default, so a value read mid-build may not be the final one.
     */
    public ConfigurationData classifier(Classifier classifier) {
        this.classifier = classifier;
        return this;
    }

    public FieldInfo getFieldInfo() {
        return fieldInfo;
    }

    public ConfigurationData fieldInfo(FieldInfo fieldInfo) {
        this.fieldInfo = fieldInfo;
        return this;
    }

    /**
     * Returns null both when no map is set and when the key is absent, so the two cases can't be
     * told apart. The cast is unchecked: a mismatch between stored and expected type throws
     * ClassCastException where the caller assigns the result, not here.
     */
    @SuppressWarnings("unchecked")
    public <T> T getParameter(String key) {
        return parameters != null ? (T) parameters.get(key) : null;
    }

    /**
     * Creates a HashMap on first use. After parameters(map), it writes into that same map, so the
     * entry is also visible to whoever passed the map in, and an unmodifiable map would throw.
     */
    public ConfigurationData parameter(String parameter, Object value) {
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        parameters.put(parameter, value);
        return this;
    }

    /**
     * Returns the stored map itself, or null if none was set.
     */
    public Map<String, Object> getParameters() {
        return parameters;
    }

    /**
     * Replaces any map built by parameter(...); earlier entries are dropped, not merged.
     */
    public ConfigurationData parameters(Map<String, Object> parameters) {
        this.parameters = parameters;
        return this;
    }

    /**
     * Null until set; ConfigurationBuilder always sets a list, possibly empty.
     */
    public List<Processor> getPostProcessors() {
        return postProcessors;
    }

    public ConfigurationData postProcessors(List<Processor> processors) {
        this.postProcessors = processors;
        return this;
    }

    public List<StatisticsCalculator> getStatisticsCalculators() {
        return statisticsCalculators;
    }

    public ConfigurationData statisticsCalculators(List<StatisticsCalculator> statisticsCalculators) {
        this.statisticsCalculators = statisticsCalculators;
        return this;
    }

    public List<IPreprocessor> getPreProcessors() {
        return preProcessors;
    }

    public ConfigurationData preProcessors(List<IPreprocessor> preProcessors) {
        this.preProcessors = preProcessors;
        return this;
    }

    /**
     * Also read by ConfigurationBuilder to add the parser as a one-value dimension.
     */
    public AutoMLDocumentParser getAutoMlParser() {
        return autoMlParser;
    }

    public ConfigurationData autoMlParser(AutoMLDocumentParser parser) {
        this.autoMlParser = parser;
        return this;
    }

    public Class<? extends ExtractionDocumentProcessor> getExtractionProcessor() {
        return extractionProcessor;
    }

    /**
     * Holds a class, not an instance; ConfigurationBuilder sets either the registered one or the
     * default.
     */
    public ConfigurationData extractionProcessor(Class<? extends ExtractionDocumentProcessor> extractionProcessor) {
        this.extractionProcessor = extractionProcessor;
        return this;
    }

    public List<ElementFilter<Element, Element>> getElementFilters() {
        return elementFilters;
    }

    public ConfigurationData elementFilters(List<ElementFilter<Element, Element>> elementFilters) {
        this.elementFilters = elementFilters;
        return this;
    }

    /**
     * Null when no DatasetSensitivityConfiguration component was registered; the same holds for
     * the hyperparameters one below.
     */
    public DatasetSensitivityConfiguration getDataSetSensitivityAnalysisConfiguration() {
        return datasetSensitivityConfiguration;
    }

    public ConfigurationData dataSetSensitivityAnalysisConfiguration(DatasetSensitivityConfiguration datasetSensitivityConfiguration) {
        this.datasetSensitivityConfiguration = datasetSensitivityConfiguration;
        return this;
    }

    public HyperparametersSensitivityConfiguration getHyperparametersAnalysisConfiguration() {
        return hyperparametersSensitivityConfiguration;
    }

    public ConfigurationData hyperparametersAnalysisConfiguration(HyperparametersSensitivityConfiguration hyperparametersSensitivityConfiguration) {
        this.hyperparametersSensitivityConfiguration = hyperparametersSensitivityConfiguration;
        return this;
    }

    /**
     * The hypermodel's registered HpoConfiguration, or null when it registers none.
     */
    public com.dorsadex.vds.sdk.api.hpo.HpoConfiguration getHpoConfiguration() {
        return hpoConfiguration;
    }

    public ConfigurationData hpoConfiguration(com.dorsadex.vds.sdk.api.hpo.HpoConfiguration hpoConfiguration) {
        this.hpoConfiguration = hpoConfiguration;
        return this;
    }
}
