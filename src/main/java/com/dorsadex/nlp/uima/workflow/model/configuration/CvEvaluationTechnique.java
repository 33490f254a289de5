package com.dorsadex.nlp.uima.workflow.model.configuration;

/**
 * The K-Fold Cross Validation model evaluation technique used to test the ability of models to predict new data.
 */
public class CvEvaluationTechnique implements EvaluationTechnique {
    /**
     * Default number of folds.
     */
    public static final int DEFAULT_FOLDS_NUMBER = 5;

    private int foldsNumber;

    /**
     * Constructs new cross-validation evaluation technique with
     * default number of folds {@link CvEvaluationTechnique#DEFAULT_FOLDS_NUMBER}.
     */
    public CvEvaluationTechnique() {
        this(DEFAULT_FOLDS_NUMBER);
    }

    /**
     * Constructs new cross-validation evaluation technique
     *
     * @param foldsNumber - number of folds
     */
    public CvEvaluationTechnique(final int foldsNumber) {
        // Zero and negative fold counts are rejected here, so getFoldsNumber always returns at
        // least 1. The default constructor passes 5, which always passes this check.
        if (foldsNumber <= 0) {
            throw new IllegalArgumentException("foldsNumber should be positive: "+foldsNumber);
        }
        this.foldsNumber = foldsNumber;
    }

    @Override
    public int getFoldsNumber() {
        return foldsNumber;
    }
}
