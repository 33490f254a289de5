/*
 * Declares the final training of one submodel's model directly into the output model folder, and
 * only when no separate test set exists; with a test set the full-eval composer moves its fold1
 * model there instead. Feature and outcome statistics are computed first into the per-model output
 * folder, the caller's feature aggregation runs, optional parameter and algorithm files are copied
 * next to the model, the model is trained, and the statistics files are then moved into the model
 * folder.
 */
package com.dorsadex.automl.search.ie.composer.submodel;

import com.dorsadex.nlp.uima.annotator.util.FileOperation;
import com.dorsadex.nlp.uima.api.execution.ExecutionProfile;
import com.dorsadex.nlp.uima.workflow.composer.ComposerDefaultConfig;
import com.dorsadex.nlp.uima.workflow.model.classify.pipeline.FeatureMappingTask;
import com.dorsadex.nlp.uima.workflow.model.common.pipeline.FeatureOutcomeStatisticsTask;
import com.dorsadex.nlp.uima.workflow.task.StandardTasks;
import com.dorsadex.nlp.uima.workflow.task.util.FileUtilTask;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.spa.core.workflow.composer.BaseSubFlowComposer;
import com.dorsadex.vds.composer.util.ComposerUtil;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;

import java.util.function.Consumer;

public class IeFullTrainModelSubComposer extends BaseSubFlowComposer {

	/**
	 * Its code prefixes every task name; it is dereferenced first thing in mainFlow, so it must be
	 * set.
	 */
	private final FieldInfo field;

	/**
	 * Controls the hyper-parameter file copy and is handed to the Train step.
	 */
	private final boolean classifierParamGridAvailable;
	/**
	 * Controls only the copy of the best algorithm config into the model folder.
	 */
	private final boolean classifierBestAlgorithmAvailable;

	/**
	 * Called once per mainFlow, after the statistics step and before training, and only when no
	 * test set exists; it must be non-null in that case.
	 */
	private final Consumer<FieldInfo> fullTrainAggregateAndConvertFeatures;

	public IeFullTrainModelSubComposer(Builder builder) {
		this.field = builder.field;
		this.classifierParamGridAvailable = builder.classifierParamGridAvailable;
		this.classifierBestAlgorithmAvailable = builder.classifierBestAlgorithmAvailable;
		this.fullTrainAggregateAndConvertFeatures = builder.fullTrainAggregateAndConvertFeatures;
	}

	@Override
	protected void mainFlow() {
		String subModel = field.getCode();

		/*
		 * --------------------------------------------------------------------
		 * ------------------------------------------ Full Training for Each
		 * Annotation Model --------------------------------------------------
		 * --------------------------------------------------------------------
		 */

		boolean testSetExists = ModelConfigurationUtils.testSetExists(params);
		// Full training runs only when there is no separate test set
		if (!testSetExists) {
			// Reads the per-model features folder rather than a per-fold split; the statistics
			// land in the per-model output folder first and are moved into the model folder by the
			// last step.
			addTask(ComposerUtil.addPrefix("(FT) Write Feature and Outcome Statistics", subModel), new FeatureOutcomeStatisticsTask.Descriptor()
					.featuresFolder(ComposerDefaultConfig.work_eval_perModel_dir + "features/")
					.outputFolder(ComposerDefaultConfig.output_perModel_dir));

			fullTrainAggregateAndConvertFeatures.accept(field);

			if (ExecutionProfile.DEBUG.equals(params.get("executionProfile"))) {
				addTask(ComposerUtil.addPrefix("(FT) Save feature name to name hash and index mapping", subModel), new FeatureMappingTask.Descriptor()
						.modelFolder(ComposerDefaultConfig.output_perModel_modelJar_dir)
						.featuresFolder(ComposerDefaultConfig.work_eval_perModel_dir + "features/"));
			}

			if (classifierParamGridAvailable) {
				addTask(ComposerUtil.addPrefix("(FT) Copy best algorithm params", subModel), StandardTasks.FileUtil
						.execute(FileOperation.COPY_OPTIONAL, ComposerDefaultConfig.work_classifier_hpo_dir + "model.hpo.params" + " -> "
								+ ComposerDefaultConfig.output_perModel_modelJar_dir + "model.hpo.params"));
			}

			// Only this copy depends on the flag; the Train step does not receive it.
			if (classifierBestAlgorithmAvailable) {
				addTask(ComposerUtil.addPrefix("(FT) Copy best algorithm to model folder", subModel), StandardTasks.FileUtil
						.execute(FileOperation.COPY_OPTIONAL, ComposerDefaultConfig.work_best_algorithm_ie_dir + "best.algorithm.config" + " -> "
								+ ComposerDefaultConfig.output_perModel_modelJar_dir + "best.algorithm.config"));
			}

			// Trains in place in the output model folder, so the copied params and config files
			// sit beside the trained model.
			addTask(ComposerUtil.addPrefix("(FT) Train", subModel),
					StandardTasks.Model.train(expr("bestExperiment"), ComposerDefaultConfig.output_perModel_modelJar_dir, classifierParamGridAvailable));
			// Runs after Train and moves, rather than copies, both statistics files from the
			// output folder into the model folder within one task.
			addTask(ComposerUtil.addPrefix("(FT) Copy feature and output statistics", subModel),
					FileUtilTask.class)
					.addParam("paramCommands", FileUtilTask.commandBuilder()
							.addCommand(FileOperation.MOVE,
									ComposerDefaultConfig.output_perModel_dir + "feature-statistics.json" + "->" + ComposerDefaultConfig.output_perModel_modelJar_dir
											+ "feature-statistics.json")
							.addCommand(FileOperation.MOVE,
									ComposerDefaultConfig.output_perModel_dir + "outcome-statistics.json" + "->" + ComposerDefaultConfig.output_perModel_modelJar_dir
											+ "outcome-statistics.json")
							.build()
					);
		}
	}

	public static class Builder {
		private FieldInfo field;
		private boolean classifierParamGridAvailable;
		private boolean classifierBestAlgorithmAvailable;
		private Consumer<FieldInfo> fullTrainAggregateAndConvertFeatures;

		public Builder classifierParamGridAvailable(boolean classifierParamGridAvailable) {
			this.classifierParamGridAvailable = classifierParamGridAvailable;
			return this;
		}

		public Builder classifierBestAlgorithmAvailable(boolean classifierBestAlgorithmAvailable) {
			this.classifierBestAlgorithmAvailable = classifierBestAlgorithmAvailable;
			return this;
		}

		public Builder field(FieldInfo field) {
			this.field = field;
			return this;
		}

		public Builder fullTrainAggregateAndConvertFeatures(Consumer<FieldInfo> fullTrainAggregateAndConvertFeatures) {
			this.fullTrainAggregateAndConvertFeatures = fullTrainAggregateAndConvertFeatures;
			return this;
		}

		public IeFullTrainModelSubComposer build() {
			return new IeFullTrainModelSubComposer(this);
		}
	}
}
