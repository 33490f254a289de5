/*
 * Trains a LIBLINEAR model from a problem file on disk and turns its per-class outputs into named,
 * sigmoid-squashed scores, which subclasses then turn into outcomes. The constructor parses the
 * inherited argument list once, and that parser supplies both the solver parameters and the bias.
 * train reads the problem with that bias, fits the model and stores it. predictOutcomesScores
 * reads the stored model, so train must run first or the model field is still null. Each score map
 * keeps the model's label order and names every label through the inherited trainOutcomeNumToStr
 * map.
 */
package com.dorsadex.automl.search.hpo.liblinear;

import com.dorsadex.automl.search.hpo.AlgorithmEstimatorConfiguration;
import com.dorsadex.automl.search.hpo.AlgorithmHpoOutcomeCalculator;
import com.dorsadex.automl.search.hpo.AlgorithmParamEstimator;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import de.bwaldvogel.liblinear.Feature;
import de.bwaldvogel.liblinear.FeatureNode;
import de.bwaldvogel.liblinear.InvalidInputDataException;
import de.bwaldvogel.liblinear.Linear;
import de.bwaldvogel.liblinear.Model;
import de.bwaldvogel.liblinear.Parameter;
import de.bwaldvogel.liblinear.Problem;
import de.bwaldvogel.liblinear.Train;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LiblinearAlgorithmParamEstimator extends AlgorithmParamEstimator {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Built from algorithmParams in the constructor, which relies on the superclass constructor
     * having already filled that list; train reads the solver parameters from it and readProblem
     * reads the bias.
     */
    private LiblinearArgumentParser parser;

    private Model model;

    public LiblinearAlgorithmParamEstimator(AlgorithmEstimatorConfiguration configuration,
                                            AlgorithmHpoOutcomeCalculator calculator) {
        super(configuration, calculator);
        this.parser = new LiblinearArgumentParser(algorithmParams.toArray(new String[0]));
    }

    @Override
    protected void train() {
        Parameter parameter = parser.parseParameter();
        Problem trainProblem = readProblem();
        Linear.disableDebugOutput();
        this.model = Linear.train(trainProblem, parameter);
    }

    @Override
    protected List<Map<String, Double>> predictOutcomesScores(List<FeatureNode[]> instancesFeatures) {
        int countExperiments = instancesFeatures.size();
        int countClasses = model.getNrClass();
        int[] labels = model.getLabels();
        // The model labels are the outcome numbers seen in training, so mapping them once gives
        // the class name for each score index; for example, labels [3, 1] name score 0 after
        // outcome 3 and score 1 after outcome 1.
        List<String> trainClasses = Arrays.stream(labels)
                .mapToObj(trainOutcomeNumToStr::get)
                .collect(Collectors.toList());
        List<Map<String, Double>> experimentToClassScores = new ArrayList<>(countExperiments);

        for (FeatureNode[] instancesFeature : instancesFeatures) {


            double[] predictedScores = predictScores(instancesFeature, countClasses);
            double[] normalizedScores = normalizeScores(predictedScores);


            Map<String, Double> classToScore = getClassToScore(trainClasses, normalizedScores);
            experimentToClassScores.add(classToScore);
        }

        return experimentToClassScores;
    }

    private double[] predictScores(Feature[] x, int countClasses) {
        double[] scores = new double[countClasses];

        // A probability model fills per-class probabilities; other models fill raw decision
        // values. The caller squashes either kind the same way.
        if (model.isProbabilityModel()) {
            Linear.predictProbability(model, x, scores);
        } else {
            Linear.predictValues(model, x, scores);
        }

        return scores;
    }

    private Map<String, Double> getClassToScore(List<String> labels, double[] predictedScore) {
        Map<String, Double> classToWeight = new LinkedHashMap<>();

        // Labels and scores share indices because both follow the model's class order. If two
        // outcome numbers map to the same label string, only the later score is kept.
        for (int ind = 0; ind < labels.size(); ind++) {
            classToWeight.put(labels.get(ind), predictedScore[ind]);
        }

        return classToWeight;
    }

    private Problem readProblem() {
        double bias = parser.parseBias();
        File modelFile = getTrainModelFile(trainProblemFolder);

        try {
            // Read and format errors are both rethrown as an SdkException that carries only the
            // file path, not the original exception.
            return Train.readProblem(modelFile, bias);
        } catch (IOException | InvalidInputDataException e) {
            logger.warn("Problem file={} cannot be read", modelFile);
            throw new SdkException(String.format("Problem file=%s cannot be read", modelFile));
        }
    }

    private double[] normalizeScores(double[] scores){
        double[] normalizedScores = new double[scores.length];

        for (int i=0; i<scores.length; i++){
            normalizedScores[i] = normalize(scores[i]);
        }

        return normalizedScores;
    }


    // logistic sigmoid, maps any score into (0, 1)
    private double normalize(double score){
        // For example, a score of 0 gives 0.5, a score of 2 gives about 0.88 and a score of -2
        // gives about 0.12. Because the function is increasing, the ranking between classes does
        // not change.
        return 1 / (1 + Math.exp(-score));
    }

}
