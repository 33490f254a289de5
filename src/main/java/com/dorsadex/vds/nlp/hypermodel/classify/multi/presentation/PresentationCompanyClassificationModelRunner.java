/*
 * Starts a local run of the presentation company model. A builder chain sets the execution id, a
 * working directory and a training-set folder, then calls resetProcess before runLocally, so
 * runLocally must stay last in the chain.
 */
package com.dorsadex.vds.nlp.hypermodel.classify.multi.presentation;

import com.dorsadex.vds.nlp.hypermodel.runner.HyperModelRunner;

public class PresentationCompanyClassificationModelRunner {
    public static void main(String[] args) throws Exception {
        String executionId = "presentation_classification";
        // Both paths are passed as literal strings with their ${...} placeholders, and this class
        // does no substitution itself.
        String localWorkingDir = "${VDS_WORKING_DIR}/eval/";
        String trainingSet = "${NLP_DATA_DIR}/training-data-public/classify/presentation-classify/";
        new HyperModelRunner(executionId, PresentationCompanyClassificationHypermodel.class)
                .useLocalWorkingDir(localWorkingDir)
                .withTrainingSet(trainingSet)
                .resetProcess()
                .runLocally();
    }
}
