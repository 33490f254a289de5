/*
 * Base for composers of training workflows. init reads the hypermodel class name from the
 * parameters, instantiates it and asks it for a configuration provider. It merges the provider's
 * global parameters with the supplied ones into composerParameters and parses the optional field
 * definitions. Subclasses then read settings through the protected getters, which all go to
 * composerParameters. They also read fixed configuration data from the hypermodel, such as the
 * parser, statistics calculators and post-processors. The getters rely on init having run, since
 * hypermodel and composerParameters stay null until it does.
 */
package com.dorsadex.vds.composer;

import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.nlp.uima.workflow.model.IConfigurationsProvider;
import com.dorsadex.spa.core.workflow.composer.BaseProcessWorkflowComposer;
import com.dorsadex.spa.core.workflow.util.JsonSerializationUtil;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;
import com.dorsadex.vds.sdk.api.ml.Classifier;
import com.dorsadex.vds.sdk.api.ml.ParamGridClassifier;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;

public abstract class TrainingWorkflowComposer extends BaseProcessWorkflowComposer {

    protected String hyperModelClass;
    protected Hypermodel hypermodel;
    protected IConfigurationsProvider configuration;
    @Nullable
    protected List<FieldInfo> fields;
    @Nullable
    protected String fieldsJson;
    protected String executionMode;
    protected String egid;
    protected ComposerParameters composerParameters;

    @Override
    protected void init(String workflowName, Map<String, Object> params) throws Exception {
        super.init(workflowName, params);
        hyperModelClass = (String) params.get("hyperModelClass");
        // getDeclaredConstructor() needs a no-arg constructor; otherwise NoSuchMethodException
        // propagates out of init.
        hypermodel = (Hypermodel) Class.forName(hyperModelClass).getDeclaredConstructor().newInstance();
        configuration = hypermodel.getConfigurationsProvider(params);
        // Must come after configuration is assigned, because combineParameters reads
        // configuration.getGlobalParameters(); swapping these two lines would throw
        // NullPointerException.
        composerParameters = combineParameters(params);
        egid = (String) params.get("experimentGroupId");
        // When the key is absent, fields and fieldsJson stay null, hence the @Nullable markers.
        if (params.containsKey("fields")) {
            fieldsJson = (String) params.get("fields");
            // The parsed field structure is passed through FieldInfoUtils.getAllChildren before
            // being stored.
            fields = FieldInfoUtils.getAllChildren(FieldInfoJsonUtils.fromJson(fieldsJson));
        }
        executionMode = (String) params.get("executionMode");
    }

    /**
     * Same reflective instantiation as in init, but returns a fresh instance and does not store
     * it.
     */
    protected Hypermodel getHypermodel(Map<String, Object> params)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException {
        String modelClassName = (String) params.get("hyperModelClass");
        return (Hypermodel) (Class.forName(modelClassName).getDeclaredConstructor().newInstance());
    }

    protected boolean isClassifierParamGridAvailable(Classifier classifier) {
        // False for any classifier that is not a ParamGridClassifier, and for one that reports no
        // grid.
        return classifier instanceof ParamGridClassifier && ((ParamGridClassifier) classifier).isParamGridAvailable();
    }

    protected AutoMLDocumentParser getParser() {
        // The hypermodel is asked again on each call; nothing is cached here.
        return getFixedConfigurationData().getAutoMlParser();
    }

    protected String getStatisticsCalculators() {
        // Yields null when the calculator list is null or empty, not "[]".
        return getParamAsJson(getFixedConfigurationData().getStatisticsCalculators());
    }

    protected String getPostProcessors() {
        return getParamAsJson(getFixedConfigurationData().getPostProcessors());
    }

    private ComposerParameters combineParameters(Map<String, Object> params) {
        // Supplied params override the hypermodel globals. For example, globals {a=1, b=2} with
        // params {b=3, c=null} give {a=1, b=3}: a param given as null counts as not given.
        Map<String, Object> combinedParams = new HashMap<>(configuration.getGlobalParameters());
        // Raw entries such as hyperModelClass and experimentGroupId also land in the merged map.
        params.entrySet().stream().filter(e -> e.getValue() != null).forEach(e -> combinedParams.put(e.getKey(), e.getValue()));

        return new ComposerParameters(combinedParams);
    }

    private ConfigurationData getFixedConfigurationData() {
        // params here is the inherited field, not a method argument.
        return hypermodel.getFixedConfigurationData(params);
    }

    protected <T> String getParamAsJson(List<T> entities) {
        String jsonParam = null;
        if (CollectionUtils.isNotEmpty(entities)) {
            // The list is copied into an ArrayList before serializing.
            jsonParam = JsonSerializationUtil.writeObjectToString(new ArrayList<>(entities));
        }
        return jsonParam;
    }

    protected String getParamAsString(String name) {
        // These getters read the merged map, so a global default is returned when the caller
        // supplied nothing.
        return composerParameters.getParamAsString(name);
    }

    protected boolean getParamAsBool(String name, boolean defaultValue) {
        return composerParameters.getParamAsBool(name, defaultValue);
    }

    protected int getParamAsInt(String name, int defaultValue) {
        return composerParameters.getParamAsInt(name, defaultValue);
    }

    protected Integer getParamAsInteger(String name) {
        return composerParameters.getParamAsInteger(name);
    }

    /**
     * Returns the composer parameter value if it is set, otherwise the value from the configuration data.
     * Returns null if neither of them defines the parameter.
     */
    protected Object getParameterValue(ConfigurationData configuration, ComposerParameters composerParameters, String paramterName) {
        Object configurationParameterValue = configuration != null ? configuration.getParameter(paramterName) : null;
        Object composerParameterValue = composerParameters != null ? composerParameters.getParam(paramterName) : null;
        Object returnValue;
        // Only null falls through to the configuration, so a composer value of 0 or false still
        // beats a configuration value of 5 or true.
        if (composerParameterValue != null) {
            returnValue = composerParameterValue;
        } else {
            returnValue = configurationParameterValue;
        }
        return returnValue;
    }
}
