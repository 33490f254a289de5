/*
 * Chooses the experiment initializer for the configuration's HPO type. Only MLP is handled and
 * yields an MlpHpoExperimentInitializer; any other type, null included, ends in an
 * IllegalArgumentException.
 */
package com.dorsadex.vds.workflow.task.hpo.chooser;

import com.dorsadex.nlp.uima.hyper.parameter.optimization.HpoType;
import com.dorsadex.vds.hpo.state.HpoExperimentsStateService;
import com.dorsadex.vds.nlp.model.configuration.hpo.HpoConfigurationAdapter;

public final class HpoExperimentInitializerFactory {

    /**
     * Private constructor, so only the static create method is used.
     */
    private HpoExperimentInitializerFactory() {}

    public static HpoExperimentInitializer create(HpoExperimentsStateService experimentsStateService,
                                                  HpoConfigurationAdapter hpoConfiguration) {
        HpoType hpoType = hpoConfiguration.getHpoType();
        if (HpoType.MLP == hpoType) {
            return new MlpHpoExperimentInitializer(experimentsStateService, hpoConfiguration);
        }
        throw new IllegalArgumentException("Unknown case for hpo type '" + hpoType + "'");
    }

}
