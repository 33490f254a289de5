/*
 * Declares how one submodel's training documents are split for pre-evaluation (PE) and full
 * evaluation (FE). With a separate test set a single hold-out step serves both, writing the
 * pre-eval split to its own folder and passing the full-eval split folder for both remaining
 * arguments; without one, two independent cross-validation splits are added, each with its own
 * fold count.
 */
package com.dorsadex.automl.search.ie.composer.submodel;

import com.dorsadex.nlp.uima.workflow.composer.ComposerDefaultConfig;
import com.dorsadex.nlp.uima.workflow.task.StandardTasks;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.spa.core.workflow.composer.BaseSubFlowComposer;
import com.dorsadex.vds.composer.util.ComposerUtil;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;

import java.util.function.UnaryOperator;

/**
 * Splits the training set of a submodel for pre-evaluation and full evaluation.
 *
 * <p>If a test set exists, a hold-out split is used; otherwise the set is split into
 * cross-validation folds for both pre-evaluation and full evaluation.
 */
public class SubModelDataSetSplitterSubComposer extends BaseSubFlowComposer {

	private final FieldInfo field;
	private final int numFoldsForFullEval;
	private final int numFoldsForPreEval;
	/**
	 * When true the split reads the per-tag folder named after the submodel code, otherwise the
	 * shared _all folder.
	 */
	private final boolean skipDocumentsWithoutTag;
	/**
	 * Passed negated to the pre-eval cross-validation split; it has no effect when a test set
	 * exists.
	 */
	private final boolean useFullTrainSetForPreEval;

	private SubModelDataSetSplitterSubComposer(Builder builder) {
		this.field = builder.field;
		this.useFullTrainSetForPreEval = builder.useFullTrainSetForPreEval;
		this.numFoldsForPreEval = builder.numFoldsForPreEval;
		this.numFoldsForFullEval = builder.numFoldsForFullEval;
		this.skipDocumentsWithoutTag = builder.skipDocumentsWithoutTag;
	}


	@Override
	protected void mainFlow() {
		String subModel = field.getCode();

		boolean testSetExists = ModelConfigurationUtils.testSetExists(params);

		// Example: code DATE with skipDocumentsWithoutTag true gives
		// ${workingFolder}work/training-set-bytag/DATE, and with false gives
		// ${workingFolder}work/training-set-bytag/_all.
		String trainingSetForSubmodel = "${workingFolder}work/training-set-bytag/" + (skipDocumentsWithoutTag ? subModel : "_all");
		String splitFolderForSubmodel = ComposerDefaultConfig.work_split_fullEval_perModel_dir;
		String subModelWorkPerTagSplitDir = ComposerDefaultConfig.work_preEval_perModel_splitPreEval;

		// Task names carry the SubModel label and the submodel code as prefixes.
		UnaryOperator<String> createTaskName = baseName -> ComposerUtil.addPrefixes(baseName, "SubModel", subModel);

		if (testSetExists) {
			addTask(createTaskName.apply("(PE)(FE) Hold-out split"),
					StandardTasks.Split.holdOut(trainingSetForSubmodel, "${workingFolder}input/test-set/", subModelWorkPerTagSplitDir,
							splitFolderForSubmodel, splitFolderForSubmodel));
		} else {
			addTask(createTaskName.apply("(PE) CV Split"),
					StandardTasks.Split.crossValidation(trainingSetForSubmodel, subModelWorkPerTagSplitDir, numFoldsForPreEval, !useFullTrainSetForPreEval));
			// The full-eval split always passes false as the last argument, independent of
			// useFullTrainSetForPreEval, and uses its own fold count.
			addTask(createTaskName.apply("(FE) CV Split"),
					StandardTasks.Split.crossValidation(trainingSetForSubmodel, splitFolderForSubmodel, numFoldsForFullEval, false));
		}
	}

	public static class Builder {
		private FieldInfo field;
		private boolean useFullTrainSetForPreEval;
		/**
		 * Fold counts left unset stay 0 and are passed to the split unchanged; build does no range
		 * check.
		 */
		private int numFoldsForPreEval;
		private int numFoldsForFullEval;
		private boolean skipDocumentsWithoutTag;

		public Builder field(FieldInfo field) {
			this.field = field;
			return this;
		}

		public Builder useFullTrainSetForPreEval(boolean useFullTrainSetForPreEval) {
			this.useFullTrainSetForPreEval = useFullTrainSetForPreEval;
			return this;
		}

		public Builder numFoldsForPreEval(int numFoldsForPreEval) {
			this.numFoldsForPreEval = numFoldsForPreEval;
			return this;
		}

		public Builder numFoldsForFullEval(int numFoldsForFullEval) {
			this.numFoldsForFullEval = numFoldsForFullEval;
			return this;
		}

		public Builder skipDocumentsWithoutTag(boolean skipDocumentsWithoutTag) {
			this.skipDocumentsWithoutTag = skipDocumentsWithoutTag;
			return this;
		}

		public SubModelDataSetSplitterSubComposer build() {
			return new SubModelDataSetSplitterSubComposer(this);
		}
	}
}
