/*
 * Rebalances a model's training file in place with a subclass-chosen balancer. process parses the
 * resample settings from JSON, asks the subclass for the balancer and file name, saves a copy of
 * the current file, then runs the balancer on it. Subclasses set modelDir, rebalanceConfigJson and
 * seed before process is called.
 */
package com.dorsadex.vds.nlp.rebalancing;

import com.dorsadex.nlp.uima.api.balancing.BaseBalancer;
import com.dorsadex.nlp.uima.api.balancing.resample.ResampleConfiguration;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseTrainingSetRebalancer {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    protected String modelDir;
    protected String rebalanceConfigJson;
    protected Long seed;

    protected abstract BaseBalancer createBalancer(ResampleConfiguration configuration);

    protected abstract String getTrainingFileName();

    public void process() {
        logger.info("Start rebalancing training set.");
        long start = System.currentTimeMillis();
        try {
            // Any failure in this block, including a config that does not deserialize to
            // ResampleConfiguration or a missing training file, is rethrown as SdkException.
            ResampleConfiguration resampleConfig = (ResampleConfiguration) JsonSerializationUtil.readObjectFromString(rebalanceConfigJson);
            BaseBalancer balancer = createBalancer(resampleConfig);
            String trainingFileName = getTrainingFileName();
            Path trainingDataPath = Paths.get(modelDir).resolve(trainingFileName).toAbsolutePath();
            // For modelDir /m and training-data.vw this gives /m/training-data.vw-unbalanced;
            // REPLACE_EXISTING lets a rerun overwrite the earlier copy.
            Path unbalancedFilePath = trainingDataPath.resolveSibling(trainingFileName + "-unbalanced");
            Files.copy(trainingDataPath, unbalancedFilePath, StandardCopyOption.REPLACE_EXISTING);
            // The same path goes in both arguments, so the copy above is what keeps the file as it
            // was before balancing.
            balancer.balance(trainingDataPath.toString(), trainingDataPath.toString());
        } catch (Exception e) {
            throw new SdkException(e);
        }
        long elapsedTime = System.currentTimeMillis() - start;
        logger.info("Finish rebalancing: {} (ms)", elapsedTime);
    }
}
