/*
 * Training workflow for the information-extraction test model. It prints model info and saves the
 * fields parameter as fields.json under the working folder's output/model directory. It then forks
 * one train task per child field, each of which only creates that field's folder. The number of
 * simultaneous branches is capped by the fieldsInParallel parameter.
 */
package com.dorsadex.automl.hypermodel.testing.ie;

import com.dorsadex.nlp.uima.workflow.composer.ComposerDefaultConfig;
import com.dorsadex.nlp.uima.workflow.model.Capabilities;
import com.dorsadex.nlp.uima.workflow.model.Capability;
import com.dorsadex.nlp.uima.workflow.task.StandardTasks;
import com.dorsadex.nlp.uima.workflow.task.util.SaveParameterToFileTask;
import com.dorsadex.vds.composer.TrainingWorkflowComposer;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;

import java.util.List;

@Capabilities({Capability.SEARCH_ENGINE_2_0})
public class IeTestingComposer extends TrainingWorkflowComposer {
    @Override
    protected void mainFlow() {
        // Without fieldsInParallel, the cap is `Integer.MAX_VALUE`, meaning in practice that all
        // field branches may run at once.
        int maxParallelFields = composerParameters.getParamAsInt("fieldsInParallel", Integer.MAX_VALUE);
        // Only the fields returned by `FieldInfoUtils.getAllChildren` get a train task, not the
        // top-level entries in fields themselves.
        List<FieldInfo> childFields = FieldInfoUtils.getAllChildren(fields);

        addTask("Print model info", StandardTasks.Model.printInfo());
        addTask("Save fields json to file", new SaveParameterToFileTask.Builder()
                .parameterName("fields")
                .outputFile("${workingFolder}output/model/fields.json")
                .build());

        // Each branch calls `subModelFlow` for one child field, and at most `maxParallelFields`
        // branches run at the same time.
        addFork("SubModel Flow")
                .maxSimultaneous(maxParallelFields)
                .forEach(childFields, this::subModelFlow);
    }

    // The task name includes the field code, and the same code becomes the subfolder created under
    // the per-model output directory.
    private void subModelFlow(FieldInfo field) {
        addTask("Train model : " + field.getCode(), new IeTestingTrainTask.Descriptor()
                .fieldName(field.getCode())
                .modelFolder(ComposerDefaultConfig.output_perModel_dir));
    }
}
