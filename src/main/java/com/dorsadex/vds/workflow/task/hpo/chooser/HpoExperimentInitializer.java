/*
 * Abstract base for components that build the set of experiment data for one HPO round. It keeps
 * the experiments state service and the configuration adapter for subclasses, and each subclass
 * builds its experiments in prepareExperimentsData.
 */
package com.dorsadex.vds.workflow.task.hpo.chooser;

import com.dorsadex.vds.hpo.dto.HpoExperimentData;
import com.dorsadex.vds.hpo.state.HpoExperimentsStateService;
import com.dorsadex.vds.nlp.model.configuration.hpo.HpoConfigurationAdapter;

import java.util.Set;

public abstract class HpoExperimentInitializer {

    protected HpoExperimentsStateService experimentsStateService;
    protected HpoConfigurationAdapter hpoConfiguration;

    public HpoExperimentInitializer(HpoExperimentsStateService experimentsStateService,
                                    HpoConfigurationAdapter hpoConfiguration) {
        this.experimentsStateService = experimentsStateService;
        this.hpoConfiguration = hpoConfiguration;
    }

    public abstract Set<HpoExperimentData> prepareExperimentsData() throws Exception;
}
