/*
 * Command-line entry point that runs the feature-extraction-only model locally. It takes the
 * training set folder, a working folder and the fields as three arguments.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.features;

import com.google.common.base.Enums;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldType;
import com.dorsadex.vds.sdk.run.ModelRunner;
import com.dorsadex.vds.sdk.run.config.LocalTrainingConfiguration;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class FeatureExtractionOnlyRunner {

    private static final Pattern FIELDS_SEPARATOR = Pattern.compile("\\|");

    public static void main(String[] args) {
        // With fewer than three arguments, main returns silently without running anything.
        if (args.length < 3) {
            return;
        }

        String trainingSetPath = args[0];
        String workingDir = args[1];
        String fieldsParam = args[2];

        // The third argument holds "name:TYPE" entries joined by "|", which is escaped because the
        // pattern is a regex. For example, "a:IDENTIFIER|b:IDENTIFIER" yields two identifier
        // fields. A type that exactly matches no FieldType constant name becomes TEXT, and an
        // entry without a colon throws ArrayIndexOutOfBoundsException.
        List<FieldInfo> fields = FIELDS_SEPARATOR.splitAsStream(fieldsParam)
                .map(field -> {
                    String[] split = field.split(":");
                    return new FieldInfo.Builder(split[0]).type(Enums.getIfPresent(FieldType.class, split[1]).or(FieldType.TEXT)).build();
                })
                .collect(Collectors.toList());

        Map<String, Object> parameters = new HashMap<>();

        LocalTrainingConfiguration configuration = LocalTrainingConfiguration.builder()
                .inputDir(Paths.get(trainingSetPath))
                .outputDir(Paths.get(workingDir))
                .fields(fields)
                .parameters(parameters)
                .build();
        ModelRunner.run(FeatureExtractionOnlyModel.class, configuration);
    }
}
