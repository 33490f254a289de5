/*
 * Adds the data-preparation steps of a two-class classification workflow, using addTask and
 * addFork from the inherited composer. When a test set is present, a 'Check test set' task is
 * added that compares the test and training folders. It is followed by a fork that makes a
 * hold-out split into work/split/full-eval/ and a by-class split of the training set. Without a
 * test set, the fork instead gets a balanced cross-validation split into full-eval and a balanced
 * by-class split. Every split here is capped at two classes, except the hold-out split, which has
 * no class cap.
 */
package com.dorsadex.automl.search.classify.composer.binary;

import com.dorsadex.automl.search.classify.composer.BaseClassificationSe20Composer;
import com.dorsadex.nlp.uima.workflow.model.Capabilities;
import com.dorsadex.nlp.uima.workflow.model.Capability;
import com.dorsadex.nlp.uima.workflow.model.classify.task.SplitByClassTask;
import com.dorsadex.nlp.uima.workflow.task.StandardTasks;
import com.dorsadex.nlp.uima.workflow.task.cv.CrossValidationBalancedSplitTask;
import com.dorsadex.nlp.uima.workflow.task.experiment.HoldOutMultiClassSplitTask;

@Capabilities(Capability.SEARCH_ENGINE_2_0)
public class BinaryClassificationSe20Composer extends BaseClassificationSe20Composer {

  @Override
  protected void dataPreparationBranch() {
    // isTestSetExists decides the evaluation layout: a supplied test set gives a hold-out split,
    // otherwise folds are built. getNumberOfFoldsForCrossValidation is therefore consulted only in
    // the else branch.
    if (isTestSetExists()) {
      addTask("Check test set", StandardTasks.FileUtil.applyInputFilesUniqueness("${workingFolder}input/test-set/",
          "${workingFolder}input/training-set/"));
      // One build lambda registers both tasks here, while the else branch calls build twice with
      // one task each.
      addFork("Data Preparation").build(() -> {
        addTask("(FE) Split ",new HoldOutMultiClassSplitTask.Builder()
            .splitDir("${workingFolder}work/split/full-eval/")
            .testSetDir("${workingFolder}input/test-set/")
            .trainSetDir("${workingFolder}input/training-set/")
            .build().parameter("retryLimit", "1"));
        // maxClasses(2) makes this the binary variant. goldIndex(1) names the column that holds
        // the class label, and each task gets retryLimit passed as the string "1".
        addTask("Split By-Class",
            new SplitByClassTask.Builder()
                .outputBaseFolder("${workingFolder}work/split/split-by-class/")
                .inputFolder("${workingFolder}input/training-set/")
                .globalFileName("trainSet.txt")
                .goldIndex(1)
                .maxClasses(2)
                .build().parameter("retryLimit", "1"));
      });
    } else {
      // Each chained build call holds exactly one split task.
      addFork("Data Preparation")
          .build(() -> {
                // The fold count comes from the base class, and bootstrap sampling is turned off,
                // so the folds are built without resampling.
                addTask("Balanced Split For FE",
                    new CrossValidationBalancedSplitTask.Builder()
                        .inputFolder("${workingFolder}input/training-set/")
                        .outputBaseFolder("${workingFolder}work/split/full-eval/")
                        .bootStrapMode(false)
                        .numFolds(getNumberOfFoldsForCrossValidation())
                        .maxClasses(2)
                        .build().parameter("retryLimit", "1"));
              }
          )
          .build(() ->
              addTask("Balanced Split By-Class",
                  new SplitByClassTask.Builder()
                      .inputFolder("${workingFolder}input/training-set/")
                      .outputBaseFolder("${workingFolder}work/split/split-by-class/")
                      .globalFileName("trainSet.txt")
                      .goldIndex(1)
                      .maxClasses(2)
                      .build().parameter("retryLimit", "1")
              ));
    }
  }
}
