/*
 * Gives HPO flow tasks a shared setup. init publishes the resources directory to the shared
 * component context when one is given, creates the hypermodel from its class name by reflection,
 * derives the HPO configuration from that hypermodel, and opens the experiments state service on
 * the working directory. Subclasses use these protected fields in execute, so init must finish
 * first. The nested abstract descriptor provides chained setters for the four parameters that all
 * these tasks share.
 */
package com.dorsadex.vds.workflow.task.hpo;

import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.nlp.uima.workflow.model.IConfigurationsProvider;
import com.dorsadex.nlp.uima.workflow.task.BaseEngineTask;
import com.dorsadex.vds.hpo.state.HpoExperimentsStateService;
import com.dorsadex.vds.nlp.model.configuration.hpo.HpoConfigurationAdapter;
import com.dorsadex.vds.nlp.uima.model.lifecycle.ComponentContext;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Parameter;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.Task;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor;

import java.nio.file.Paths;
import java.util.Map;

public abstract class HpoFlowBaseTask extends BaseEngineTask {

    private static final String PARAM_WORKING_DIR = "workingDir";
    public static final String PARAM_RESOURCES_DIR = "resourcesDir";

    @Parameter("hyperModelClass")
    protected String hyperModelClass;

    @Parameter("hpoId")
    protected String hpoId;

    @Parameter(PARAM_WORKING_DIR)
    protected String workingDir;

    @Parameter(PARAM_RESOURCES_DIR)
    protected String resourcesDir;

    protected Hypermodel hypermodel;
    protected HpoConfigurationAdapter hpoConfiguration;
    protected HpoExperimentsStateService experimentsStateService;

    @Override
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);

        // When no resources directory is given, nothing is written to the component context.
        if (resourcesDir != null) {
            ComponentContext.getInstance().initParameter("resourcesPath", Paths.get(resourcesDir));
        }

        // The named class needs an accessible no-argument constructor. An unknown class or a
        // failing constructor escapes init as an exception.
        hypermodel = (Hypermodel) Class.forName(hyperModelClass).newInstance();

        // Must follow the line above, because the configuration is read from the hypermodel just
        // created.
        hpoConfiguration = getHpoConfiguration(hypermodel);
        experimentsStateService = new HpoExperimentsStateService(workingDir);
    }

    private HpoConfigurationAdapter getHpoConfiguration(Hypermodel hypermodel) throws Exception {
        // The provider receives the inherited params map, so its configuration can depend on the
        // task's parameters.
        IConfigurationsProvider configurationsProvider = hypermodel.getConfigurationsProvider(params);
        // The adapter is built from the HPO section of the provider's configuration data.
        HpoConfigurationAdapter config = HpoConfigurationAdapter.createHpoConfigurationAdapter(
                configurationsProvider.getConfigurationData().getHpoConfiguration());
        // The group id is the hypermodel's simple class name; for example, a class a.b.TextModel
        // gives the group id TextModel.
        config.setGroupId(hypermodel.getClass().getSimpleName());
        // Dimensions come from the provider itself and are set after the adapter is created.
        config.setDimensions(configurationsProvider.getDimensions());
        return config;
    }

    public abstract static class BaseDescriptor<T extends Task> extends TaskDescriptor<T> {

        protected BaseDescriptor(Class<T> taskClass) {
            super(taskClass);
        }

        /**
         * These setters return the BaseDescriptor type, so subclass methods such as splitByTagDir
         * must be called before any of them in a chain.
         */
        public BaseDescriptor hyperModelClass(String hyperModelClass) {
            parameter("hyperModelClass", hyperModelClass);
            return this;
        }

        public BaseDescriptor hpoId(String hpoId) {
            parameter("hpoId", hpoId);
            return this;
        }

        public BaseDescriptor workingDir(String workingDir) {
            parameter(PARAM_WORKING_DIR, workingDir);
            return this;
        }

        public BaseDescriptor resourcesDir(String resourcesDir) {
            parameter(HpoFlowBaseTask.PARAM_RESOURCES_DIR, resourcesDir);
            return this;
        }

    }
}
