/*
 * Runs the generic IE hypermodel locally for evaluation on a single identifier field. Before the
 * run it publishes the working folder, an execution id and a start timestamp as system properties.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.generic;

import com.dorsadex.automl.hypermodel.ie.IeGenericSe20Hypermodel;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldType;
import com.dorsadex.vds.sdk.run.ModelRunner;
import com.dorsadex.vds.sdk.run.config.LocalTrainingConfiguration;

import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenericIeEvalRunner {
    public static void main(String[] args) {
        String executionId = "generic-ie";
        // The ${...} variables stay literal in these strings and are passed unchanged both to the
        // system property and to Paths.get.
        String workingDir = "${VDS_WORKING_DIR}/eval/";
        String trainingSetPath = "${NLP_DATA_DIR}/invoice/";

        // set all generic runner properties
        System.setProperty("EVAL_WORKING_DIR", workingDir);
        System.setProperty("EGID", executionId);
        // The timestamp is month and day, a dash, then hour, minute and second on a 24-hour clock,
        // read from the local clock when main starts.
        System.setProperty("CURRENT_TIMESTAMP", DateTimeFormatter.ofPattern("MMdd-HHmmss").format(LocalDateTime.now()));

        // set all model related parameters
        List<FieldInfo> fields = new ArrayList<>();
        fields.add(new FieldInfo.Builder("invoice_number").type(FieldType.IDENTIFIER).build());

        // set parameters by hand
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("compressFeatures", true);
        parameters.put("preEvalNumFolds", 5);
        parameters.put("fullEvalNumFolds", 5);
        parameters.put("useFullTrainSetForPreeval", false);
        parameters.put("sequenceOfOutcomeProcessorClassName", null);
        parameters.put("useTokenizers", false);
        parameters.put("skipDocumentsWithoutTag", true);
        parameters.put("mlConfig.type", "LibLinear");
        parameters.put("removeDupValueTokens", false);
        parameters.put("skipPagesWithoutGolds", true);
        parameters.put("ignoreSameDocument", false);

        // locally run model training
        LocalTrainingConfiguration configuration = LocalTrainingConfiguration.builder()
                .inputDir(Paths.get(trainingSetPath))
                .outputDir(Paths.get(workingDir))
                .fields(fields)
                .parameters(parameters)
                .build();

        ModelRunner.run(IeGenericSe20Hypermodel.class, configuration);
    }
}
