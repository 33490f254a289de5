/*
 * Trains IeGenericSe20Hypermodel locally. main builds a LocalTrainingConfiguration from a training
 * data directory, a working output directory, the field list from getFields and an empty parameter
 * map, then passes it with the model class to ModelRunner.run.
 */
package com.dorsadex.automl.hypermodel.ie.generic;

import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldType;
import com.dorsadex.vds.sdk.run.ModelRunner;
import com.dorsadex.vds.sdk.run.config.LocalTrainingConfiguration;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IeGenericSe20HypermodelRunner {
    public static void main(String[] args) {
        // Parameters
        String localWorkingDir = "${VDS_WORKING_DIR}/eval/";
        String training = "${NLP_DATA_DIR}/training-data/ie/";
        List<FieldInfo> fields = getFields();
        Map<String, Object> parameters = new HashMap<>();

        LocalTrainingConfiguration configuration = LocalTrainingConfiguration.builder()
                .inputDir(Paths.get(training))
                .outputDir(Paths.get(localWorkingDir))
                .fields(fields)
                .parameters(parameters)
                .build();
        ModelRunner.run(
                IeGenericSe20Hypermodel.class,
                configuration
        );
    }

    /**
     * Declares the one field to learn: counter_party_name, typed as a company and single-valued
     * because multiValue is false; Arrays.asList gives a fixed-size list, so add fields here, not
     * by appending later.
     */
    private static List<FieldInfo> getFields() {
        return Arrays.asList(
                new FieldInfo.Builder("counter_party_name")
                        .type(FieldType.COMPANY)
                        .multiValue(false)
                        .build()
        );
    }
}
