/*
 * Composes the checker-model sub-flow for one field inside a subprocess whose error branch is a
 * single no-op step. Two preparation tasks come first. A choice on a per-field process variable
 * then either skips with a no-op, or trains a model on all unified data, cross-validates it per
 * fold, computes an overall score, validates it and moves the artifacts to the output folder. The
 * fold loop and the steps after it share fixed folders from ComposerDefaultConfig, so the later
 * steps use what the per-fold steps were pointed at.
 */
package com.dorsadex.automl.search.ie.composer.submodel;

import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.uima.annotator.ie.sequence.SequenceOfCheckerTagsProcessor;
import com.dorsadex.nlp.uima.annotator.util.FileOperation;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.util.checker.CheckerConstants;
import com.dorsadex.nlp.uima.workflow.composer.ComposerDefaultConfig;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.ClassifyBuilderTask;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.IeAggregateAndConvertFeaturesTask;
import com.dorsadex.nlp.uima.workflow.task.StandardTasks;
import com.dorsadex.nlp.uima.workflow.task.checker.CheckerModelStatisticsValidationTask;
import com.dorsadex.nlp.uima.workflow.task.checker.PrepareDataSetForCheckerModelTask;
import com.dorsadex.nlp.uima.workflow.task.checker.RemapFeatureFileNamesForCheckerModelTask;
import com.dorsadex.nlp.uima.workflow.task.meta.handler.CheckerModelResultMetaDataWriteProcessor;
import com.dorsadex.nlp.uima.workflow.task.results.CalculateCrossValidationStatisticsTask;
import com.dorsadex.nlp.uima.workflow.task.results.SimpleEvaluationResultsTask;
import com.dorsadex.nlp.uima.workflow.task.util.FileUtilTask;
import com.dorsadex.spa.core.workflow.composer.BaseSubFlowComposer;
import com.dorsadex.vds.composer.util.ComposerUtil;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.util.ProcessVariableUtil;

public class CheckerModelSubComposer extends BaseSubFlowComposer {

  private final FieldInfo field;
  private final AutoMLDocumentParser documentParser;

  public CheckerModelSubComposer(FieldInfo field, AutoMLDocumentParser documentParser) {
    this.field = field;
    this.documentParser = documentParser;
  }

