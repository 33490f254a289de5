/*
 * For each file in the original folder, reads the annotated fields of that file and of the
 * same-named file in the processed folder. It keeps only the field names listed in the sub-model
 * set and builds per-field results from both sides with FieldResultsUtil. The results are written
 * as JSON to outputFolder/<fold>/<name>.documentResult.json. init must run before execute, because
 * it fills the sub-model set from subModelsJson. The fold is whichever "fold-name" attribute
 * occurs most often among the processed fields, and a document that fails to convert still gets an
 * empty result file under the default fold.
 */
package com.dorsadex.nlp.uima.workflow.task.util;

import com.google.common.base.Charsets;
import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.nlp.uima.util.DocumentParserUtils;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.task.BaseTask;
import com.dorsadex.vds.nlp.uima.util.XmlDocumentReader;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Parameter;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor;
import com.dorsadex.vds.sdk.api.nlp.model.Field;
import com.dorsadex.vds.statistics.math.pr.impl.JsonFieldResultWriter;
import com.dorsadex.vds.statistics.math.pr.model.FieldResult;
import com.dorsadex.vds.util.FieldResultsUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts all Manually tagged documents to Documents Results
 */
public class ConvertTaggedDocumentsToDocumentResultsTask extends BaseTask {
    private static final Logger logger = LoggerFactory.getLogger(ConvertTaggedDocumentsToDocumentResultsTask.class);
    private static final String EMPTY = "O";

    public static final String PARAM_INPUT_ORIGINAL_FILES_FOLDER = "inputOriginalFolder";
    public static final String PARAM_INPUT_PROCESSED_FILES_FOLDER = "inputProcessedFolder";
    public static final String PARAM_OUTPUT_FOLDER = "outputFolder";
    public static final String PARAM_GENERATE_LEGACY_FILES = "generateLegacyFiles";
    public static final String PARAM_SUB_MODEL_JSON = "subModelsJson";

    /**
     * Fold used when processed fields carry no "fold-name" attribute, when there are no processed
     * fields, or when conversion of a document fails.
     */
    static final String DEFAULT_FOLD = "fold1";

    @Parameter(PARAM_INPUT_ORIGINAL_FILES_FOLDER)
    private String inputOriginalFolder;
    @Parameter(PARAM_INPUT_PROCESSED_FILES_FOLDER)
    private String inputProcessedFolder;
    @Parameter(PARAM_OUTPUT_FOLDER)
    private String outputFolder;
    @Parameter(PARAM_SUB_MODEL_JSON)
    private String subModelsJson;

    /**
     * Field names allowed into the results; it is parsed from subModelsJson in init and read in
     * collectFieldResults.
     */
    private Set<String> subModels;

