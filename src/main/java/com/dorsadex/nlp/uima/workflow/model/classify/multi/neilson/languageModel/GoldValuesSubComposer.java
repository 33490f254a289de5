/*
 * Appends one "Collect Gold Values" step at the workflow's next position. It passes the composer's
 * inputDir, outputDir and answerCode to GoldValuesTask as its input directory, output directory
 * and category.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.multi.neilson.languageModel;

import com.dorsadex.nlp.uima.workflow.composer.flow.Flow;
import com.dorsadex.nlp.uima.workflow.languageModel.LanguageModelSubWorkflowComposer;

import java.util.Map;

public class GoldValuesSubComposer extends LanguageModelSubWorkflowComposer {
    @Override
    public void initialize(Map<String, Object> parameters) {
        super.initialize(parameters);
    }

    @Override
    public void composeSubFlow(Flow workflow) {
        workflow.next().addTask("Collect Gold Values", GoldValuesTask.class)
                .addParam(GoldValuesTask.PARAM_INPUT_DIR, inputDir)
                .addParam(GoldValuesTask.PARAM_OUTPUT_DIR, outputDir)
                .addParam(GoldValuesTask.PARAM_CUR_CATEGORY, answerCode);
    }
}