  @Override
  protected void mainFlow() {
    String subModel = field.getCode();
    // A failure of a task inside this block goes to the onError branch below, which adds nothing
    // but a no-op step for this field.
    addSubprocessWithErrorHandling(ComposerUtil.addPrefix("CheckerModel subProcess with error handling", subModel)).build(
        () -> {
          //===================CHECKER_MODEL===================================
          addTask(ComposerUtil.addPrefix("(ChM) Remap feature file names for Checker Model", subModel),
              new RemapFeatureFileNamesForCheckerModelTask
                  .Descriptor()
                  .checkerSplitFolder(ComposerDefaultConfig.unified_files_split)
                  .checkerUnifiedFolder(ComposerDefaultConfig.unified_dir)
                  .featuresSplitFolder(ComposerDefaultConfig.features_split_fe_dir)
          );

          // Its output folder is the same unified_dir that the remap task above is given as its
          // unified folder, so the two steps share that folder and their order matters.
          addTask(ComposerUtil.addPrefix("(ChM) Prepare Checker Model training data", subModel),
              new PrepareDataSetForCheckerModelTask
                  .Descriptor()
                  .fieldName(subModel)
                  .evalFolder("${workingFolder}work/eval/")
                  .featuresFilesList(ComposerDefaultConfig.features_all)
                  .outcomesFolder(ComposerDefaultConfig.work_eval_submodel_outcomes_dir)
                  .outputFolder(ComposerDefaultConfig.unified_dir)
          );

          // The variable name is built from the field code, so each field has its own flag. The
          // two branches test the name and its "!" negation, which makes their conditions
          // complementary.
          String checkerModelValid = ProcessVariableUtil.join(subModel, "checkerModelEnabled");
          addChoice("Is data set valid for subModel (checker model)")
              .when("!" + checkerModelValid)
              .build(() -> doNothing("Skip checker (no data)" + subModel))
              .when(checkerModelValid)
              .build(() -> {

                addTask(ComposerUtil.addPrefix("(ChM) Aggregate and Convert Checker Model data", subModel),
                    new IeAggregateAndConvertFeaturesTask.Descriptor()
                        .featuresFolder(ComposerDefaultConfig.unified_split_all)
                        .modelFolder(ComposerDefaultConfig.checker_model_dir));
                // Full-data model, trained in checker_model_dir with the experiment id from the
                // bestExperiment expression. This is the model that cleanUp later moves to the
                // output folder; the per-fold models below are only used for evaluation.
                addTask(ComposerUtil.addPrefix("(ChM) Train Checker Model", subModel),
                    StandardTasks.Model.train(expr("bestExperiment"), ComposerDefaultConfig.checker_model_dir, false,
                        CheckerConstants.CHECKER_MODEL_DEFAULT_TRAIN_ARGUMENTS));

                // Serialized once, outside the loop, so every fold's evaluation task receives the
                // same JSON string for a handler bound to checker_meta_data_dir.
                String checkerModelMetaDataHandler = JsonSerializationUtil.writeObjectToString(
                    new CheckerModelResultMetaDataWriteProcessor(ComposerDefaultConfig.checker_meta_data_dir, subModel));

                // Iterates over the "folds" process variable, binding each element to "foldNum".
                addLoop(ComposerUtil.addPrefix("(ChM) Checker Model Cross-Validation", subModel),
                    "folds",
                    "foldNum").build(
                    () -> {
                      addTask(ComposerUtil.addPrefix("(ChM) Per-fold Aggregate and Convert Checker Model data", subModel),
                          new IeAggregateAndConvertFeaturesTask
                              .Descriptor()
                              .featuresFolder(ComposerDefaultConfig.unified_split_per_fold_train_set)
                              .modelFolder(ComposerDefaultConfig.checker_per_fold_model_dir));

                      // Trained on the fold's train set aggregated just above, with the same
                      // default arguments as the full-data model.
                      addTask(ComposerUtil.addPrefix("(ChM) Per-fold Train Checker Model", subModel),
                          StandardTasks.Model.train(expr("bestExperiment"), ComposerDefaultConfig.checker_per_fold_model_dir,
                              false, CheckerConstants.CHECKER_MODEL_DEFAULT_TRAIN_ARGUMENTS));

                      // Scores the fold's test set with the per-fold model. keepOnlyHighestScored
                      // is passed the string "false". The fields value is cast from params, so a
                      // non-String entry there fails with ClassCastException while composing.
                      addTask(ComposerUtil.addPrefix("(ChM) Eval Checker Model", subModel),
                          new ClassifyBuilderTask
                              .Descriptor()
                              .modelFolder(ComposerDefaultConfig.checker_per_fold_model_dir)
                              .featuresFolder(ComposerDefaultConfig.unified_split_per_fold_test_set)
                              .keepOnlyHighestScored(Boolean.FALSE.toString())
                              .sequenceOfOutcomeProcessor(SequenceOfCheckerTagsProcessor.class.getName())
                              .fieldName(subModel)
                              .foldName(ComposerDefaultConfig.foldName)
                              .detailedResults(ComposerDefaultConfig.checker_per_fold_results_dir)
                              .metaDataFolder(ComposerDefaultConfig.checker_meta_data_dir)
                              .metaDataHandler(checkerModelMetaDataHandler)
                              .fields((String) params.get("fields"))
                              .parser(documentParser)
                              .trainingSet("${workingFolder}input/training-set/")
                              .experimentId(expr("bestExperiment")));

                      // Its input is the detailed results folder that the evaluation task just
                      // above was given.
                      addTask(ComposerUtil.addPrefix("(ChM) Aggregate Results", subModel),
                          new SimpleEvaluationResultsTask.Descriptor()
                              .inputFolder(ComposerDefaultConfig.checker_per_fold_results_dir)
                              .outputFolder(ComposerDefaultConfig.checker_per_fold_dir + "evaluation-results/")
                      );
                    }
                );
                // Runs after the loop over checker_folds_dir; the validation task and cleanUp both
                // use avg-evaluation-results.txt in this same folder.
                addTask(ComposerUtil.addPrefix("(ChM) Checker Model Calc Overall Score", subModel),
                    CalculateCrossValidationStatisticsTask.class)
                    .addParam("experimentWorkingDirectory", ComposerDefaultConfig.checker_folds_dir);

                // Must come before cleanUp, because cleanUp moves the evaluation results file read
                // here out of checker_folds_dir.
                addTask(ComposerUtil.addPrefix("Validate Checker Model Statistics", subModel),
                    new CheckerModelStatisticsValidationTask.Descriptor()
                        .field(field)
                        .evaluationResultsFile(ComposerDefaultConfig.checker_folds_dir + "avg-evaluation-results.txt")
                );
                // move checker model artifacts to the output folder
                cleanUp(subModel);
              });
        }).onError(() ->
        doNothing(ComposerUtil.addPrefix("(ChM) Failed Training Handling", subModel)));
  }

  /**
   * Adds one file task with four MOVE commands, each written as "source->target". model.jar,
   * outcome-lookup.txt and train_params.txt come from checker_model_dir, and
   * avg-evaluation-results.txt comes from checker_folds_dir; all four go to output_perModel_dir +
   * "checker-model/" under their own names. For example, the first command is checker_model_dir +
   * "model.jar->" + output_perModel_dir + "checker-model/model.jar". Because the files are moved
   * rather than copied, no later step can read them at their old paths.
   */
  private void cleanUp(String subModel) {
    addTask(ComposerUtil.addPrefix("(ChM) CleanUpAndCopy", subModel),
        StandardTasks.FileUtil.execute(FileUtilTask.commandBuilder()
            .addCommand(FileOperation.MOVE, ComposerDefaultConfig.checker_model_dir + "model.jar" + "->" + ComposerDefaultConfig.output_perModel_dir + "checker-model" + "/model.jar")
            .addCommand(FileOperation.MOVE, ComposerDefaultConfig.checker_model_dir + "outcome-lookup.txt" + "->" + ComposerDefaultConfig.output_perModel_dir + "checker-model" + "/" + "outcome-lookup.txt")
            .addCommand(FileOperation.MOVE, ComposerDefaultConfig.checker_model_dir + "train_params.txt" + "->" + ComposerDefaultConfig.output_perModel_dir + "checker-model" + "/" + "train_params.txt")
            .addCommand(FileOperation.MOVE, ComposerDefaultConfig.checker_folds_dir + "avg-evaluation-results.txt" + "->" + ComposerDefaultConfig.output_perModel_dir + "checker-model" + "/" + "avg-evaluation-results.txt")
            .build()
        )
    );
  }
}
