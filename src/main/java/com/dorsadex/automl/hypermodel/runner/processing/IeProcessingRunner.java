/*
 * Runs information-extraction models: it loads field definitions before the base run and uses them
 * throughout it. The fields drive document parsing, where every field code is treated as gold, the
 * meta-data annotator, and the calculator context. The fields field is shared state that
 * getDocumentIterator and getCalculatorParameters read, so it must be filled before super.run is
 * called.
 */
package com.dorsadex.automl.hypermodel.runner.processing;

import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParserIterator;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.nlp.uima.workflow.task.meta.AutoMLExtractedMetaDataTagAnnotator;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.nlp.statistics.AutoMLDocumentIterator;
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;
import com.dorsadex.vds.sdk.run.config.LocalExecutionConfiguration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;

public class IeProcessingRunner extends BaseProcessingRunner {
    private static final String FIELDS_JSON = "fields.json";
    /**
     * Removes one leading and one trailing double quote, so "\"[...]\"" becomes [...] before
     * unescaping.
     */
    private static final String QUOTE_REGEX = "^\"|\"$";
    /**
     * Filled by run before the base run starts; empty when no fields are configured and no
     * fields.json exists.
     */
    private List<FieldInfo> fields;

    @Override
    public void run(Hypermodel model, LocalExecutionConfiguration configuration) throws Exception {
        fields = readFields(configuration);
        super.run(model, configuration);
    }

    @Override
    protected Iterator<Document> getDocumentIterator(Hypermodel model, Path input, Path extractMetaData, Path output) {
        try {
            ConfigurationData configurationData = getConfigurationData(model);
            // Every field code is passed as a gold field, so each configured field is parsed from
            // the input as gold data.
            List<String> fieldCodes = FieldInfoUtils.getAllFieldCodes(fields);
            DocumentParserConfigurationData parserConfigurationData = new DocumentParserConfigurationData.Builder()
                    .fieldInfos(fields)
                    .goldFields(new HashSet<>(fieldCodes))
                    .preProcessors(configurationData.getPreProcessors())
                    .build();

            AutoMLDocumentParserIterator parserIterator = new AutoMLDocumentParserIterator(configurationData.getAutoMlParser(),
                    input.toAbsolutePath().toString(), parserConfigurationData
            );
            List<AutoMLProcessor> metaDataTagAnnotators = new ArrayList<>();
            // Annotates each document with the extracted values for the same field codes, read
            // from the given meta-data folder.
            metaDataTagAnnotators.add(new AutoMLExtractedMetaDataTagAnnotator(fieldCodes, extractMetaData.toAbsolutePath().toString()));
            return new AutoMLDocumentIterator(parserIterator, metaDataTagAnnotators);
        } catch (SdkException e) {
            throw new SdkException("Can't create document iterator.", e);
        }
    }

    /**
     * Adds the field list to the context that every statistics calculator receives in init.
     */
    @Override
    protected Map<String, Object> getCalculatorParameters(Path output) {
        Map<String, Object> contextParameters = super.getCalculatorParameters(output);
        contextParameters.put("fields", fields);
        return contextParameters;
    }

    /**
     * Fields given in the configuration take precedence and must wrap to a non-empty list,
     * otherwise IllegalArgumentException is thrown. If none are given, fields.json in the trained
     * model folder is read as a quoted, Java-escaped JSON string: quotes are stripped, escapes
     * undone, then the JSON is parsed. A missing file yields an empty list without error.
     */
    private List<FieldInfo> readFields(LocalExecutionConfiguration configuration) throws IOException {
        List<FieldInfo> fieldInfos = new ArrayList<>();
        if (configuration.getFields() != null) {
            fieldInfos = FieldInfoUtils.wrapIntoIE(configuration.getFields());
            if (fieldInfos.isEmpty()) {
                throw new IllegalArgumentException("Empty list of FiledInfo was provided for execution!");
            }
        } else {
            // Runs before super.run, so this is the top-level model folder, never the grouped
            // sub-model folder chosen later.
            Path fieldsPath = configuration.getTrainedModelDir().resolve(FIELDS_JSON);
            if (fieldsPath.toFile().exists()) {
                String fieldsString = FileUtils.readFileToString(fieldsPath.toFile(), StandardCharsets.UTF_8);
                fieldInfos = FieldInfoJsonUtils.fromJson(StringEscapeUtils.unescapeJava(fieldsString.replaceAll(QUOTE_REGEX, "")));
            }
        }
        return fieldInfos;
    }

    private ConfigurationData getConfigurationData(Hypermodel model) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("hyperModelClass", model.getClass().getName());
        // Fields are passed to the model as a JSON string, not as the list itself.
        parameters.put("fields", GsonUtils.GSON.toJson(fields));
        return model.getFixedConfigurationData(parameters);
    }
}
