/*
 * Starts a local training and evaluation run of GenericIeHypermodel. It sets the log folder
 * property and describes three fields with their types. It then passes them, with an empty
 * parameter map and the training-data directory, to ModelRunner.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.generic;

import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldType;
import com.dorsadex.vds.sdk.run.ModelRunner;
import com.dorsadex.vds.sdk.run.config.MarathonTrainingConfiguration;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenericIeEvalRunnerMesos {

    public static void main(String[] args) {
        String workingDir = "results/";
        // Set before ModelRunner.run so that anything reading this property during the run sees
        // results/logs/.
        System.setProperty("WORKFLOW_LOG_FOLDER", workingDir + "logs/");

        // Paths.get does not expand the ${NLP_DATA_DIR} text; it stays in the path exactly as
        // written.
        String trainingSetPath = "${NLP_DATA_DIR}/training-data/";
        List<FieldInfo> fields = new ArrayList<>();
        fields.add(new FieldInfo.Builder("invoice_number").type(FieldType.INVOICE_NUMBER).build());
        fields.add(new FieldInfo.Builder("invoice_amount").type(FieldType.PRICE).build());
        fields.add(new FieldInfo.Builder("requester_name").type(FieldType.COMPANY).build());

        Map<String, Object> parameters = new HashMap<>();
        MarathonTrainingConfiguration configuration = MarathonTrainingConfiguration.builder("localhost")
            .inputDir(Paths.get(trainingSetPath))
            .fields(fields)
            .parameters(parameters)
            .build();
        ModelRunner.run(GenericIeHypermodel.class, configuration);
    }
}
