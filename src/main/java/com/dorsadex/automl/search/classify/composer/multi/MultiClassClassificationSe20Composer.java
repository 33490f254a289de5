/*
 * Adds the data-preparation steps of a multi-class classification workflow. It has the same layout
 * as the binary composer but sets no maxClasses on any split, so the number of classes is left to
 * the tasks' own handling. With a test set, a 'Check test set' task comparing the test and
 * training folders comes before a fork that holds a hold-out split into full-eval and a by-class
 * split. Without one, the fork gets a balanced cross-validation split and a balanced by-class
 * split.
 */
package com.dorsadex.automl.search.classify.composer.multi;

import com.dorsadex.automl.search.classify.composer.BaseClassificationSe20Composer;
import com.dorsadex.nlp.uima.workflow.model.Capabilities;
import com.dorsadex.nlp.uima.workflow.model.Capability;
import com.dorsadex.nlp.uima.workflow.model.classify.task.SplitByClassTask;
import com.dorsadex.nlp.uima.workflow.task.StandardTasks;
import com.dorsadex.nlp.uima.workflow.task.cv.CrossValidationBalancedSplitTask;
import com.dorsadex.nlp.uima.workflow.task.experiment.HoldOutMultiClassSplitTask;

@Capabilities(Capability.SEARCH_ENGINE_2_0)
public class MultiClassClassificationSe20Composer extends BaseClassificationSe20Composer {

  @Override
  protected void dataPreparationBranch() {
    // With a test set the given hold-out data is used. Otherwise the cross-validation fold count
    // from the base class drives the balanced split.
    if (isTestSetExists()) {
      addTask("Check test set", StandardTasks.FileUtil.applyInputFilesUniqueness("${workingFolder}input/test-set/",
          "${workingFolder}input/training-set/"));
      // A single lambda adds both tasks here, whereas the else branch uses two build calls with
      // one task each.
      addFork("Data Preparation").build(() -> {
        addTask("(FE) Split ", new HoldOutMultiClassSplitTask.Builder()
            .splitDir("${workingFolder}work/split/full-eval/")
            .testSetDir("${workingFolder}input/test-set/")
            .trainSetDir("${workingFolder}input/training-set/")
            .build().parameter("retryLimit", "1"));
        // goldIndex(1) points to the label column. The by-class output goes under split-by-class/
        // with trainSet.txt as the global file name.
        addTask("Split By-Class", new SplitByClassTask.Builder()
            .outputBaseFolder("${workingFolder}work/split/split-by-class/")
            .inputFolder("${workingFolder}input/training-set/")
            .globalFileName("trainSet.txt")
            .goldIndex(1)
            .build().parameter("retryLimit", "1"));
      });
    } else {
      // bootStrapMode(false) and the base class's fold count configure the balanced split, and
      // retryLimit is passed as the string "1".
      addFork("Data Preparation")
          .build(() ->
              addTask("Balanced Split For FE",
                  new CrossValidationBalancedSplitTask.Builder()
                      .inputFolder("${workingFolder}input/training-set/")
                      .outputBaseFolder("${workingFolder}work/split/full-eval/")
                      .bootStrapMode(false)
                      .numFolds(getNumberOfFoldsForCrossValidation())
                      .build().parameter("retryLimit", "1")))
          .build(() ->
              addTask("Balanced Split By-Class",
                  new SplitByClassTask.Builder()
                      .outputBaseFolder("${workingFolder}work/split/split-by-class/")
                      .inputFolder("${workingFolder}input/training-set/")
                      .globalFileName("trainSet.txt")
                      .goldIndex(1)
                      .build().parameter("retryLimit", "1")));
    }
  }
}
