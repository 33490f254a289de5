/*
 * Holds parameter keys for ensemble workflows as constants only; the private constructor blocks
 * instantiation.
 */
package com.dorsadex.nlp.uima.workflow.ensemble.constant;

public final class EnsembleConstants {

    public static final String PARAM_IS_ENSEMBLE_SUBMODEL = "partOfEnsemble";
    public static final String PARAM_ENSEMBLE_SUBMODELS_IDS = "ensembleSubModelsIds";
    public static final String PARAM_ENSEMBLE_SUBMODELS_RESULTS = "ensembleSubModelsResults";
    public static final String PARAM_ENSEMBLE_SUBMODELS_RESULTS_DIR = "submodelsResultsDir";
    /**
     * The value is the plain name "submodels".
     */
    public static final String PARAM_ENSEMBLE_SUB_MODEL_RESULTS_FOLDER = "submodels";

    private EnsembleConstants() {
    }
}
