/*
 * Assembles a ConfigurationData for a configuration class. The wrapped ConfigurationInstance first
 * fills a fresh component registry, and each setting is then taken from that registry or, when
 * absent, from the DefaultConfiguration the factory returns for the context. buildConfiguration
 * also builds a sweepable ParameterSpace and adds fixed ML-algorithm and document-parser
 * dimensions to it; for a CompositeClassifier it builds one alternate space per contained
 * algorithm. buildFixedConfiguration skips all parameter-space work. Both paths end in validation,
 * which logs missing parts and throws IllegalConfigurationException for unsupported Liblinear
 * options.
 */
package com.dorsadex.vds.nlp.model.configuration;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.uima.api.parameter.sweeping.Dimension;
import com.dorsadex.nlp.uima.api.parameter.sweeping.Dimensions;
import com.dorsadex.nlp.uima.api.parameter.sweeping.FixedSetDimension;
import com.dorsadex.nlp.uima.api.parameter.sweeping.ParameterSpace;
import com.dorsadex.nlp.uima.api.preprocessor.IPreprocessor;
import com.dorsadex.nlp.uima.workflow.task.extract.ExtractionProcessorConfiguration;
import com.dorsadex.vds.nlp.model.configuration.component.DefaultComponent;
import com.dorsadex.vds.nlp.model.configuration.hpo.DimensionSpace;
import com.dorsadex.vds.nlp.model.configuration.mlalgorithm.MlAlgorithmParams;
import com.dorsadex.vds.nlp.model.configuration.mlalgorithm.MlConfigurationAlgorithm;
import com.dorsadex.vds.nlp.model.configuration.mlalgorithm.MlConfigurationAlgorithmFactory;
import com.dorsadex.vds.nlp.processor.ExtractionDocumentProcessor;
import com.dorsadex.vds.sdk.api.hypermodel.Component;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.PipelineConfiguration;
import com.dorsadex.vds.sdk.api.ml.Classifier;
import com.dorsadex.vds.sdk.api.nlp.configuration.IllegalConfigurationException;
import com.dorsadex.vds.sdk.api.nlp.filter.ElementFilter;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;
import com.dorsadex.vds.sdk.api.nlp.statistics.StatisticsCalculator;
import com.dorsadex.vds.sdk.ml.liblinear.CompositeClassifier;
import com.dorsadex.vds.sdk.ml.liblinear.LiblinearClassifier;
import com.dorsadex.vds.sdk.run.config.DatasetSensitivityConfiguration;
import com.dorsadex.vds.sdk.run.config.HyperparametersSensitivityConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationBuilder {

    protected static final Logger logger = LoggerFactory.getLogger(ConfigurationBuilder.class);

    /**
     * Liblinear solvers that validateClassifier rejects; a classifier using any of them fails the
     * build.
     */
    private static final Set<LiblinearClassifier.Solver> UNSUPPORTED_LIBLINEAR_CLASSIFIER_SOLVERS = ImmutableSet.of(
            LiblinearClassifier.Solver.L2R_L2LOSS_SVR,
            LiblinearClassifier.Solver.L2R_L2LOSS_SVR_DUAL,
            LiblinearClassifier.Solver.L2R_L1LOSS_SVR_DUAL
    );

    private static final DefaultConfigurationFactory defaultConfigurationFactory = DefaultConfigurationFactory.getInstance();
    /**
     * Wraps the configuration class; every build call reuses this same instance and feeds it a new
     * registry.
     */
    protected ConfigurationInstance configurationEntity;

    public ConfigurationBuilder(Class<?> configurationClass) {
        this.configurationEntity = new ConfigurationInstance(configurationClass);
    }

    /**
     * Order matters: the instance must fill the registry before ParameterSpaceBuilder and
     * configureBuilder read it, and the ML dimensions need the classifier chosen by
     * configureBuilder. The empty ParameterSpace that configureBuilder sets is replaced here with
     * the built space.
     */
    public ConfigurationData buildConfiguration(DefaultConfigurationContext context) {
        DefaultComponentRegistry registry = getComponentRegistry();
        this.configurationEntity.buildConfiguration(new ExecutionContext(context, registry), true);
        ParameterSpaceBuilder parameterSpaceBuilder = new ParameterSpaceBuilder(context, registry);
        ParameterSpace parameterSpace = parameterSpaceBuilder.buildParameterSpace();
        ConfigurationData configuration = configureBuilder(context, registry);
        ListMultimap<String, Dimension> mlConfigDimensions = configureMlConfiguration(configuration);
        // getDimensions is a ListMultimap, so putAll adds entries next to any existing ones under
        // the same key rather than replacing them.
        parameterSpace.getDimensions().putAll(mlConfigDimensions);
        // The parser is wrapped as a one-value fixed set so it travels with the sweep without
        // being varied.
        parameterSpace.getDimensions().put("autoMLDocumentParser", Dimensions.fixedSet(new Object[]{configuration.getAutoMlParser()}));
        configuration.parameterSpace(parameterSpace);
        // Only composite classifiers get the per-algorithm alternate spaces.
        if (configuration.getClassifier() instanceof CompositeClassifier) {
            addAlternativeAlgorithmsParameterSpace(parameterSpaceBuilder, configuration);
        }
        validateConfigurationData(configuration, true);
        return configuration;
    }

    /**
     * Builds a fresh space per algorithm and keys it by the algorithm's name in the composite's
     * map. configuration.classifier(...) mutates the shared object so that
     * configureMlConfiguration sees each algorithm in turn. The default classifier saved first is
     * restored afterwards; otherwise the last iterated algorithm would remain the main classifier.
     * An empty classifier map yields an empty alternate map.
     */
    private void addAlternativeAlgorithmsParameterSpace(ParameterSpaceBuilder parameterSpaceBuilder,
                                                        ConfigurationData configuration) {
        Classifier defaultAlgorithm = configuration.getClassifier();
        CompositeClassifier compositeClassifier = (CompositeClassifier) configuration.getClassifier();
        Map<String, ParameterSpace> alternateParameterSpaceMap = new HashMap<>();
        compositeClassifier.getClassifiersMap().forEach((algorithmName, algorithm) -> {
            ParameterSpace alternateParameterSpace = parameterSpaceBuilder.buildParameterSpace();
            ListMultimap<String, Dimension> alternateMlConfigDimensions =
                    configureMlConfiguration(configuration.classifier(algorithm));
            alternateParameterSpace.getDimensions().putAll(alternateMlConfigDimensions);
            alternateParameterSpace.getDimensions().put("autoMLDocumentParser", Dimensions.fixedSet(new Object[]{configuration.getAutoMlParser()}));
            alternateParameterSpaceMap.put(algorithmName, alternateParameterSpace);
        });
        configuration.classifier(defaultAlgorithm);
        configuration.alternateParameterSpace(alternateParameterSpaceMap);
    }

    /**
     * Passes false to the instance, and the result keeps the empty ParameterSpace from
     * configureBuilder, which is why validation is told not to check dimensions.
     */
    public ConfigurationData buildFixedConfiguration(DefaultConfigurationContext context) {
        DefaultComponentRegistry registry = getComponentRegistry();
        this.configurationEntity.buildConfiguration(new ExecutionContext(context, registry), false);
        ConfigurationData configuration = configureBuilder(context, registry);
        validateConfigurationData(configuration, false);
        return configuration;
    }

    /**
     * Resolves each setting from the registry first and falls back to the context's defaults.
     * Single-valued types take the registry value when it is non-null, and list types take the
     * registry list only when it is non-empty. Statistics calculators are merged rather than
     * replaced. Post-processors have no default and are an empty list when none are registered.
     * The sensitivity and HPO settings are null when not registered. More than one registered
     * component of a single-valued type throws IllegalConfigurationException.
     */
    private ConfigurationData configureBuilder(DefaultConfigurationContext context, DefaultComponentRegistry registry) {
        DefaultConfiguration defaultConfiguration = getDefaultConfiguration(context);
        List<StatisticsCalculator> calculators = getStatisticsCalculators(
                getComponentDataFromRegistry(registry, StatisticsCalculator.class),
                defaultConfiguration.getStatisticsCalculators()
        );
        Classifier classifier = getOrDefault(
                getSingleComponentFromRegistry(registry, Classifier.class),
                defaultConfiguration.getMlConfiguration(context)
        );
        PipelineConfiguration pipelineConfiguration = getOrDefault(
                getSingleComponentFromRegistry(registry, PipelineConfiguration.class),
                defaultConfiguration.getPipelineConfiguration()
        );
        List<IPreprocessor> preProcessors = getOrDefault(
                getComponentDataFromRegistry(registry, IPreprocessor.class),
                defaultConfiguration.getPreprocessors()
        );
        List<com.dorsadex.vds.sdk.api.nlp.processing.Processor> postProcessors =
                getComponentDataFromRegistry(registry, Processor.class);
        AutoMLDocumentParser autoMlParser = getOrDefault(
                getSingleComponentFromRegistry(registry, AutoMLDocumentParser.class),
                defaultConfiguration.getAutoMLDocumentParser()
        );
        ExtractionProcessorConfiguration extractionProcessorConfiguration =
                getSingleComponentFromRegistry(registry, ExtractionProcessorConfiguration.class);
        // A registered ExtractionProcessorConfiguration wins even if its processor class is null;
        // the default is used only when no such component is registered.
        Class<? extends ExtractionDocumentProcessor> extractionProcessor = (extractionProcessorConfiguration != null)
                ? extractionProcessorConfiguration.getExtractionProcessor()
                : defaultConfiguration.extractionProcessor();
        // Raw List casts bridge ElementFilter's generic parameters; an empty registry list falls
        // back to the defaults.
        List<ElementFilter<Element, Element>> elementFilters = getOrDefault(
                (List) getComponentDataFromRegistry(registry, ElementFilter.class),
                (List) defaultConfiguration.getElementFilters()
        );

        DatasetSensitivityConfiguration dataSetSensitivity =
                getSingleComponentFromRegistry(registry, DatasetSensitivityConfiguration.class);

        HyperparametersSensitivityConfiguration hyperparametersSensitivity =
                getSingleComponentFromRegistry(registry, HyperparametersSensitivityConfiguration.class);
        return new ConfigurationData(context.getField())
                .classifier(classifier)
                .pipelineConfiguration(pipelineConfiguration)
                .fixedConfigApplied(registry.isFixedConfigApplied())
                .parameters(context.getParameters())
                .parameterSpace(new ParameterSpace())
                .postProcessors(postProcessors)
                .statisticsCalculators(calculators)
                .preProcessors(preProcessors)
                .autoMlParser(autoMlParser)
                .extractionProcessor(extractionProcessor)
                .elementFilters(elementFilters)
                .dataSetSensitivityAnalysisConfiguration(dataSetSensitivity)
                .hyperparametersAnalysisConfiguration(hyperparametersSensitivity)
                .hpoConfiguration(getSingleComponentFromRegistry(registry, com.dorsadex.vds.sdk.api.hpo.HpoConfiguration.class));
    }

    /**
     * Protected so a subclass can supply defaults from elsewhere; the base version asks the shared
     * factory.
     */
    protected DefaultConfiguration getDefaultConfiguration(DefaultConfigurationContext context) {
        return defaultConfigurationFactory.getDefaultConfiguration(context);
    }

    /**
     * Returns an empty multimap when there is no classifier or a fixed configuration was applied,
     * so callers add no ML dimensions. Otherwise the factory picks an algorithm for the
     * classifier, and its params become one-value fixed sets under "mlConfig" and
     * "trainingArguments". "preferredOutcomesOrder" is added only when the params supply one.
     */
    private ListMultimap<String, Dimension> configureMlConfiguration(ConfigurationData configurationData) {
        ListMultimap<String, Dimension> mlConfiguration = ArrayListMultimap.create();
        Classifier classifier = configurationData.getClassifier();
        if (classifier == null || configurationData.isFixedConfigApplied()) {
            return ArrayListMultimap.create();
        }
        MlConfigurationAlgorithm mlConfigurationAlgorithm =
                MlConfigurationAlgorithmFactory.getMlConfigurationAlgorithm(classifier, configurationData);
        MlAlgorithmParams mlAlgorithmParams = mlConfigurationAlgorithm.configureParams();
        mlConfiguration.put("mlConfig", Dimensions.fixedSet(new Object[]{mlAlgorithmParams.getMlConfig()}));
        mlConfiguration.put("trainingArguments", Dimensions.fixedSet(new Object[]{mlAlgorithmParams.getTrainArguments()}));
        FixedSetDimension preferredOutcomeOrder = mlAlgorithmParams.getPreferredOutcomesOrder();
        if (preferredOutcomeOrder != null) {
            mlConfiguration.put("preferredOutcomesOrder", preferredOutcomeOrder);
        }
        return mlConfiguration;
    }

    /**
     * Returns null for no match and the single component's data for one match, and throws for two
     * or more. Each component must be a DefaultComponent. The cast to T is unchecked, so a wrong
     * data type surfaces as a ClassCastException at the caller.
     */
    protected <T> T getSingleComponentFromRegistry(DefaultComponentRegistry registry, Class<T> type) {
        T data = null;
        Collection<Component> components = registry.getComponents(type);
        if (components.size() > 1) {
            throw new IllegalConfigurationException(String.format("Configuration contains more than one %s component", type));
        } else if (!components.isEmpty()) {
            DefaultComponent component = (DefaultComponent) Iterables.getOnlyElement(components);
            data = (T) component.getComponentData();
        }
        return data;
    }

    /**
     * Reverses the registry's order, flattens each component's data collection and drops null
     * items. Example: components returned as A [a1, a2] then B [b1, null] give [b1, a1, a2]. The
     * result may be empty but is never null.
     */
    protected <T> List<T> getComponentDataFromRegistry(DefaultComponentRegistry registry, Class<T> type) {
        List<Component> components = new ArrayList<>(registry.getComponents(type));
        Collections.reverse(components);
        return components.stream()
                .map(c -> ((DefaultComponent) c).getComponentDataAsCollection())
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .map(c -> (T) c)
                .collect(Collectors.toList());
    }

    /**
     * A new registry per call keeps successive builds from sharing components; protected so
     * subclasses can supply another registry.
     */
    protected DefaultComponentRegistry getComponentRegistry() {
        return new DefaultComponentRegistry();
    }

    /**
     * Dimension checks run only when a built parameter space exists and only log warnings; the
     * classifier check can throw.
     */
    protected void validateConfigurationData(ConfigurationData configuration, boolean needCheckParameterSpace) {
        if (needCheckParameterSpace) {
            ListMultimap<String, Dimension> dimensions = configuration.getParameterSpace().getDimensions();
            if (!dimensions.containsKey(DimensionSpace.FEATURE_EXTRACTORS.getName())) {
                logger.warn("Feature extractors are not provided");
            }
            if (!dimensions.containsKey(DimensionSpace.ANNOTATORS.getName())) {
                logger.warn("Annotators are not provided");
            }
        }
        // Post-processors come from getComponentDataFromRegistry, which returns a list, so this is
        // non-null here.
        if (configuration.getPostProcessors().isEmpty()) {
            logger.debug("Post processors are not provided");
        }
        validateClassifier(configuration.getClassifier());
    }

    /**
     * Collects every unsupported option before throwing, so one message lists them all. For
     * example, an L2R_L2LOSS_SVR solver with find C set gives "Classifier unsupported options:
     * [L2R_L2LOSS_SVR, find C]". Only direct LiblinearClassifier instances are inspected; other
     * classifiers, including null, pass.
     */
    private void validateClassifier(Classifier classifier) {
        List<String> unsupportedOptions = new ArrayList<>();
        if (classifier instanceof LiblinearClassifier) {
            LiblinearClassifier liblinearClassifier = (LiblinearClassifier) classifier;
            LiblinearClassifier.Solver solver = liblinearClassifier.getSolver();
            if (solver != null && UNSUPPORTED_LIBLINEAR_CLASSIFIER_SOLVERS.contains(solver)) {
                unsupportedOptions.add(solver.name());
            }
            // Boolean.TRUE.equals treats a null flag as off.
            if (Boolean.TRUE.equals(liblinearClassifier.isFindC())) {
                unsupportedOptions.add("find C");
            }
            // Any non-null fold count, zero included, counts as cross-validation.
            if (liblinearClassifier.getCvFolds() != null) {
                unsupportedOptions.add("cross-validation");
            }
        }
        if (!unsupportedOptions.isEmpty()) {
            throw new IllegalConfigurationException("Classifier unsupported options: " + unsupportedOptions);
        }
    }

    /**
     * Defaults come first and registered calculators are appended; for example, defaults [d1] and
     * config [c1] give [d1, c1]. Defaults must be non-null since they are copied into a new list,
     * while a null or empty config list adds nothing.
     */
    private List<StatisticsCalculator> getStatisticsCalculators(List<StatisticsCalculator> configCalculators,
                                                                List<StatisticsCalculator> defaultCalculators) {
        List<StatisticsCalculator> calculators = new ArrayList<>(defaultCalculators);
        if (CollectionUtils.isNotEmpty(configCalculators)) {
            calculators.addAll(configCalculators);
        }
        return calculators;
    }

    /**
     * Empty and null both fall back: an empty registry list yields the default list, not an empty
     * one.
     */
    private <T> List<T> getOrDefault(List<T> configValue, List<T> defaultValue) {
        return CollectionUtils.isNotEmpty(configValue) ? configValue : defaultValue;
    }

    /**
     * Returns the config value unless it is null, and returns null if both are null. The cast to T
     * is unchecked.
     */
    private <T> T getOrDefault(Object configValue, Object defaultValue) {
        return (T) ObjectUtils.firstNonNull(configValue, defaultValue);
    }

}
