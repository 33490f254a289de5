/*
 * Declares, for one submodel field, the full-evaluation steps: a loop over the folds that prepares
 * features, trains a model on each fold's training split, evaluates it on the fold's test split
 * and aggregates the fold's results, followed by a model move when a separate test set exists.
 * Paths are built as strings with ${workingFolder} and ${foldNum} placeholders, where foldNum is
 * the loop variable named in addLoop. The Evaluate step writes detailed results to the per-fold
 * results folder that Aggregate Results then reads, so those two steps must stay in this order.
 */
package com.dorsadex.automl.search.ie.composer.submodel;

import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.uima.annotator.util.FileOperation;
import com.dorsadex.nlp.uima.api.execution.ExecutionProfile;
import com.dorsadex.nlp.uima.workflow.composer.ComposerDefaultConfig;
import com.dorsadex.nlp.uima.workflow.model.classify.pipeline.FeatureMappingTask;
import com.dorsadex.nlp.uima.workflow.model.classify.task.CalculateFieldResultsTask;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.ClassifyBuilderTask;
import com.dorsadex.nlp.uima.workflow.task.StandardTasks;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.spa.core.workflow.composer.BaseSubFlowComposer;
import com.dorsadex.vds.composer.util.ComposerUtil;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;

import java.util.function.Consumer;

/**
 * Runs full evaluation for a submodel.
 */
public class IeFullEvalModelSubComposer extends BaseSubFlowComposer {

	/**
	 * Its code names the per-submodel results folder and prefixes every task name; mainFlow
	 * dereferences it first, so the builder must set it.
	 */
	private final FieldInfo field;
	/**
	 * Gates the hyper-parameter file copy and is also passed to the Train step, so both see the
	 * same choice.
	 */
	private final boolean classifierParamGridAvailable;
	private final AutoMLDocumentParser documentParser;
	private final String sequenceTagsProcessor;
	/**
	 * Supplied by the caller and invoked inside the loop body before the fold's tasks are added;
	 * if left unset it throws NullPointerException when the body runs.
	 */
	private final Consumer<FieldInfo> fullEvalAggregateAndConvertFeatures;

	private IeFullEvalModelSubComposer(Builder builder) {
		this.field = builder.field;
		this.classifierParamGridAvailable = builder.classifierParamGridAvailable;
		this.documentParser = builder.documentParser;
		this.sequenceTagsProcessor = builder.sequenceTagsProcessor;
		this.fullEvalAggregateAndConvertFeatures = builder.fullEvalAggregateAndConvertFeatures;
	}

