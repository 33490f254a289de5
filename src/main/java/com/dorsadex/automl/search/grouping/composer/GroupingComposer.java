/*
 * Builds the training workflow for a grouping hypermodel by adding five tasks in this sequence.
 * The sub-models named in the grouping mapping are validated and copied into output/. A grouping
 * description is then written there, and the sub-models' statistics are combined. Finally model
 * info is printed and the input folder is deleted. The list of sub-model ids is computed once and
 * handed to both the copy task and the statistics task.
 */
package com.dorsadex.automl.search.grouping.composer;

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
public class GroupingComposer extends TrainingWorkflowComposer {

	@Override
	protected void mainFlow() throws Exception {
		// Produces one id per grouping entry, in mapping order; an id that appears in several
		// entries is repeated.
		List<String> groupModelIds = hypermodel.getGroupingMapping()
				.stream()
				.map(Grouping::getModel)
				.collect(Collectors.toList());

		addTask(
				"Validate and copy grouping sub-models",
				new ValidateAndCopySubModelsTask.Descriptor()
						.inputPath("${workingFolder}input/training-set/")
						.outputPath("${workingFolder}output/")
						.groupModelIds(groupModelIds)
		);

		addTask(
				"Create external grouping configuration",
				new CreateGroupingDescriptionTask.Descriptor()
						.outputPath("${workingFolder}output/")
		);

		addTask(
				"Combine statistics from sub-models",
				new CombineStatisticsTask.Descriptor()
						.outputPath("${workingFolder}output/")
						.groupModelIds(groupModelIds)
		);

		addTask("Print model info", StandardTasks.Model.printInfo());

		// Deletes the whole input/ folder, including the training-set folder that the copy task
		// above was given as its input path.
		addTask("Cleanup", StandardTasks.FileUtil.execute(FileOperation.DELETE, "${workingFolder}input/"));
	}
}