    @Override
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);
        // Convert from JSON to Set<String>
        subModels = new HashSet<>(GsonUtils.GSON.fromJson(subModelsJson, GsonUtils.TYPE_LIST_STRING));
    }

    @Override
    public void execute() {
        // A null extension array lists every file, and false keeps the listing to the top level of
        // the folder.
        List<File> originalFiles = (List<File>) FileUtils.listFiles(new File(inputOriginalFolder), null, false);
        originalFiles.forEach(
                originalFile -> {
                    // Pairing is by identical file name only; if the processed file is absent, the
                    // read inside collectFieldResults throws and the pair falls back to an empty
                    // result.
                    File processedFile = FileUtils.getFile(new File(inputProcessedFolder), originalFile.getName());
                    Pair<String, List<FieldResult>> fieldResults = collectFieldResults(originalFile, processedFile);
                    // The fold name becomes a subdirectory, so fold "fold2" and original "a.xml"
                    // give outputFolder/fold2/a.xml.documentResult.json.
                    saveDocumentResultJson(fieldResults.getLeft() + "/" + originalFile.getName() + ".documentResult.json", fieldResults.getRight());
                }
        );
    }

    protected void saveDocumentResultJson(String fileName, List<FieldResult> fieldResults) {
        // I/O errors are logged rather than rethrown, so one unwritable document does not stop the
        // remaining ones in execute.
        try {
            String combinedContent = new JsonFieldResultWriter().write(fieldResults);
            FileUtils.writeStringToFile(new File(outputFolder, fileName), combinedContent, Charsets.UTF_8);
        } catch (IOException e) {
            logger.error("Error writing file: " + fileName, e);
        }
    }

    protected Pair<String, List<FieldResult>> collectFieldResults(File originalFile, File processedFile) {
        try {
            XmlDocumentReader reader = new XmlDocumentReader();
            List<Field> originalAnnotations = reader.readFieldDTOsWithoutConvert(DocumentParserUtils.getFileContent(originalFile.toPath()));
            List<Field> processedAnnotations = reader.readFieldDTOsWithoutConvert(FileUtils.readFileToString(processedFile, Charsets.UTF_8));

            // Names from both sides are joined so that a field found only in the gold file or only
            // in the processed file still gets a result.
            Set<String> fieldNames = originalAnnotations.stream().map(Field::getName).collect(Collectors.toSet());
            fieldNames.addAll(processedAnnotations.stream().map(Field::getName).collect(Collectors.toSet()));

            // The order of the kept names follows the set's iteration order, not the order in the
            // documents.
            List<String> filteredFieldNames = fieldNames.stream().filter(fieldName -> subModels.contains(fieldName)).collect(Collectors.toList());
            // The fold is taken from the processed annotations only; the original annotations do
            // not influence it.
            String foldName = detectFold(processedAnnotations);
            List<FieldResult> fieldResults = FieldResultsUtil.buildFieldResults(originalAnnotations, processedAnnotations, filteredFieldNames, foldName);
            return Pair.of(foldName, fieldResults);
        } catch (Exception e) {
            logger.error("Error converting files {}  and {}  to '.documentResult.json'", originalFile.getAbsolutePath(), processedFile.getAbsolutePath(), e);
            return Pair.of(DEFAULT_FOLD, Collections.emptyList());
        }
    }

    /**
     * Values match when their normalized forms are equal, ignoring case.
     */
    protected boolean compareValues(String processed, String gold) {
        return normalizeValue(processed).equalsIgnoreCase(normalizeValue(gold));
    }

    protected String normalizeValue(String value) {
        return Utilities.removePuncPrefixSuffixAndTrim(value);
    }

    /**
     * Majority vote over the fields: attributes fold2, fold2, fold3 give "fold2", and a field
     * without the attribute counts as "fold1". A tie resolves by the iteration order of the
     * grouping map, and an empty list gives "fold1".
     */
    private String detectFold(List<Field> fields) {
        return fields.stream()
                .map(f -> f.getAttributes().getOrDefault("fold-name", DEFAULT_FOLD))
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()))
                .entrySet().stream()
                .max(Comparator.comparing(Map.Entry::getValue))
                .map(Map.Entry::getKey)
                .orElse(DEFAULT_FOLD);

    }

    /**
     * Fluent descriptor; the parameter override narrows the return type so the named setters can
     * be chained.
     */
    public static class Descriptor extends TaskDescriptor<ConvertTaggedDocumentsToDocumentResultsTask> {
        public Descriptor() {
            super(ConvertTaggedDocumentsToDocumentResultsTask.class);
        }

        @Override
        public ConvertTaggedDocumentsToDocumentResultsTask.Descriptor parameter(String name, Object value) {
            return (ConvertTaggedDocumentsToDocumentResultsTask.Descriptor) super.parameter(name, value);
        }

        public ConvertTaggedDocumentsToDocumentResultsTask.Descriptor inputOriginalFolder(String inputOriginalFolder) {
            return parameter(PARAM_INPUT_ORIGINAL_FILES_FOLDER, inputOriginalFolder);
        }

        public ConvertTaggedDocumentsToDocumentResultsTask.Descriptor inputProcessedFolder(String inputProcessedFolder) {
            return parameter(PARAM_INPUT_PROCESSED_FILES_FOLDER, inputProcessedFolder);
        }

        public ConvertTaggedDocumentsToDocumentResultsTask.Descriptor outputFolder(String outputFolder) {
            return parameter(PARAM_OUTPUT_FOLDER, outputFolder);
        }

        public ConvertTaggedDocumentsToDocumentResultsTask.Descriptor subModelsJson(String subModelsJson) {
            return parameter(PARAM_SUB_MODEL_JSON, subModelsJson);
        }
    }
}
