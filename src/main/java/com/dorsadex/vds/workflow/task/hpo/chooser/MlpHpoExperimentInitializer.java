/*
 * Builds the parameter sets for the next HPO round of an MLP model. The constructor reads the
 * completed results and the current iteration once from the state service, creates the configured
 * chooser and seeds it with those results. prepareExperimentsData then builds an initial set at
 * iteration 0. At later iterations it trains a classifier on the scored past results and asks the
 * chooser for a batch. Each chosen parameter set is converted to an experiment configuration and
 * wrapped with the iteration number.
 */
package com.dorsadex.vds.workflow.task.hpo.chooser;

import com.dorsadex.nlp.uima.api.hpo.model.Parameters;
import com.dorsadex.nlp.uima.api.hpo.model.Variable;
import com.dorsadex.nlp.uima.api.mlp.IMlpClassifier;
import com.dorsadex.nlp.uima.api.mlp.dl4j.MlpDl4JClassifier;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.ExperimentConfig;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.ParamConverterUtil;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.mlp.MlpParametersConverter;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.mlp.chooser.IChooser;
import com.dorsadex.nlp.uima.workflow.task.management.MemoryManagerService;
import com.dorsadex.vds.hpo.classifier.RandomClassifer;
import com.dorsadex.vds.hpo.dto.HpoExperimentData;
import com.dorsadex.vds.hpo.state.HpoExperimentsStateService;
import com.dorsadex.vds.nlp.model.configuration.hpo.HpoConfigurationAdapter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MlpHpoExperimentInitializer extends HpoExperimentInitializer {
    private static final Logger logger = LoggerFactory.getLogger(MlpHpoExperimentInitializer.class);

    /**
     * Lower bound on the size of the first round: a configured count of 1 still asks for three
     * parameter sets.
     */
    public static final int MIN_INITIAL_EXPERIMENTS = 3;

    private IChooser chooser;
    private MlpParametersConverter parameterConverter = new MlpParametersConverter();

    private String initialConfiguration;
    private int iteration = 0;

    /**
     * Snapshot taken at construction, so later changes to the stored state are not seen by this
     * instance.
     */
    private Set<Parameters> completedIterationsResults;

    public MlpHpoExperimentInitializer(HpoExperimentsStateService experimentsStateService,
                                       HpoConfigurationAdapter hpoConfiguration) {
        super(experimentsStateService, hpoConfiguration);
        // The converter must be initialized with the dimensions before getVariables,
        // getDefaultParameters or convert are used.
        parameterConverter.init(hpoConfiguration.getDimensions());

        completedIterationsResults = this.experimentsStateService.readCompletedIterationsResults().stream()
                .map(HpoExperimentData::getParameters)
                .collect(Collectors.toSet());
        iteration = this.experimentsStateService.readCurrentIteration();

        final Class<? extends IChooser> chooserClazz = hpoConfiguration.getChooser();
        try {
            // The chooser class needs an accessible no-argument constructor; otherwise
            // construction fails with IllegalStateException.
            chooser = chooserClazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("HPO chooser" + chooserClazz + " couldn't be initialized", e);
        }
        // Seeds the chooser with the completed results before any call to next or initial.
        chooser.addToHistory(completedIterationsResults);
    }

    @Override
    public Set<HpoExperimentData> prepareExperimentsData() throws Exception {
        List<Variable> variables = new ArrayList<>(parameterConverter.getVariables().values());

        Set<Parameters> parameters;
        // Iteration 0 has no results to train on, so the round comes from an initial
        // configuration, the converter defaults or the chooser's initial sampling.
        if (iteration == 0) {
            parameters = initFirstIteration(variables, parameterConverter.getDefaultParameters());
        } else {
            List<Parameters> instances = new ArrayList<>(completedIterationsResults);
            // When no model can be trained, because no score is non-negative or training failed, a
            // RandomClassifer is passed to the chooser instead.
            IMlpClassifier classifier = trainModel(instances).orElse(new RandomClassifer());
            parameters = chooser.next(classifier, variables, hpoConfiguration.getBatchSize());
        }

        // Collected with Collectors.toSet, so the order of the chosen parameters is not kept; each
        // experiment id comes from the converted config.
        return parameters.stream()
                .map(p -> {
                    ExperimentConfig experimentConfig = parameterConverter.convert(p);
                    return new HpoExperimentData(experimentConfig.getId())
                            .setParameters(p)
                            .setExperimentParameters(experimentConfig.getParameters())
                            .setIteration(iteration);
                })
                .collect(Collectors.toSet());
    }


    private Set<Parameters> initFirstIteration(List<Variable> variables, Parameters defaultParameters) {
        Set<Parameters> parametersSet = new LinkedHashSet<>();
        // Example: a configured count of 5 gives 5, while 0 or 2 gives 3.
        int initialSize = Math.max(hpoConfiguration.getNumberOfInitialExperiments(), MIN_INITIAL_EXPERIMENTS);

        // Only one source fills the set first. An initial configuration string wins over the
        // converter defaults, and the chooser samples the full initialSize only when neither
        // exists.
        if (StringUtils.isNotEmpty(initialConfiguration)) {
            parametersSet.add(ParamConverterUtil.toParameters(variables, initialConfiguration));
        } else if (defaultParameters != null) {
            parametersSet.add(defaultParameters);
        } else {
            parametersSet = chooser.initial(variables, initialSize);
        }

        // Tops up with chooser samples: initialSize 3 and one default set asks for 2 more. A
        // sample equal to one already in the set is absorbed, so the result can stay smaller.
        if (parametersSet.size() < initialSize) {
            parametersSet.addAll(chooser.initial(variables, initialSize - parametersSet.size()));
        }

        return parametersSet;
    }

    private Optional<IMlpClassifier> trainModel(List<Parameters> instances) {
        try {
            // Only results with a score of 0 or more are used for training; negative scores are
            // left out.
            final List<Parameters> filteredInstances = instances.stream()
                    .filter(instance -> instance.getScore() >= 0)
                    .collect(Collectors.toList());
            if (!filteredInstances.isEmpty()) {
                String classifierClass = MlpDl4JClassifier.class.getName();

                MemoryManagerService memoryManagerService = MemoryManagerService.getInstance();
                UUID trainId = UUID.randomUUID();
                // Reserves the configured memory under a fresh id. The finally below releases the
                // same amount with the same id, even when training throws.
                memoryManagerService.acquireMemory(hpoConfiguration.getTrainModelMemoryLimit(), "Train Model", trainId.toString());
                try {
                    logger.info("Train classifier {}", classifierClass);
                    // Created reflectively from the class name, so the classifier needs a
                    // no-argument constructor.
                    IMlpClassifier classifier = (IMlpClassifier) Class.forName(classifierClass).newInstance();
                    classifier.train(filteredInstances);
                    logger.info("Finish train {}", classifierClass);

                    return Optional.of(classifier);
                } finally {
                    memoryManagerService.releaseMemory(hpoConfiguration.getTrainModelMemoryLimit(), "Train Model", trainId.toString());
                }
            } else {
                logger.warn("Model cannot be trained - instance set is empty");
            }
        } catch (Exception e) {
            // Any failure, including in the memory calls, is logged and becomes an empty result.
            logger.error("Error during model training", e);
        }

        return Optional.empty();
    }
}