	@Override
	protected void mainFlow() {
		String subModel = field.getCode();

		String workEvalDir = ComposerDefaultConfig.work_eval_perModel_dir;
		String workEvalFoldsDir = ComposerDefaultConfig.work_eval_perModel_folds_dir;
		// Example: code DATE gives ${workingFolder}work/eval/evaluation-results/DATE/ followed by
		// the configured fold name and a slash; Evaluate writes detailed results here and
		// Aggregate Results reads them back.
		String workEvalResFoldDir = "${workingFolder}work/eval/evaluation-results/" + subModel + "/" + ComposerDefaultConfig.foldName + "/";
		String workEvalFoldDir = ComposerDefaultConfig.work_eval_perModel_fold_dir;
		String workEvalFoldModelDir = workEvalFoldDir + "model/";
		String workEvalOutcomesDir = workEvalDir + "outcomes/";

		boolean testSetExists = ModelConfigurationUtils.testSetExists(params);

		// With a separate test set Evaluate is pointed at the test-set input, otherwise at the
		// training-set input.
		String testFilesDir = testSetExists ? "${workingFolder}input/test-set/" : "${workingFolder}input/training-set/";
		// Both split paths keep the ${foldNum} placeholder so each loop iteration reads its own
		// fold's train and test files.
		String workEvalFeatureSplitTestSet = workEvalDir + "split-fe/" + "fold${foldNum}/" + "testSet.txt";
		String workEvalFeatureSplitTrainSet = workEvalDir + "split-fe/" + "fold${foldNum}/" + "trainSet.txt";

		/*
		 * --------------------------------------------------------------------
		 * ------------------------------------------ Full Evaluation Per Fold
		 * --------------------------------------------------------------------
		 * ------------------------------------------
		 */

		addLoop("Full Eval Per Fold", "folds", "foldNum").setContextName("fold-" + expr("foldNum")).build(() -> {
			fullEvalAggregateAndConvertFeatures.accept(field);

			// The feature mapping is written only under the DEBUG execution profile, into the
			// fold's model folder, built from the fold's training split.
			if (ExecutionProfile.DEBUG.equals(params.get("executionProfile"))) {
				addTask(ComposerUtil.addPrefix("(FE) Save feature name to name hash and index mapping", subModel), new FeatureMappingTask.Descriptor()
						.modelFolder(workEvalFoldModelDir)
						.featuresFolder(workEvalFeatureSplitTrainSet));
			}

			if (classifierParamGridAvailable) {
				addTask(ComposerUtil.addPrefix("(FE) Copy best algorithm params", subModel), StandardTasks.FileUtil
						.execute(FileOperation.COPY_OPTIONAL, ComposerDefaultConfig.work_classifier_hpo_dir + "model.hpo.params" + " -> "
								+ workEvalFoldModelDir + "model.hpo.params"));
			}

			// Trains on the experiment held in bestExperiment and writes into the fold's model
			// folder, which Evaluate then loads from.
			addTask(ComposerUtil.addPrefix("(FE) Train", subModel),
					StandardTasks.Model.train(expr("bestExperiment"), workEvalFoldModelDir, classifierParamGridAvailable));
			addTask(ComposerUtil.addPrefix("(FE) Evaluate", subModel), new ClassifyBuilderTask.Descriptor()
					.submodelsResultsDir("${workingFolder}input/submodels/").featuresFolder(workEvalFeatureSplitTestSet)
					.modelFolder(workEvalFoldModelDir)
					.metaDataFolder(ComposerDefaultConfig.work_eval_meta_data_sub_model)
					.detailedResults(workEvalResFoldDir)
					.fieldName(subModel)
					.outcomesFolder(workEvalOutcomesDir)
					.foldName(ComposerDefaultConfig.foldName)
					.fields((String) params.get("fields"))
					.parser(documentParser)
					.sequenceOfOutcomeProcessor(sequenceTagsProcessor)
					.trainingSet(testFilesDir)
					.experimentId(expr("bestExperiment"))
					.autoTaggingChunksFolder(ComposerDefaultConfig.work_eval_auto_tagging));
			addTask(ComposerUtil.addPrefix("Aggregate Results", subModel),
					new CalculateFieldResultsTask.Descriptor()
							.inputFolder(workEvalResFoldDir)
							.outputFolder(workEvalFoldDir + "evaluation-results/")
							.outputFileName("evaluation-results.txt")
			);

		});

		// Only fold1's model is moved, after the fold loop; the full-train composer adds no steps
		// when a test set exists, so in that case this move is what fills the output model folder.
		if (testSetExists) {
			addTask(ComposerUtil.addPrefix("Move model to output", subModel),
					StandardTasks.FileUtil.execute(FileOperation.MOVE, workEvalFoldsDir + "fold1/model/ -> " + ComposerDefaultConfig.output_perModel_modelJar_dir));
		}
	}

	public static class Builder {
		private FieldInfo field;
		private boolean classifierParamGridAvailable;
		private AutoMLDocumentParser documentParser;
		private String sequenceTagsProcessor;
		private Consumer<FieldInfo> fullEvalAggregateAndConvertFeatures;

		public Builder classifierParamGridAvailable(boolean classifierParamGridAvailable) {
			this.classifierParamGridAvailable = classifierParamGridAvailable;
			return this;
		}

		public Builder documentParser(AutoMLDocumentParser documentParser) {
			this.documentParser = documentParser;
			return this;
		}

		public Builder field(FieldInfo field) {
			this.field = field;
			return this;
		}

		public Builder fullEvalAggregateAndConvertFeatures(Consumer<FieldInfo> fullEvalAggregateAndConvertFeatures) {
			this.fullEvalAggregateAndConvertFeatures = fullEvalAggregateAndConvertFeatures;
			return this;
		}

		public Builder sequenceTagsProcessor(String sequenceTagsProcessor) {
			this.sequenceTagsProcessor = sequenceTagsProcessor;
			return this;
		}

		public IeFullEvalModelSubComposer build() {
			return new IeFullEvalModelSubComposer(this);
		}
	}
}
