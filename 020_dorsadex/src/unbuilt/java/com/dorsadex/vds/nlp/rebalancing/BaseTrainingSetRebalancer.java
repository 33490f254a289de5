/*
 * Rebalances a training-set file in place. process parses rebalanceConfigJson into a
 * ResampleConfiguration, gets a balancer and the file name from the subclass, backs the file up
 * beside itself, then lets the balancer read and rewrite that same path. modelDir and
 * rebalanceConfigJson must be set before process runs. Any failure, including a missing file, is
 * rethrown as SdkException, and the finish time is then not logged.
 */
package com.dorsadex.vds.nlp.rebalancing;

import com.dorsadex.nlp.uima.api.balancing.BaseBalancer;
import com.dorsadex.nlp.uima.api.balancing.resample.ResampleConfiguration;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseTrainingSetRebalancer {

    private static final Logger logger = LoggerFactory.getLogger(BaseTrainingSetRebalancer.class);

    protected String modelDir;

    protected String rebalanceConfigJson;

    public void process() {
        logger.info("Start rebalancing training set.");
        final long startTime = System.currentTimeMillis();

        try {
            ResampleConfiguration rebalanceConfiguration = JsonSerializationUtil.readObjectFromString(rebalanceConfigJson);
            BaseBalancer balancer = createBalancer(rebalanceConfiguration);

            String trainingFileName = getTrainingFileName();
            Path tsFile = Paths.get(modelDir).resolve(trainingFileName).toAbsolutePath();
            // create copy of unbalanced training set
            Files.copy(tsFile, tsFile.resolveSibling(trainingFileName + "-unbalanced"), StandardCopyOption.REPLACE_EXISTING);
            // Source and target are the same path, so the copy made just before is the only kept
            // original. Because of REPLACE_EXISTING, a second run overwrites that backup with the
            // already balanced file.
            balancer.balance(tsFile.toString(), tsFile.toString());
        } catch (Exception e) {
            throw new SdkException(e);
        }

        final long endTime = System.currentTimeMillis();

        logger.info("Finish rebalancing: {} (ms)", (endTime - startTime));
    }

    protected abstract BaseBalancer createBalancer(ResampleConfiguration rebalanceConfig);

    protected abstract String getTrainingFileName();

}
