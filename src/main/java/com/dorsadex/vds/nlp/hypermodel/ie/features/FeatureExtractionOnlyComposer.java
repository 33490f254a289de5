/*
 * Builds a workflow that extracts features for each field from the "fields" parameter, with no
 * training step. After a task that prints model info, it opens one parallel flow and adds one
 * sequential subflow per field. Fields are therefore processed side by side, while each field's
 * steps run in order: enable parameters, extract features, then delete the metadata folder. Every
 * begin() is matched by an end() in reverse nesting order: subflow, then parallel flow, then
 * workflow.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.features;

import com.dorsadex.nlp.uima.annotator.util.FileOperation;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.composer.ComposerDefaultConfig;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.nlp.uima.workflow.task.StandardTasks;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.spa.core.workflow.composer.ContextualFlowComposer;
import com.dorsadex.spa.core.workflow.composer.ProcessWorkflow;
import com.dorsadex.spa.core.workflow.composer.WorkflowComposer;
import com.dorsadex.spa.core.workflow.composer.flow.ParallelFlow;
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;
import com.dorsadex.vds.workflow.task.hpo.EnableAllParametersTask;

import java.util.List;
import java.util.Map;

public class FeatureExtractionOnlyComposer extends ContextualFlowComposer implements WorkflowComposer {
    @Override
    public ProcessWorkflow composeFlow(String workflowName, Map<String, Object> params) throws Exception {
        final ProcessWorkflow workflow = new ProcessWorkflow(workflowName);

        workflow.begin();

        workflow.next().addTask("Print model info", StandardTasks.Model.printInfo());

        final ParallelFlow parallelFlow = workflow.next().addParallelSubflow("Per Tag Parallel Flow");
        parallelFlow.begin();

        // The cast throws ClassCastException if "fields" holds something other than a String. The
        // parsed list is flattened with getAllChildren, so each returned field gets its own
        // subflow.
        final String fieldsJson = (String) params.get("fields");
        final List<FieldInfo> fields = FieldInfoUtils.getAllChildren(FieldInfoJsonUtils.fromJson(fieldsJson));
        // The hypermodel is created by reflection from "hyperModelClass", so that class must be on
        // the classpath and have a no-argument constructor. Otherwise forName or
        // getDeclaredConstructor throws, and composeFlow fails before any per-field subflow is
        // added.
        final Hypermodel hypermodel = (Hypermodel) Class.forName((String) params.get("hyperModelClass")).getDeclaredConstructor().newInstance();
        // true is passed as the fallback value for this conversion.
        final boolean compressFeatures = ParameterConvertionUtils.getAsBoolean(params.get("compressFeatures"), true);

        for (final FieldInfo field : fields) {
            final String code = field.getCode();
            final String subModelFieldJson = FieldInfoJsonUtils.wrapFieldInfo(field);

            final ParallelFlow feFlow = parallelFlow.next().addSequentialSubflow("FE");
            feFlow.begin();

            // For field code "total", outputDir becomes "${workingFolder}output/model/total/",
            // with the placeholder kept literally in the string. This step alone gets a retry
            // limit of 2.
            feFlow.next().addTask("Enable all params from configuration",
                    EnableAllParametersTask.class)
                    .addParam("outputDir", "${workingFolder}output/model/" + code + "/")
                    .addParam("fieldInfo", GsonUtils.GSON.toJson(field))
                    .addParam("modelId", code)
                    .setRetryLimit(2);

            final String taskName = code + ": Feature Extract";
            // Prefixing the task name with the field code keeps each field's extraction task name
            // distinct. getFixedConfigurationData is called again for every field.
            feFlow.next().addTask(taskName,
                    new FeatureExtractionOnlyTask.Descriptor()
                            .experimentConfigurationPath(ComposerDefaultConfig.output_perModel_config_dir + "parameters.json")
                            .feConfigFolder(ComposerDefaultConfig.output_perModel_config_dir)
                            .feOutputFolder(ComposerDefaultConfig.output_perModel_dir + "features/")
                            .field(subModelFieldJson)
                            .resourcesDir("${workingFolder}output/resources/")
                            .compressFeatures(compressFeatures)
                            .parser(hypermodel.getFixedConfigurationData(params).getAutoMlParser())
                            .trainingSetFolder("${workingFolder}input/training-set/")
            );

            // delete the per-model meta-data folder
            feFlow.next().addTask("Remove metadata",
                    StandardTasks.FileUtil.execute(FileOperation.DELETE,
                            ComposerDefaultConfig.output_perModel_dir + "meta-data/"));

            feFlow.end();
        }

        parallelFlow.end();
        workflow.end();
        return workflow;
    }
}
