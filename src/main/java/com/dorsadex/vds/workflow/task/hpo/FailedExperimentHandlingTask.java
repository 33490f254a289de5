/*
 * Records a failed HPO experiment. After init creates a state service over the working directory,
 * execute reads the experiment's stored parameters and sets their score to a fixed failure value.
 * It then writes them back as that experiment's result, tagged with the iteration the state
 * service currently reports. init must run before execute, because the state service is only
 * created there.
 */
package com.dorsadex.vds.workflow.task.hpo;

import com.dorsadex.nlp.uima.api.hpo.model.Parameters;
import com.dorsadex.nlp.uima.workflow.task.BaseTask;
import com.dorsadex.vds.hpo.dto.HpoExperimentData;
import com.dorsadex.vds.hpo.state.HpoExperimentsStateService;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Parameter;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FailedExperimentHandlingTask extends BaseTask {

    private static final Logger logger = LoggerFactory.getLogger(FailedExperimentHandlingTask.class);

    public static final String PARAM_WORKING_DIR = "workingDir";

    /**
     * Every failed experiment gets this score. HpoStatus also starts its best score at the same
     * -1.0.
     */
    private static final double FAILED_EXPERIEMNT_SCORE = -1.0;

    @Parameter(PARAM_WORKING_DIR)
    private String workingDir;

    @Parameter("experimentId")
    private String experimentId;

    @Parameter("hyperModelClass")
    private String hyperModelClass;

    private HpoExperimentsStateService hpoStateService;

    @Override
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);
        hpoStateService = new HpoExperimentsStateService(workingDir);
    }

    @Override
    public void execute() {
        Optional<Parameters> optionalParameters = hpoStateService.readExperimentParameters(experimentId);
        // Missing parameters are fatal: the message is logged, then thrown as an
        // IllegalStateException, so no result is written for the experiment.
        if (!optionalParameters.isPresent()) {
            String msg = String.format("HPO: There is no parameters for experiment %s.", experimentId);
            logger.error(msg);
            throw new IllegalStateException(msg);
        }

        Parameters parameters = optionalParameters.get();
        parameters.setScore(FAILED_EXPERIEMNT_SCORE);

        // The iteration is read at the moment the result is built, so the failure is filed under
        // whatever iteration is current when this task runs.
        HpoExperimentData results =
                new HpoExperimentData(experimentId)
                        .setParameters(parameters)
                        .setIteration(hpoStateService.readCurrentIteration());
        hpoStateService.writeSingleExperimentsResults(results);
    }

    public static class Descriptor extends TaskDescriptor<FailedExperimentHandlingTask> {

        public Descriptor() {
            super(FailedExperimentHandlingTask.class);
        }

        /**
         * Narrows the inherited setter's return type so a chain keeps the Descriptor methods. The
         * cast holds as long as super.parameter returns this same descriptor.
         */
        public Descriptor parameter(String name, String value) {
            return (Descriptor) super.parameter(name, value);
        }

        public Descriptor workingDir(String workingDir) {
            return parameter(PARAM_WORKING_DIR, workingDir);
        }
    }
}
