/*
 * Copies hyperparameter-optimization settings from a ConfigurationContext onto an
 * MlpExtendedHpoConfiguration builder. Each parameter is converted by ParameterConvertionUtils
 * into an Optional and applied only when present, so an absent value leaves that builder setting
 * untouched. Only the time limit has a fallback, a ZooKeeper setting. The score function is
 * resolved separately by getScoreFunction, which recognizes only the fbeta name and reports
 * problems by logging, not by throwing.
 */
package com.dorsadex.vds.util;

import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.vds.nlp.model.configuration.hpo.MlpExtendedHpoConfiguration;
import com.dorsadex.vds.sdk.api.hpo.ScoreFunction;
import com.dorsadex.vds.sdk.api.hypermodel.ConfigurationContext;
import com.dorsadex.vds.sdk.hpo.score.FBetaScoreFunction;
import com.dorsadex.vds.zookeeper.ZookeeperSettings;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.math3.util.Precision;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HpoConfigurationUtils {

    /**
     * The only score function name getScoreFunction turns into a function; any other non-null name
     * is logged as unknown.
     */
    public static final String HPO_SCORE_FUNCTION_FBETA = "fbeta";
    private static final Logger logger = LoggerFactory.getLogger(HpoConfigurationUtils.class);

    private HpoConfigurationUtils() {
        //hiding default constructor
    }

    /**
     * Fill configuration using parameters from context.
     *
     * @param configuration hpo mlp configuration
     * @param context       configuration context
     */
    public static void fillFromParameters(MlpExtendedHpoConfiguration.Builder configuration, ConfigurationContext context) {
        Optional<Double> targetScore = ParameterConvertionUtils.getAsDouble(context.getParameter("hpo.targetScore"));
        targetScore.ifPresent(configuration::targetScore);
        Optional<Long> timeLimit = ParameterConvertionUtils.getAsLong(context.getParameter("hpo.timeLimit"));
        if (timeLimit.isPresent()) {
            // The context value is read as whole seconds.
            configuration.timeLimit(timeLimit.get(), TimeUnit.SECONDS);
        } else {
            // Used only when the context gives no time limit. Zero is the default, so when the
            // ZooKeeper key is missing, zero or negative, no limit is set. Example: parameter
            // absent and ZooKeeper value 3600 give timeLimit(3600, SECONDS).
            int zkHpoTimeLimit = ZookeeperSettings.getValueAsInt("/eval/hpo/model/timeLimit", 0);
            if (zkHpoTimeLimit > 0) {
                configuration.timeLimit(zkHpoTimeLimit, TimeUnit.SECONDS);
            }
        }
        // Keys are matched exactly and do not all share the "hpo." prefix, as here and for
        // hpoIterationLimit and trainModelMemoryLimit below.
        Optional<Integer> maxNumOfExperiments = ParameterConvertionUtils.getAsInteger(context.getParameter("hpoMaxNumOfExp"));
        maxNumOfExperiments.ifPresent(configuration::maxExperimentsTotal);
        Optional<Integer> maxExperimentsWithSameScore = ParameterConvertionUtils.getAsInteger(context.getParameter("hpo.maxIterWithSameScore"));
        maxExperimentsWithSameScore.ifPresent(configuration::maxExperimentsWithSameScore);
        // Empty when no score function is configured or the configuration is incomplete; the
        // builder then keeps its own score function.
        Optional<ScoreFunction> scoreFunction = getScoreFunction(context);
        scoreFunction.ifPresent(configuration::scoreFunction);

        Optional<Integer> numOfInitialExp = ParameterConvertionUtils.getAsInteger(context.getParameter("hpo.numOfInitialExp"));
        numOfInitialExp.ifPresent(configuration::numberOfInitialExperiments);

        Optional<Integer> batchSize = ParameterConvertionUtils.getAsInteger(context.getParameter("hpo.batchSize"));
        batchSize.ifPresent(configuration::batchSize);

        Optional<Integer> numberOfIteration = ParameterConvertionUtils.getAsInteger(context.getParameter("hpoIterationLimit"));
        numberOfIteration.ifPresent(configuration::maxNumberOfIterations);

        Optional<Integer> trainModelMemoryLimit = ParameterConvertionUtils.getAsInteger(
                context.getParameter("trainModelMemoryLimit"));
        trainModelMemoryLimit.ifPresent(configuration::trainMemoryLimit);
    }

    /**
     * Returns an FBetaScoreFunction only when hpo.scoreFunction is "fbeta" and a beta can be read.
     * A missing beta or an unknown name is logged as an error and yields empty, and an absent name
     * yields empty without logging.
     */
    public static Optional<ScoreFunction> getScoreFunction(ConfigurationContext context) {
        String scoreFunction = context.getParameterAsString("hpo.scoreFunction");

        // Comparing from the constant side lets an absent (null) parameter fall through without a
        // NullPointerException.
        if (HPO_SCORE_FUNCTION_FBETA.equals(scoreFunction)) {
            Optional<Double> beta = ParameterConvertionUtils.getAsDouble(context.getParameter("hpo.scoreFunction.fbeta.beta"));
            if (beta.isPresent()) {
               // Beta is rounded to four decimals, so 0.123456 becomes 0.1235.
               return Optional.of(new FBetaScoreFunction(Precision.round(beta.get(), 4)));
            } else {
                logger.error("Parameter {} is not defined for fbeta score function.", "hpo.scoreFunction.fbeta.beta");
            }
        } else if (scoreFunction != null) {
            logger.error("Unknown parameter {} value {}.", "hpo.scoreFunction", scoreFunction);
        }
        return Optional.empty();
    }
}
