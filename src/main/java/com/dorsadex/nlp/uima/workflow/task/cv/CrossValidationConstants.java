/*
 * File names for cross-validation tasks; FOLD_NAME_FORMAT takes a fold number, e.g. 3 gives fold3.
 */
package com.dorsadex.nlp.uima.workflow.task.cv;

/**
 * Provides constants for cross validation tasks.
 */
public final class CrossValidationConstants {

    private CrossValidationConstants() {
    }

    public static final String
            GLOBAL_FILE_NAME = "all-files.txt",
            TRAIN_SET_FILE = "trainSet.txt",
            TEST_SET_FILE = "testSet.txt",
            FOLD_NAME_FORMAT = "fold%d";
}
