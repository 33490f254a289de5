/*
 * Runs a Python-backed classifier as one hyperparameter trial over liblinear-format training data.
 * The constructor gives each estimator its own folder under trainProblemFolder, named by a random
 * integer and holding a copy of training-data.liblinear. train builds a fresh classifier from the
 * template's serializer and the key/value algorithm parameters, initialises it and fits it on the
 * data in that folder. predictOutcomesScores converts feature nodes into named features and maps
 * the predicted labels back to outcome names. cleanUp closes the classifier and deletes the
 * folder; it must follow train, because the classifier field is set only there.
 */
package com.dorsadex.automl.search.hpo.python;

import com.dorsadex.automl.search.hpo.AlgorithmEstimatorConfiguration;
import com.dorsadex.automl.search.hpo.AlgorithmHpoOutcomeCalculator;
import com.dorsadex.automl.search.hpo.AlgorithmParamEstimator;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.ml.Prediction;
import com.dorsadex.vds.sdk.api.ml.PredictionResult;
import com.dorsadex.vds.sdk.api.ml.dataset.DatasetFormatType;
import com.dorsadex.vds.sdk.api.ml.dataset.Record;
import com.dorsadex.vds.sdk.api.ml.serialize.SerializableModel;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.ml.python.BasePythonClassifier;
import com.dorsadex.vds.sdk.ml.python.BasePythonClassifierSerializer;

import de.bwaldvogel.liblinear.FeatureNode;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PythonAlgorithmParamEstimator extends AlgorithmParamEstimator {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Shared by all instances. nextInt can return a negative number, so a folder name such as
     * "-42" is possible.
     */
    private static Random random;

    static {
        random = new Random();
    }

    /**
     * Read only for its serializable-model metadata; the classifier that is trained and queried is
     * the separate one built in train.
     */
    private BasePythonClassifier fixedClassifier;

    private BasePythonClassifier classifier;

    private Path experimentFolder;

    public PythonAlgorithmParamEstimator(AlgorithmEstimatorConfiguration estimatorConfiguration,
                                         AlgorithmHpoOutcomeCalculator calculator,
                                         BasePythonClassifier classifier){
        super(estimatorConfiguration, calculator);
        this.fixedClassifier = classifier;
        // The folder exists from construction onward, and only cleanUp removes it.
        this.experimentFolder = prepareExperimentFolder();
    }

    @Override
    protected void train() {
        Map<String, String> parameters = convertParameters();

        BasePythonClassifierSerializer<BasePythonClassifier> serializer = getClassifierSerializer();

        // The parameters are handed to the serializer while it loads, so they shape the new
        // classifier before init and fit run.
        this.classifier = serializer.loadFromMap(experimentFolder, parameters);
        this.classifier.init();


        // The data is read as SVM format with one-based feature indices, matching the liblinear
        // file copied into the folder.
        this.classifier.fit(getTrainModelFile(experimentFolder).toPath(), DatasetFormatType.SVM_ONE_BASED);
    }


    @Override
    protected List<Map<String, Double>> predictOutcomesScores(List<FeatureNode[]> instancesFeatures) {
        int countExperiments = instancesFeatures.size();

        List<Map<String, Double>> experimentToClassScores = new ArrayList<>(countExperiments);
        for (FeatureNode[] featureNodes : instancesFeatures) {
            List<Feature> instanceFeatures = Arrays.stream(featureNodes)
                    .map(featureNode -> new Feature("" + featureNode.getIndex(), featureNode.getValue()))
                    .collect(Collectors.toList());

            Prediction prediction = classifier.predict(new Record.Builder()
                    .features(instanceFeatures)
                    .build());

            List<PredictionResult> predictionResults = prediction.getResults();

            // predicted labels are zero-based, training outcome numbers are one-based
            Map<String, Double> classToScore = predictionResults.stream()
                    .collect(Collectors.toMap(it -> trainOutcomeNumToStr.get(Integer.parseInt(it.getLabel()) + 1),
                            it -> it.getScore().doubleValue()));

            experimentToClassScores.add(classToScore);
        }

        return experimentToClassScores;
    }


    @Override
    protected void cleanUp(){
        // The classifier is closed before its folder is deleted. A failed delete is only logged,
        // so cleanUp does not throw for it.
        this.classifier.close();
        cleanUpExperimentModel(experimentFolder);
    }

    private Path prepareExperimentFolder(){
        Path experimentPath = trainProblemFolder.resolve("" + random.nextInt());

        try{
            FileUtils.forceMkdir(experimentPath.toFile());

            // Only this one file is copied; training reads from the experiment folder, not from
            // trainProblemFolder.
            FileUtils.copyFileToDirectory(trainProblemFolder.resolve("training-data.liblinear").toFile(),
                    experimentPath.toFile());

        } catch (IOException e){
            logger.warn("Experiment folder cannot be prepared");
            throw new SdkException("Experiment folder cannot be prepared");
        }

        return experimentPath;
    }

    private BasePythonClassifierSerializer<BasePythonClassifier> getClassifierSerializer(){
        SerializableModel serializableModel = fixedClassifier.getSerializableModel();
        try {

            // The serializer class comes from the template's SerializableModel value and must have
            // a no-argument constructor; any reflection failure becomes an SdkException.
            return (BasePythonClassifierSerializer) serializableModel.value().getDeclaredConstructor().newInstance();
        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            logger.warn("Classifier serializer cannot be read for {}", fixedClassifier);
            throw new SdkException("Classifier serializer cannot be read");
        }
    }

    private Map<String, String> convertParameters(){
        Map<String, String> params = new HashMap<>();

        // The list is read as alternating name and value entries: ["C", "1.0", "penalty", "l2"]
        // gives {C=1.0, penalty=l2}. An odd trailing entry is ignored, and a repeated name keeps
        // its last value.
        for (int i=0; i<algorithmParams.size()-1; i+=2){
            params.put(algorithmParams.get(i), algorithmParams.get(i+1));
        }

        return params;
    }


    private void cleanUpExperimentModel(Path experimentFolder){
        try {
            FileUtils.deleteDirectory(experimentFolder.toFile());
        } catch (IOException e) {
            logger.warn("Experiment directory {} cannot be clean up", experimentFolder);
        }

    }



}
