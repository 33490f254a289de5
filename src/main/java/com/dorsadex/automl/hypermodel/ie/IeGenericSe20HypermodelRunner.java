/*
 * Entry point that trains the SE 2.0 generic IE hypermodel locally. It reads input from one
 * directory, writes to "/eval/", and describes five single-valued invoice fields. getFields builds
 * the field list. main passes that list, a parameter map and the id "id" into a
 * LocalTrainingConfiguration, which ModelRunner.run then uses to train.
 */
package com.dorsadex.automl.hypermodel.ie;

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
        String localWorkingDir = "/eval/";
        String training = "";

        List<FieldInfo> fields = getFields();

        Map<String, Object> parameters = new HashMap<>();
        // The key "fieldsInParallel" must match the name the SDK reads. Its value, 3, is passed as
        // an Integer.
        parameters.put("fieldsInParallel", 3);
        LocalTrainingConfiguration configuration =
                LocalTrainingConfiguration.builder()
                        .inputDir(Paths.get(training))
                        .outputDir(Paths.get(localWorkingDir))
                        .fields(fields)
                        .id("id")
                        .parameters(parameters)
                        .build();

        ModelRunner.run(IeGenericSe20Hypermodel.class, configuration);
    }

    /**
     * Every field is single-valued. The type decides how each field is treated: invoice_number is
     * IDENTIFIER, invoice_date is DATE, client_name is COMPANY_NAME, and order_total and
     * invoice_amount are both NUMBER. Arrays.asList returns a fixed-size list, so adding a field
     * means editing this call; calling add on the result throws UnsupportedOperationException.
     */
    private static List<FieldInfo> getFields() {
        return Arrays.asList(
                new FieldInfo.Builder("invoice_number")
                        .type(FieldType.IDENTIFIER)
                        .multiValue(false)
                        .build(),
                new FieldInfo.Builder("invoice_date")
                        .type(FieldType.DATE)
                        .multiValue(false)
                        .build(),
                new FieldInfo.Builder("client_name")
                        .type(FieldType.COMPANY_NAME)
                        .multiValue(false)
                        .build(),
                new FieldInfo.Builder("order_total")
                        .type(FieldType.NUMBER)
                        .multiValue(false)
                        .build(),
                new FieldInfo.Builder("invoice_amount")
                        .type(FieldType.NUMBER)
                        .multiValue(false)
                        .build());
    }
}
