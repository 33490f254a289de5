/*
 * Records one finished experiment: loads its stored parameters, scores its evaluation output with
 * the configured score function, tags the result with the current iteration and writes it back
 * through the state service.
 */
package com.dorsadex.vds.workflow.task.hpo;

import com.dorsadex.nlp.uima.api.hpo.model.Parameters;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.score.ScoreFunction;
import com.dorsadex.vds.hpo.dto.HpoExperimentData;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Parameter;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task record the experiment result.
 */
public class CreateExperimentResultTask extends HpoFlowBaseTask {
    private static final Logger logger = LoggerFactory.getLogger(CreateExperimentResultTask.class);

    @Parameter("experimentId")
    private String experimentId;

    private ScoreFunction scoreFunction;

    @Override
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);
        // The score function is read once from the configuration here and reused on every execute
        // call.
        scoreFunction = hpoConfiguration.getCalcScoreFunc();
    }

    @Override
    public void execute() {
        Optional<Parameters> optionalParameters = experimentsStateService.readExperimentParameters(experimentId);
        // Without stored parameters, nothing is scored or written.
        if (!optionalParameters.isPresent()) {
            String msg = String.format("HPO[%s]: There is no parameters for experiment %s.", hpoId, experimentId);
            logger.error(msg);
            throw new IllegalStateException(msg);
        }
        Parameters parameters = optionalParameters.get();
        double score = calculateScore();
        parameters.setScore(score);

        // The iteration is read at write time, so the result is tagged with whatever iteration is
        // current when this task runs.
        HpoExperimentData results = new HpoExperimentData(experimentId)
                .setParameters(parameters)
                .setIteration(experimentsStateService.readCurrentIteration());
        experimentsStateService.writeSingleExperimentsResults(results);

        logger.info("HPO[{}]: Experiment {} finished with score {}", hpoId, experimentId, score);
    }

    private double calculateScore() {
        // Plain concatenation, so workingDir must end with a separator: "/data/hpo/" and "exp7"
        // give "/data/hpo/exp7/avg-evaluation-results.txt".
        String experimentWorkDir = workingDir + experimentId + "/";
        Path resultFilePath = Paths.get(experimentWorkDir, "avg-evaluation-results.txt");
        final double score;
        if (resultFilePath.toFile().exists()) {
            score = scoreFunction.score(resultFilePath.toFile());
        } else {
            String msg = String.format("HPO[%s]: There is no result file %s for experiment %s.", hpoId, resultFilePath.toString(), experimentId);
            logger.error(msg);
            // A missing result file is logged but not thrown, so the experiment is still recorded,
            // with score -1.
            score = -1;
        }
        return score;
    }

    public static Descriptor descriptor() {
        return new Descriptor();
    }

    /**
     * Fluent builder that sets the experimentId parameter read by the annotated field.
     */
    public static class Descriptor extends BaseDescriptor<CreateExperimentResultTask> {

        private Descriptor() {
            super(CreateExperimentResultTask.class);
        }

        public Descriptor experimentId(String experimentId) {
            parameter("experimentId", experimentId);
            return this;
        }
    }
}
