/*
 * Rebalances a training file in place by undersampling, keeping a copy of the original beside it.
 * The constructor derives four paths, two read from the training folder and two placed in the
 * output model folder, and holds them with the cost and seed for subclasses to pass to their
 * balancer. process() asks the subclass for the training file name, backs the file up, then lets
 * the subclass's balancer overwrite it.
 */
package com.dorsadex.vds.nlp.rebalancing.undersampling;

import com.dorsadex.nlp.uima.api.balancing.BaseBalancer;
import com.dorsadex.nlp.uima.util.UndersamplingPathsConfiguration;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseIeUndersamplingTrainingSetRebalancer {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    protected final double searchModelCost;
    /**
     * Built once in the constructor and read by subclasses when they create their balancer.
     */
    protected UndersamplingPathsConfiguration undersamplingPathsConfiguration;
    protected final Long seed;
    private final Path outputModelFolder;

    public BaseIeUndersamplingTrainingSetRebalancer(
            Path trainingFolder,
            Path outputModelFolder,
            double searchModelCost,
            Long seed
    ) {
        this.outputModelFolder = outputModelFolder;
        this.searchModelCost = searchModelCost;

        // The model and input encoders are read from the training folder, while the encoders
        // output and outcome lookup go to the output model folder.
        Path modelPath = trainingFolder.resolve("model.liblinear");
        Path encodersFile = trainingFolder.resolve("encoders.ser");
        Path encodersOutput = outputModelFolder.resolve("encoders.ser");
        Path outcomeLookupFile = outputModelFolder.resolve("outcome-lookup.txt");
        undersamplingPathsConfiguration = new UndersamplingPathsConfiguration(
                modelPath, encodersFile, encodersOutput, outcomeLookupFile);
        this.seed = seed;
    }

    public void process() {
        logger.info("Start rebalancing training set.");

        long startTime = System.currentTimeMillis();
        try {
            String trainingFileName = getTrainingFileName();
            Path trainingFilePath = outputModelFolder.resolve(trainingFileName).toAbsolutePath();
            // Example: training-data.vw gets the backup training-data.vw-unbalanced in the same
            // folder.
            Path trainingFileUnbalancedPath = trainingFilePath.resolveSibling(trainingFileName + "-unbalanced");
            // The copy must come first because the balancer writes its result over the same path;
            // REPLACE_EXISTING lets a rerun overwrite an earlier backup.
            Files.copy(trainingFilePath, trainingFileUnbalancedPath, StandardCopyOption.REPLACE_EXISTING);

            BaseBalancer balancer = createBalancer();
            // Input and output are the same path, so the original file is replaced by the balanced
            // one.
            balancer.balance(trainingFilePath.toString(), trainingFilePath.toString());
        } catch (Exception e) {
            // Any failure, whether from the copy, the subclass hooks or the balancer, is rethrown
            // as SdkException, and the finish time is then not logged.
            throw new SdkException(e);
        }
        long balancingTime = System.currentTimeMillis() - startTime;
        logger.info("Finish rebalancing: {} (ms)", balancingTime);
    }

    private static UndersamplingPathsConfiguration createPathsConfiguration(Path trainingFolder, Path outputModelFolder) {
        Path modelPath = trainingFolder.resolve("model.liblinear");
        Path encodersFile = trainingFolder.resolve("encoders.ser");
        Path encodersOutput = outputModelFolder.resolve("encoders.ser");
        Path outcomeLookupFile = outputModelFolder.resolve("outcome-lookup.txt");
        return new UndersamplingPathsConfiguration(modelPath, encodersFile, encodersOutput, outcomeLookupFile);
    }

    protected abstract BaseBalancer createBalancer();

    /**
     * Resolved against the output model folder, and also used to form the backup's name.
     */
    protected abstract String getTrainingFileName();
}
