/*
 * Gives all checker tasks one source for the model folder name and the training arguments, so the
 * same field code always maps to the same folder.
 */
package com.dorsadex.nlp.uima.util.checker;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Names and defaults shared by the checker model tasks.
 */
public final class CheckerConstants {

    /**
     * Suffix of the folder that holds a field's checker model meta data, as in
     * ComposerDefaultConfig.checker_meta_data_dir ("&lt;fieldId&gt;-checker-model/").
     */
    public static final String CHECKER_MODEL_SUFFIX = "-checker-model";

    /**
     * Liblinear arguments of the checker model: L2-regularized logistic regression, which gives
     * the outcome probabilities the validation reads.
     */
    public static final List<String> CHECKER_MODEL_DEFAULT_TRAIN_ARGUMENTS =
            Collections.unmodifiableList(Arrays.asList("-s", "0", "-c", "1"));

    /**
     * No instances: the class only holds static members.
     */
    private CheckerConstants() {
    }

    /**
     * Appends the suffix as is: "total" becomes "total-checker-model". No slash is added, and a
     * null code gives "null-checker-model".
     */
    public static String getCheckerModelFieldCode(String fieldCode) {
        return fieldCode + CHECKER_MODEL_SUFFIX;
    }
}
