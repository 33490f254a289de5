/*
 * Submits a presentation IE hypermodel run for one identifier field to a cluster. The builder
 * supplies a remote endpoint, SSH access, and shared worker and working folders.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.generic;

import com.dorsadex.vds.nlp.hypermodel.ie.presentation.PresentationIeHypermodel;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldType;
import com.dorsadex.vds.sdk.run.ModelRunner;
import com.dorsadex.vds.sdk.run.config.ClusterTrainingConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenericIeEvalRunnerBep {
    public static void main(String[] args) {
        // The ${NLP_DATA_DIR} variable stays literal in this path. Unlike the local runners, this
        // runner passes the path as a String, not a Path.
        String trainingSetPath = "${NLP_DATA_DIR}/training-data/";

        List<FieldInfo> fields = new ArrayList<>();
        fields.add(new FieldInfo.Builder("invoice_number").type(FieldType.IDENTIFIER).build());

        Map<String, Object> parameters = new HashMap<>();

        ClusterTrainingConfiguration configuration = ClusterTrainingConfiguration.builder()
                .inputDir(trainingSetPath)
                .id("presentation-ide-bep-2")
                .endpoint("https://ml-host.example:8000/automl-gateway-service")
                .sshHost("ml-host.example")
                .sshUsername("svc-user")
                .workingDir("/opt/dorsadex/vds-data/eval")
                .sharedWorkerDir("/opt/dorsadex/vds-data/workers/app")
                .fields(fields)
                .parameters(parameters)
                .sshUsername("svc-user")
                .build();

        ModelRunner.run(PresentationIeHypermodel.class, configuration);
    }
}
