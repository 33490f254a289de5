/*
 * Composes a ProcessWorkflow as a template: composeWorkflow runs init, then the subclass's
 * mainFlow, then returns the root flow. init loads the hypermodel by class name, merges
 * parameters, reads fields, the experiment group and the execution mode, and creates the shared
 * ComposerContext. The add helpers then append nodes at the context's current position, while the
 * getParam helpers read the merged parameters. init must run before any helper, because the
 * context and merged parameters only exist after it.
 */
package com.dorsadex.vds.composer;

import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.builder.IPipelineBuilder;
import com.dorsadex.nlp.uima.workflow.builder.PipelineDescriptor;
import com.dorsadex.nlp.uima.workflow.composer.BaseWorkflowComposer;
import com.dorsadex.nlp.uima.workflow.composer.ProcessWorkflow;
import com.dorsadex.nlp.uima.workflow.composer.flow.Flow;
import com.dorsadex.nlp.uima.workflow.composer.flow.node.Choice;
import com.dorsadex.nlp.uima.workflow.composer.flow.node.TaskNode;
import com.dorsadex.nlp.uima.workflow.composer.flow.node.UimaTaskNode;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.nlp.uima.workflow.model.IConfigurationsProvider;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.vds.composer.context.ChoiceContext;
import com.dorsadex.vds.composer.context.ComposerContext;
import com.dorsadex.vds.composer.context.LoopContext;
import com.dorsadex.vds.composer.context.ParallelFlowContext;
import com.dorsadex.vds.composer.context.SubProcessContext;
import com.dorsadex.vds.composer.context.SubProcessWithErrorHandlingContext;
import com.dorsadex.vds.composer.context.TaskContext;
import com.dorsadex.vds.hypermodel.util.HypermodelUtils;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.Task;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;
import com.dorsadex.vds.util.cluster.ExecutionType;
import com.dorsadex.vds.workflow.task.common.EmptyTask;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ContextualWorkflowComposer extends BaseWorkflowComposer {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    // Common
    protected String hyperModelClass;
    protected Hypermodel hypermodel;
    protected IConfigurationsProvider configuration;
    /**
     * False when "cluster.job.train.root.allInOneJob" is true; it also decides whether MESOS mode
     * is kept.
     */
    protected boolean allowSeparateJobs;

    /**
     * Stays null unless the incoming parameters contain a "fields" entry.
     */
    @Nullable
    protected List<FieldInfo> fields;
    @Nullable
    protected String fieldsJson;

    /**
     * Tracks the flow being built and the position of the next node. Every add helper and the
     * nested context objects share it.
     */
    private ComposerContext currentContext;

    protected String executionMode;
    protected String egid;

    /**
     * Empty until init runs, so a getter called earlier returns its default or null.
     */
    private Map<String, Object> combinedParams = Collections.emptyMap();

    /**
     * Final, so subclasses can only change what mainFlow and init contribute, not the order of the
     * three steps.
     */
    @Override
    public final ProcessWorkflow composeWorkflow(String workflowName, Map<String, Object> params) throws Exception {
        init(workflowName, params);
        mainFlow();
        return getProcessWorkflow();
    }

    protected abstract void mainFlow() throws Exception;

    protected void init(String workflowName, Map<String, Object> params) throws Exception {
        hyperModelClass = (String) params.get("hyperModelClass");
        hypermodel = (Hypermodel) Class.forName(hyperModelClass).newInstance();
        configuration = hypermodel.getConfigurationsProvider(params);
        combineParameters(params);

        egid = (String) params.get("experimentGroupId");

        if (params.containsKey("fields")) {
            fieldsJson = (String) params.get("fields");
            // The JSON is kept as given in fieldsJson, while the parsed list is expanded with
            // FieldInfoUtils.getAllChildren.
            fields = FieldInfoUtils.getAllChildren(FieldInfoJsonUtils.fromJson(fieldsJson));
        }

        allowSeparateJobs = !getParamAsBool("cluster.job.train.root.allInOneJob", false);

        executionMode = (String) params.get("executionMode");
        // Only MESOS is rewritten: with allInOneJob true, MESOS becomes LOCAL. Any other mode, or
        // null, passes through unchanged.
        if (ExecutionType.MESOS.name().equals(executionMode)) {
            executionMode = allowSeparateJobs ? ExecutionType.MESOS.name() : ExecutionType.LOCAL.name();
        }

        ProcessWorkflow workflow = new ProcessWorkflow(workflowName);
        // The new workflow becomes the root flow of a fresh context, which getProcessWorkflow
        // checks for at the end.
        currentContext = new ComposerContext(workflow);
    }

    protected Flow getRootFlow() {
        return findRootFlow(currentContext.currentFlow());
    }

    /**
     * Climbs the parent links until it reaches a flow without a parent.
     */
    private Flow findRootFlow(Flow currentFlow) {
        return currentFlow.getParent() == null ? currentFlow : findRootFlow(currentFlow.getParent());
    }

    /**
     * Adds a named task built from the given descriptor to the current flow
     * and registers it in the composer context.
     */
    protected <T extends Task> TaskContext<T> addTask(String name, TaskDescriptor<T> taskDescriptor) {
        // When the context path is not empty, it is joined with "/" and stored as "_context"; a
        // path of "train" and "fold1" gives "train/fold1". The node is then registered under its
        // name for later lookups.
        TaskNode taskNode = currentContext.next().addTask(name, taskDescriptor);
        if (!currentContext.getContext().isEmpty()) {
            taskNode.addParam("_context", String.join("/", currentContext.getContext()));
        }
        currentContext.registerElement(name, taskNode);
        return new TaskContext<>(taskNode, taskDescriptor);
    }

    /**
     * Adds a named task of the given class to the current flow
     * and registers it in the composer context.
     */
    protected TaskNode addTask(String name, Class<? extends Task> taskClass) {
        TaskNode taskNode = currentContext.next().addTask(name, taskClass);
        if (!currentContext.getContext().isEmpty()) {
            taskNode.addParam("_context", String.join("/", currentContext.getContext()));
        }
        currentContext.registerElement(name, taskNode);
        return taskNode;
    }

    /**
     * Adds a task built from the given descriptor with an empty name.
     */
    @Deprecated
    protected <TD extends Task> TaskContext<TD> addTask(TaskDescriptor<TD> taskDescriptor) {
        // Registers the task under the empty name, so every such call uses the same key.
        return addTask("", taskDescriptor);
    }

    protected ChoiceContext addChoice(String name) {
        // The choice node is added at the current position right away. Its branches are built
        // through the returned ChoiceContext, which shares currentContext.
        Choice choice = currentContext.next().addChoice(name);
        return new ChoiceContext(choice, currentContext);
    }

    protected ParallelFlowContext addFork(String name) {
        // Adds no node itself; the returned context object receives the shared currentContext.
        // Loops and subprocesses below work the same way.
        return new ParallelFlowContext(name, currentContext);
    }

    protected LoopContext addLoop(String name, String collectionExpr, String variableName) {
        return new LoopContext(currentContext, name, collectionExpr, variableName);
    }

    protected SubProcessContext addSubprocess(String name) {
        return new SubProcessContext(name, currentContext);
    }

    protected SubProcessWithErrorHandlingContext addSubprocessWithErrorHandling(String name) {
        return new SubProcessWithErrorHandlingContext(name, currentContext);
    }

    /**
     * Adds a UIMA task built from the given pipeline descriptor to the current flow.
     */
    @Deprecated
    protected UimaTaskNode addUimaTask(PipelineDescriptor<?> descriptor) {
        // Unlike addTask, the UIMA task is tagged with "_context" but not registered by name.
        UimaTaskNode uimaTask = currentContext.next().addUimaTask(descriptor);
        if (!currentContext.getContext().isEmpty()) {
            uimaTask.addParam("_context", String.join("/", currentContext.getContext()));
        }
        return uimaTask;
    }

    /**
     * Adds a named UIMA task built by the given pipeline builder class to the current flow.
     */
    @Deprecated
    protected UimaTaskNode addUimaTask(String name, Class<? extends IPipelineBuilder> builderClass) {
        UimaTaskNode uimaTask = currentContext.next().addUimaTask(name, builderClass);
        if (!currentContext.getContext().isEmpty()) {
            uimaTask.addParam("_context", String.join("/", currentContext.getContext()));
        }
        return uimaTask;
    }

    /**
     * Wraps the variable name into an expression referencing it, i.e. ${varName}.
     */
    @Override
    protected String expr(String varName) {
        // For example, expr("foldNum") returns "${foldNum}".
        return "${" + varName + "}";
    }

    @Override
    protected Hypermodel getHypermodel(Map<String, Object> params)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // Loads the class the same way init does, but returns a new instance instead of storing
        // it.
        String modelClassName = (String) params.get("hyperModelClass");
        return (Hypermodel) Class.forName(modelClassName).newInstance();
    }

    protected String getStatisticsCalculators() {
        return getParamAsJson(getConfigurationData().getStatisticsCalculators());
    }

    protected String getPostProcessors() {
        return getParamAsJson(getConfigurationData().getPostProcessors());
    }

    /**
     * Returns null for a null or empty list, and also when serialization fails, in which case the
     * error is only logged. Otherwise the list is copied into an ArrayList and written as JSON.
     */
    protected <T> String getParamAsJson(List<T> entities) {
        String jsonParam = null;

        if (CollectionUtils.isNotEmpty(entities)) {
            try {
                jsonParam = JsonSerializationUtil.writeObjectToString(new ArrayList<>(entities));
            } catch (IOException e) {
                logger.info("Error during writing entities config to JSON", e);
            }
        }
        return jsonParam;
    }

    /**
     * The cast is unchecked, so a stored value of another type only fails with ClassCastException
     * where the caller uses it.
     */
    protected <T> T getParamOrDefault(String name, T defaultValue) {
        //noinspection unchecked
        return (T) combinedParams.getOrDefault(name, defaultValue);
    }

    /**
     * The type argument only fixes the return type; no conversion or check is made.
     */
    @SuppressWarnings("SameParameterValue")
    protected <T> T getParam(String name, Class<T> type) {
        //noinspection unchecked
        return (T) combinedParams.get(name);
    }

    protected String getParamAsString(String name) {
        return getParam(name, String.class);
    }

    protected String getParamAsString(String name, String defaultValue) {
        return getParamOrDefault(name, defaultValue);
    }

    protected boolean getParamAsBool(String name, boolean defaultValue) {
        // Passes the raw value, or null when absent, so the converter applies defaultValue both
        // for a missing key and for a value it cannot read as a boolean.
        return ParameterConvertionUtils.getAsBoolean(getParamOrDefault(name, null), defaultValue);
    }

    protected int getParamAsInt(String name, int defaultValue) {
        // The converter returns an Optional, and defaultValue is used when it is empty.
        return ParameterConvertionUtils.getAsInteger(combinedParams.get(name)).orElse(defaultValue);
    }

    protected Integer getParamAsInteger(String name) {
        return getParam(name, Integer.class);
    }

    protected double getParamAsDouble(String name, double defaultValue) {
        return ParameterConvertionUtils.getAsDouble(combinedParams.get(name)).orElse(defaultValue);
    }

    protected void doNothing(String skipStepName) {
        // Adds an EmptyTask under the given name, tagged and registered like any other task.
        addTask(skipStepName, EmptyTask.class);
    }

    private ProcessWorkflow getProcessWorkflow() {
        // If mainFlow leaves a nested flow selected instead of the root ProcessWorkflow,
        // composeWorkflow ends with an IllegalStateException.
        if (currentContext.currentFlow() instanceof ProcessWorkflow) {
            return (ProcessWorkflow) currentContext.currentFlow();
        } else {
            throw new IllegalStateException("Cannot finish when non-root flow is selected");
        }
    }

    private void combineParameters(Map<String, Object> params) {
        // Later sources overwrite earlier ones: global configuration parameters first, then
        // hypermodel properties, then the incoming params. A global executionMode of LOCAL with an
        // incoming MESOS ends up as MESOS. If the hypermodel properties cannot be read, that layer
        // is skipped and the other two are still merged.
        combinedParams = new HashMap<>(configuration.getGlobalParameters());
        try {
            combinedParams.putAll(HypermodelUtils.getHypermodelProperties());
        } catch (IOException e) {
            logger.info("Error during reading hypermodel.yml file", e);
        }
        combinedParams.putAll(params);
    }

    private ConfigurationData getConfigurationData() {
        return configuration.getConfigurationData();
    }
}
