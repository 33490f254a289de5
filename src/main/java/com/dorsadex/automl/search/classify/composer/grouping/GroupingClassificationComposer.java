/*
 * Builds a training workflow for a grouping model by adding five tasks in a fixed order. The
 * sub-models named in the hypermodel's grouping mapping are validated and copied from the
 * training-set input into the output folder. A grouping description is written, the sub-models'
 * statistics are combined, and model info is printed. The input folder is deleted last. One list
 * of sub-model ids is passed to both the validation task and the statistics task, so both see the
 * same models in the same order.
 */
package com.dorsadex.automl.search.classify.composer.grouping;

import com.dorsadex.automl.search.grouping.CombineStatisticsTask;
import com.dorsadex.automl.search.grouping.CreateGroupingDescriptionTask;
import com.dorsadex.automl.search.grouping.ValidateAndCopySubModelsTask;
import com.dorsadex.nlp.uima.annotator.util.FileOperation;
import com.dorsadex.nlp.uima.workflow.model.Capabilities;
import com.dorsadex.nlp.uima.workflow.model.Capability;
import com.dorsadex.nlp.uima.workflow.model.grouping.Grouping;
import com.dorsadex.nlp.uima.workflow.task.StandardTasks;
import com.dorsadex.vds.composer.TrainingWorkflowComposer;

import java.util.List;
import java.util.stream.Collectors;

@Capabilities(Capability.GROUPING)
public class GroupingClassificationComposer extends TrainingWorkflowComposer {

    @Override
    protected void mainFlow() throws Exception {
        // The ids keep the grouping mapping's order, and duplicate models are not removed, so the
        // same list goes unchanged to both tasks that take it.
        List<String> groupModelIds = hypermodel.getGroupingMapping()
                .stream()
                .map(Grouping::getModel)
                .collect(Collectors.toList());

        addTask("Validate and copy grouping sub-models", new ValidateAndCopySubModelsTask.Descriptor()
                .inputPath("${workingFolder}input/training-set/")
                .outputPath("${workingFolder}output/")
                .groupModelIds(groupModelIds)
        );

        addTask("Create external grouping configuration", new CreateGroupingDescriptionTask.Descriptor()
                .outputPath("${workingFolder}output/")
        );

        addTask("Combine statistics from sub-models", new CombineStatisticsTask.Descriptor()
                .outputPath("${workingFolder}output/")
                .groupModelIds(groupModelIds)
        );

        addTask("Print model info", StandardTasks.Model.printInfo());
        // The delete is added after the validation task that reads the training set from this
        // input folder.
        addTask("Cleanup", StandardTasks.FileUtil.execute(FileOperation.DELETE, "${workingFolder}input/"));
    }
}
